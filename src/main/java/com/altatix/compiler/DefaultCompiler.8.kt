package com.altatix.compiler

import com.altatix.client.response.ProblemResponse
import com.altatix.compiler.metrics.BuildMetering
import com.altatix.compiler.metrics.BuildSpan
import com.altatix.compiler.store.MeasureStore
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

// Reports the problems of a build, clears the running flag of a build, keeps a build's
// measure and records the time a unit was last measured, all under the compiler's lock.
public class DefaultCompiler(
  private val now: () -> Long,
  private val measures: MeasureStore,
) : Compiler {
  private val lock = Mutex()

  private suspend fun said(
    root: Path,
    unit: String,
    run: String,
    problems: List<ProblemResponse>,
  ): Unit = lock.withLock {
    val folder = folder(root)
    val entry = folder.found[unit] ?: return@withLock
    // Reports from an older run, or after the run was cleared, are dropped.
    if (entry.runId != run || !entry.running) return@withLock
    folder.found[unit] = entry.copy(problems = problems)
    tell()
  }

  private fun quiet(folder: Folder, unit: String, run: String? = null) {
    val entry = folder.found[unit] ?: return
    if (!entry.running) return
    // With no run given, the flag clears whichever run set it.
    if (run != null && entry.runId != run) return
    folder.found[unit] = entry.copy(running = false)
    tell()
  }

  private suspend fun keep(root: Path, metering: BuildMetering, id: String, span: BuildSpan, state: String, command: List<String>) {
    try {
      // Blocking measure and store writes run on the IO pool and are interrupted if the caller is
      // cancelled.
      val measure = runInterruptible(Dispatchers.IO) {
        val record = metering.measure(id, span, state).copy(command = command)
        measures.put(root.toString(), record)
        record
      }
      // Stamped under the lock only after storing, so the lock is never held during that I/O.
      measured(root, measure.unit)
    } catch (ignored: CancellationException) {
      // Cancellation is rethrown so the coroutine still stops; only other failures are logged and
      // dropped.
      throw ignored
    } catch (failure: Exception) {
      System.err.println("Build metrics: a build's measure could not be kept. ${failure::class.simpleName}: ${failure.message}")
    }
  }

  private suspend fun measured(root: Path, unit: String) = lock.withLock {
    val folder = folder(root)
    // Never moves backwards, and always advances past the previous stamp.
    folder.measured[unit] = maxOf(now(), (folder.measured[unit] ?: 0L) + 1L)
    publish()
  }
}
