package com.altatix.compiler

import com.altatix.client.response.BuildFoundResponse
import com.altatix.client.response.CompilerStatusResponse
import com.altatix.compiler.store.BuildRecord
import java.net.HttpURLConnection
import java.nio.file.Path
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultCompiler(private val tools: BuildTools) : Compiler {
  private val scope: CoroutineScope = Watchable.scope()
  private val lock = Mutex()
  private val jobs = HashMap<String, Job>()
  private val found: StateFlow<List<BuildFoundResponse>> = MutableStateFlow(emptyList())

  // Discovers the projects in the folder, picks those to build, checks their tools
  // and starts one build job per chosen project.
  override suspend fun build(root: Path, files: List<String>, units: List<String>, thorough: Boolean): CompilerStatusResponse {
    val (project, discovered, found) = discover(root, files)
    // The whole folder by default, or exactly the projects that were asked for.
    val chosen = if (units.isEmpty()) discovered else units.distinct().map {
      // Repeated ids are dropped, so each project gets one job. Any unknown id fails the whole
      // request.
      discovered.firstOrNull { unit -> unit.id == it } ?: throw CompilerException(HttpURLConnection.HTTP_NOT_FOUND, "That project is no longer in the folder.")
    }
    if (chosen.isEmpty()) throw CompilerException(HttpURLConnection.HTTP_NOT_FOUND, "No supported build project was found in this folder.")
    // Every tool is resolved before the lock is taken, so one unreadable manifest fails the whole
    // request with no record changed and no job started.
    val tools = chosen.associateWith { unit -> this.tools.tool(unit.tool) ?: throw CompilerException(HttpURLConnection.HTTP_NOT_FOUND, "No build tool reads ${unit.manifest}.") }
    return lock.withLock {
      val folder = folder(project.root)
      folder.units = discovered
      folder.setups = found
      for (unit in chosen) {
        val item = key(folder.root, unit)
        // The earlier job for this key goes to the new job, which then takes its place in the map.
        val replaced = jobs[item]
        // The run id of a build of this project that is still active, if any.
        val running = folder.records[unit.id]?.takeIf { it.state in ACTIVE }?.runId
        // Mark the project as waiting before its job starts.
        folder.records[unit.id] = (folder.records[unit.id] ?: BuildRecord()).copy(state = "waiting", error = null, at = next())
        val tool = tools.getValue(unit)
        jobs[item] = scope.launch { build(replaced, running, folder, unit, item, project, tool, thorough) }
      }
      publish()
      status(folder)
    }
  }
}
