package com.altatix.compiler

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.projectmodel.ProjectFiles
import com.altatix.runner.Runner
import java.nio.file.Path
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultCompiler(
  private val runner: Runner,
  private val tools: BuildTools,
  toolchain: suspend (root: Path, unitId: String) -> Map<String, String>,
) : Compiler {
  private val toolchains = toolchain
  private val lock = Mutex()
  private val folders = LinkedHashMap<Path, Folder>()

  // Runs the unit's install setup, waits for the run to end and drops the setup once it exited.
  private suspend fun install(root: Path, unit: BuildUnit, setup: BuildSetup, key: String): Boolean {
    val name = "Install ${unit.name}"
    val request =
      RunConfigurationRequest(
        name = name,
        launch = setup.launch,
        dir = ProjectFiles.cwd(setup.dir),
        env = toolchains(root, unit.id),
        icon = tools.tool(unit.tool)?.icon,
      )
    val run =
      try {
        // The run key is the build key with its first "build:" swapped for "install:", e.g.
        // "build:app" becomes "install:app".
        runner.startUnsaved(root, key.replaceFirst("build:", "install:"), request)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        update(root, unit.id) { it.copy(state = FlatState.Failure(e.message ?: "failed to start install")) }
        return false
      }

    update(root, unit.id) { it.copy(state = FlatState.Installing, run = run.id) }

    // Suspends until a runs snapshot shows this run ended; a snapshot without the run counts as
    // not ended.
    val end =
      runner.runs
        .first { list -> list.firstOrNull { it.id == run.id }?.plate?.ended ?: false }
        .firstOrNull { it.id == run.id }

    // Any other state, including a missing run, is a failure.
    if (end?.state != "exited") {
      update(root, unit.id) { it.copy(state = FlatState.Failure("install failed (${end?.state})")) }
      return false
    }

    lock.withLock {
      // If the root's folder is gone, nothing is removed or published.
      folders[root]?.let {
        it.setups = it.setups - unit.id
        publish()
      }
    }
    return true
  }
}
