/*
 * Contract for a service that finds, builds, stops and clears units under a project root, given as
 * a path plus its file list. Each call takes the root, and most return a status snapshot. statuses
 * and found expose the latest state as flows so observers see changes without polling. It is
 * AutoCloseable, so callers close it when they are done.
 */
package com.altatix.compiler

import com.altatix.client.response.BuildFoundResponse
import com.altatix.client.response.BuildMeasureResponse
import com.altatix.client.response.BuildMetricsResponse
import com.altatix.client.response.BuildTaskResponse
import com.altatix.client.response.CompilerStatusResponse
import com.altatix.client.response.ProblemsResponse
import java.nio.file.Path
import kotlinx.coroutines.flow.StateFlow

interface Compiler : AutoCloseable {
  val statuses: StateFlow<List<CompilerStatusResponse>>

  val found: StateFlow<List<BuildFoundResponse>>

  suspend fun units(
    root: Path,
    files: List<String>,
  ): CompilerStatusResponse

  suspend fun build(
    root: Path,
    files: List<String>,
    units: List<String>,
    thorough: Boolean = false,
  ): CompilerStatusResponse

  suspend fun stop(
    root: Path,
    unit: String,
  ): CompilerStatusResponse

  suspend fun clear(
    root: Path,
    units: List<String>,
  ): CompilerStatusResponse

  suspend fun problems(root: Path): ProblemsResponse

  suspend fun metrics(
    root: Path,
    unit: String,
  ): BuildMetricsResponse

  suspend fun measure(
    root: Path,
    unit: String,
    id: String,
  ): BuildMeasureResponse

  suspend fun task(
    root: Path,
    unit: String,
    name: String,
    file: String?,
  ): BuildTaskResponse
}
