package com.altatix.compiler.metrics

import com.altatix.client.response.BuildPhaseResponse
import com.altatix.client.response.BuildStepResponse
import com.altatix.compiler.BuildCheck
import java.nio.file.Path
import kotlin.math.roundToLong
import kotlin.text.Regex

/**
 * Reads `pyright --stats` for a per-phase timing breakdown: the `Timing stats` block and the
 * end-of-run `Completed in <s>sec`. A project-level measurement.
 *
 * pyright reports timings only when `--stats` is passed, so it is prepended to the arguments of a
 * `pyright` exec run. A run already carrying `--stats`, or one using any option in [UNMEASURED]
 * (the long-running `--watch`, `--outputjson`, the `--version` / `--help` / `--createstub` /
 * `--verifytypes` modes), is left untouched.
 */
class PythonMeter(private val dir: String) : BuildMeter {

  override fun instrument(check: BuildCheck, folder: Path): BuildCheck {
    val exe = check.launch.executable ?: return check
    // Only the file name after the last '/' is checked, so "/usr/local/bin/pyright" qualifies.
    if (check.launch.mode != "exec" || !exe.substringAfterLast('/').contains("pyright")) return check
    if (check.launch.args.contains("--stats")) return check // already measured
    if (check.launch.args.any { it in UNMEASURED }) return check // watch / outputjson / version / …
    // Prepend the option, ahead of any positional targets.
    return BuildCheck(
      check.launch.copy(args = listOf("--stats") + check.launch.args),
      check.readers,
      check.env,
      check.note,
      check.passing,
    )
  }

  override fun reading(folder: Path): BuildReading = PythonReading(dir)

  private class PythonReading(private val dir: String) : BuildReading {
    private var completed: Long? = null
    private var errors = 0
    private var parsed: String? = null // "N files parsed and bound"
    private var checked: String? = null // "N files checked"
    private var timing = false // seen "Timing stats" → the phase lines follow
    private val phases = ArrayList<BuildPhaseResponse>()

    override fun line(text: String) {
      COMPLETED.matchEntire(text)?.let { completed = seconds(it.groupValues[1]) }
      SUMMARY.matchEntire(text)?.let { errors = it.groupValues[1].toIntOrNull() ?: 0 }
      PARSED.matchEntire(text)?.let { parsed = it.groupValues[1] }
      CHECKED.matchEntire(text)?.let { checked = it.groupValues[1] }
      if (text.trim() == "Timing stats") timing = true
      // Phase lines count only once the "Timing stats" header has been seen, so earlier "label:
      // Nsec" lines are not taken as phases. The flag is never cleared.
      if (timing) PHASE.matchEntire(text)?.let {
        // A phase whose seconds fail to parse is still recorded, with 0 ms.
        phases.add(BuildPhaseResponse(it.groupValues[1].trim(), seconds(it.groupValues[2]) ?: 0))
      }
    }

    override fun result(span: BuildSpan): BuildMeasurement {
      val total = completed
      // An error summary alone does not produce a measurement. It needs either the completion time
      // or at least one phase.
      if (total == null && phases.isEmpty()) return BuildMeasurement.NONE
      // pyright reports file counts rather than a byte size: the files parsed and bound, and the
      // files type-checked this run. Both are noted when present.
      val note = listOfNotNull(parsed?.let { "$it files parsed and bound" }, checked?.let { "$it checked" })
        .takeIf { it.isNotEmpty() }?.joinToString(", ")
      // An empty dir is reported as the current directory.
      val path = dir.ifEmpty { "." }
      // The total stays null when phases were read but no "Completed in" line was seen. The step
      // is "failed" only when the summary reported one or more errors.
      val project = BuildStepResponse(path, path, "project", if (errors > 0) "failed" else "built", total, note = note)
      return BuildMeasurement(listOf(project), phases.toList())
    }

    // Converts seconds to whole milliseconds, so "1.2345" becomes 1235. A malformed number such as
    // "1.2.3" gives null.
    private fun seconds(s: String): Long? = s.toDoubleOrNull()?.let { (it * 1000).roundToLong() }
  }

  private companion object {
    // Options whose runs are left unmeasured.
    val UNMEASURED = setOf(
      "--watch", "-w", // never exits
      "--outputjson", "--version", "--help", "-h",
      "--createstub", "--verifytypes",
    )
    val COMPLETED = Regex("^Completed in ([\\d.]+)sec$")
    // pyright's end-of-run error summary; supplies the error count.
    val SUMMARY = Regex("^(\\d+) errors?, \\d+ warnings?, \\d+ (?:informations?|notes?)\\s*$")
    val PARSED = Regex("^Total files parsed and bound: (\\d+)$")
    val CHECKED = Regex("^Total files checked: (\\d+)$")
    // One line of the `Timing stats` block: `<label>:   <secs>sec`
    val PHASE = Regex("^([A-Za-z][A-Za-z ]*):\\s+([\\d.]+)sec$")
  }
}
