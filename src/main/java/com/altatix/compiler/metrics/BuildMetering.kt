package com.altatix.compiler.metrics

import com.altatix.client.response.BuildMeasureResponse
import com.altatix.compiler.BuildCheck
import com.altatix.compiler.BuildUnit
import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.DiagnosticReader
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator

/**
 * Captures metrics for the builds of one unit.
 *
 * A failure to meter is never a failure to build: every step here swallows its own error, and a
 * build whose report cannot be read is still measured by its wall time alone.
 */
public class BuildMetering(
  private val unit: BuildUnit,
  private val meter: BuildMeter?,
  private val folder: Path,
) {

  private var reading: BuildReading? = null

  /**
   * Arranges for the next build to write its report into the report folder, emptying the folder
   * first. When [meter] is null the build runs untouched.
   */
  public fun instrument(check: BuildCheck): BuildCheck {
    val meter = meter ?: return check
    return guard("instrument the check", check) {
      // Emptying first keeps a previous build's report from being read as this build's.
      empty()
      Files.createDirectories(folder)
      // The reading is kept only once the meter has instrumented the check; if either call throws,
      // the guard drops it and the original check runs.
      meter.instrument(check, folder).also { reading = meter.reading(folder) }
    }
  }

  /** Measures nothing by itself; the channel feeds the reading the meter hands it. */
  public fun reader(): DiagnosticReader =
    object : DiagnosticReader {
      override fun line(text: String): List<Diagnostic> {
        val reading = reading ?: return emptyList()
        // Output only feeds the reading; this reader never reports diagnostics.
        guard("read a line", Unit) { reading.line(text) }
        return emptyList()
      }
    }

  /** What the build measured; the report folder is emptied afterwards. */
  public fun measure(id: String, span: BuildSpan, state: String): BuildMeasureResponse {
    val found =
      reading?.let { reading -> guard("read the build's report", BuildMeasurement.NONE) { reading.result(span) } }
        ?: BuildMeasurement.NONE
    close()
    return Measures.of(id, unit.id, unit.tool, span, state, found)
  }

  /** Drops the reading and empties the report folder. */
  public fun close() {
    reading = null
    runCatching { empty() }.onFailure { error ->
      System.err.println(
        "Build metrics: could not empty ${folder.fileName} for ${unit.id}: ${error::class.simpleName}",
      )
    }
  }

  /** Deletes everything in the report folder, leaving the folder in place for the next build. */
  private fun empty() {
    if (!Files.isDirectory(folder)) return
    // Reverse order visits children before their directories, so each directory is already empty
    // when deleted; the folder itself is kept.
    Files.walk(folder).use { paths -> paths.sorted(Comparator.reverseOrder()).filter { it != folder }.forEach(Files::deleteIfExists) }
  }

  /** Runs [block]; on an exception, prints it, drops the reading and returns [fallback]. */
  private fun <T> guard(doing: String, fallback: T, block: () -> T): T =
    try {
      block()
    } catch (error: Exception) {
      System.err.println(
        "Build metrics: could not $doing for ${unit.id}; the build is kept with its wall time only. " +
          "${error::class.simpleName}: ${error.message}",
      )
      // Once dropped, later lines are ignored and measure falls back to NONE.
      reading = null
      fallback
    }
}
