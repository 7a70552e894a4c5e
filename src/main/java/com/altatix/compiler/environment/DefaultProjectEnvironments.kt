/*
 * Serves a project's environment checks, stored choices, fixes and runs by combining an
 * environment reader, a choice store, an optional runner and two build-variant callbacks.
 * environment reads the checks on the IO dispatcher with the stored choices and attaches the
 * variant section. choose validates and stores a choice, then reads the environment again. fix and
 * run both start a command through the runner, with its env extended by the toolchain variables
 * from used. Stored choices are keyed by the root's real path, so different spellings of the same
 * directory share entries.
 */
package com.altatix.compiler.environment

import com.altatix.client.request.EnvironmentChoiceRequest
import com.altatix.client.request.EnvironmentFixRequest
import com.altatix.client.request.EnvironmentProjectRequest
import com.altatix.client.request.EnvironmentRunRequest
import com.altatix.client.response.EnvironmentResponse
import com.altatix.client.response.RunResponse
import com.altatix.client.response.VariantResponse
import com.altatix.compiler.CompilerException
import com.altatix.compiler.store.ChoiceStore
import com.altatix.compiler.store.MemoryChoiceStore
import com.altatix.projectmodel.environment.EnvProject
import com.altatix.projectmodel.environment.EnvironmentReader
import com.altatix.projectmodel.environment.ToolchainEnvironment
import com.altatix.runner.Runner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import java.nio.file.Path

/**
 * The default, wired to the existing readers.
 */
class DefaultProjectEnvironments(
    private val reader: EnvironmentReader,
    private val runner: Runner?,
    private val choices: ChoiceStore = MemoryChoiceStore(),
    private val variants: (suspend (Path, EnvironmentProjectRequest) -> VariantResponse?) = { _, _ -> null },
    private val variantChosen: suspend (Path, EnvironmentProjectRequest) -> Unit = { _, _ -> },
) : ProjectEnvironments {

    override suspend fun environment(
        root: Path,
        files: List<String>,
        project: EnvironmentProjectRequest,
        again: Boolean,
    ): EnvironmentResponse {
        // When again is set, the reader is told to forget before reading, so this read does not
        // reuse what it held.
        if (again) reader.forget()
        val chosen = chosen(root, project.id)
        val environment =
            withContext(Dispatchers.IO) {
                // A null result from the reader becomes an empty response with no checks or
                // choice, so the variant section is still attached below.
                reader.read(
                    root,
                    files,
                    EnvProject(project.id, project.kind, project.dir, project.manifest),
                    chosen,
                )
            }
                ?: EnvironmentResponse(
                    project = project.id,
                    checks = emptyList(),
                    choice = null,
                    chosen = emptyList(),
                )
        // The build variant has its own section, outside the checks list.
        return environment.copy(variant = variants(root, project))
    }

    override suspend fun choose(
        root: Path,
        files: List<String>,
        request: EnvironmentChoiceRequest,
    ): EnvironmentResponse {
        // The kind "android-variant" takes the variant path. There, a non-null value must be one
        // of the options the variants callback reports now. A null value skips that check and is
        // stored as given.
        if (request.kind.isBlank()) throw CompilerException(400, "Say what is being chosen.")
        val variant = request.kind == "android-variant"
        if (variant && request.value != null) {
            val known = variants(root, request.project)
            // With the default variants callback, which returns null, every non-null variant value
            // is rejected with 409.
            if (known?.options?.contains(request.value) != true)
                throw CompilerException(
                    409,
                    "The build has no variant ${request.value}; sync it to see its variants as they are now.",
                )
        }
        // runInterruptible lets cancellation interrupt the blocking store call. The key is the
        // resolved root, matching what chosen loads.
        runInterruptible(Dispatchers.IO) { choices.put(key(root), request.project.id, request.kind, request.value) }
        // A chosen build variant is passed on to the build as well.
        if (variant) variantChosen(root, request.project)
        // The environment is read again so the caller sees the effect of the new choice.
        return environment(root, files, request.project)
    }

    override suspend fun fix(
        root: Path,
        files: List<String>,
        request: EnvironmentFixRequest,
    ): RunResponse {
        // The environment is read afresh so the key is matched against current checks. A vanished
        // check gives 404, and a check without a run command gives 400.
        val runner = runner ?: throw CompilerException(409, "Nothing can run fixes here.")
        val environment = environment(root, files, request.project)
        val check = environment.checks.firstOrNull { it.key == request.key }
            ?: throw CompilerException(404, "That check is no longer there.")
        val fix = check.fix
        val command = fix?.run ?: throw CompilerException(400, "This check has nothing to run: ${fix?.label ?: "it is ready"}.")
        // The fix runs under the toolchains this project uses.
        val toolchain = used(root, files, request.project)
        // In Map plus the right side wins, so toolchain variables override the command's own. For
        // example, env JAVA_HOME=a plus toolchain JAVA_HOME=b gives b.
        return runner.startUnsaved(
            root,
            "fix:${request.project.id}:${request.key}",
            command.copy(env = command.env + toolchain),
        )
    }

    override suspend fun run(
        root: Path,
        files: List<String>,
        request: EnvironmentRunRequest,
    ): RunResponse {
        val runner = runner ?: throw CompilerException(409, "Nothing can run tasks here.")
        // The command runs under the toolchains resolved for its project.
        val command = request.definition
        val toolchain = used(root, files, request.project)
        // Unlike fix, the request key is used unchanged as the run's id.
        return runner.startUnsaved(root, request.key, command.copy(env = command.env + toolchain))
    }

    /**
     * The environment a build should run in: the tools the checks settled on, by the kind of
     * build each one belongs to.
     */
    suspend fun used(
        root: Path,
        files: List<String>,
        project: EnvironmentProjectRequest,
    ): Map<String, String> {
        // Reads the full environment again. With no choice, or a choice without a used home, only
        // the stored choices are turned into variables.
        val environment = environment(root, files, project)
        val choice = environment.choice
        // For example, stored {jdk: /a} with a choice of kind jdk using /b yields variables from
        // {jdk: /b}.
        val home = choice?.used
            ?: return toolchains(root, project.id)
        // The used home overrides the stored choice of the same kind.
        return ToolchainEnvironment.of(chosen(root, project.id) + (choice.kind to home))
    }

    // The toolchains from the stored choices alone.
    suspend fun toolchains(root: Path, project: String): Map<String, String> =
        ToolchainEnvironment.of(chosen(root, project))

    override suspend fun chosen(root: Path, project: String): Map<String, String> =
        runInterruptible(Dispatchers.IO) { choices.load(key(root), project) }

    // toRealPath throws when the path cannot be resolved, for instance if it does not exist, and
    // the root is then used as given.
    private fun key(root: Path): String = runCatching { root.toRealPath() }.getOrDefault(root).toString()

    // Closing passes straight to the choice store.
    override fun close() = choices.close()

}
