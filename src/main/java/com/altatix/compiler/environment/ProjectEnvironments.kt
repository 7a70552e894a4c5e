/*
 * Declares a closeable set of suspending calls that each take a project root path, and all but
 * chosen also take a list of file strings. Environment, choose and fix may return null, while run
 * always returns a RunResponse.
 */
package com.altatix.compiler.environment

import com.altatix.client.request.EnvironmentChoiceRequest
import com.altatix.client.request.EnvironmentFixRequest
import com.altatix.client.request.EnvironmentProjectRequest
import com.altatix.client.request.EnvironmentRunRequest
import com.altatix.client.response.EnvironmentResponse
import com.altatix.client.response.RunResponse
import java.nio.file.Path

/** Sets up, chooses, fixes and runs a project's environment. */
interface ProjectEnvironments : AutoCloseable {
    /**
     * Callers that leave out again pass false.
     */
    suspend fun environment(
        root: Path,
        files: List<String>,
        project: EnvironmentProjectRequest,
        again: Boolean = false,
    ): EnvironmentResponse?

    suspend fun choose(root: Path, files: List<String>, request: EnvironmentChoiceRequest): EnvironmentResponse?

    suspend fun fix(root: Path, files: List<String>, request: EnvironmentFixRequest): RunResponse?

    suspend fun run(root: Path, files: List<String>, request: EnvironmentRunRequest): RunResponse

    /**
     * Takes a project name instead of a file list and yields a nullable string-to-string map.
     */
    suspend fun chosen(root: Path, project: String): Map<String, String>?
}
