package com.altatix.compiler.metrics

import com.altatix.client.Json
import com.altatix.client.response.BuildStepResponse
import com.altatix.compiler.BuildCheck
import com.altatix.compiler.metrics.JsonFields.double
import com.altatix.compiler.metrics.JsonFields.text
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.roundToLong

/**
 * Per-crate build steps from `cargo` itself: each crate's outcome and skip reason from cargo's status lines,
 * and its start/duration from cargo's own **`--timings` HTML report** (its `UNIT_DATA`).
 *
 * For the building subcommands, `instrument` adds `--timings` and `-v` unless the user already passed them.
 */
internal class CargoMeter : BuildMeter {
    override fun instrument(check: BuildCheck, folder: Path): BuildCheck {
        // Only exec launches are instrumented. Any other mode passes through unchanged.
        if (check.launch.mode != "exec") return check
        val args = check.launch.args
        val at = CommandWords.subcommand(args)
        if (at < 0 || args[at] !in SUBCOMMANDS) return check
        // Insert `--timings` and `-v` right after the subcommand, skipping any already given. Only the part
        // before `--` is checked, so a flag meant for the program after `--` isn't mistaken for cargo's.
        val local = args.takeWhile { it != "--" }
        val added = listOf("--timings", "-v")
            .filter { it !in local }
        return BuildCheck(
            check.launch.copy(args = args.take(at + 1) + added + args.drop(at + 1)),
            check.readers,
            check.env,
            check.note,
            check.passing,
        )
    }

    override fun reading(folder: Path): BuildReading = CargoReading()

    /** Collected while cargo streams its status lines plus the `--timings` HTML report cargo writes. */
    private class CargoReading : BuildReading {
        private val crates = LinkedHashMap<String, Crate>() // "name version" → collected outcome
        private val failed = HashSet<String>()
        private var report: Path? = null

        override fun line(text: String) {
            STATUS.matchEntire(text)?.let { m ->
                val verb = m.groupValues[1]
                val name = m.groupValues[2]
                val version = m.groupValues[3]
                val why = m.groupValues[5] // the trailing ": cause" after an optional "(…)"
                // The key includes the version, so two versions of one crate stay separate.
                // Insertion order decides step order, and report-only crates come last.
                val crate = crates.getOrPut("$name $version") { Crate(name, version, "built") }
                when (verb) {
                    // Keep a later Fresh line from overwriting a crate already marked dirty with a reason
                    "Fresh" -> if (crate.reason == null) crate.outcome = "up-to-date"
                    "Dirty" -> {
                        // An empty cause becomes null. A later Fresh line can then still turn this
                        // crate up-to-date.
                        crate.outcome = "built"; crate.reason = why.ifEmpty { null }
                    }

                    // `Compiling`/`Checking`/`Documenting` → built
                    else -> crate.outcome = "built"
                }
                // A status line is never also tested against the failure or report patterns.
                return
            }
            FAILED.find(text)?.let { failed += it.groupValues[1] }
            REPORT.matchEntire(text)?.let { report = Path.of(it.groupValues[1].trim()) }
        }

        override fun result(span: BuildSpan): BuildMeasurement {
            // cargo's own per-crate timings from the --timings HTML report; crates seen only in the report are
            // added as built. Failed crates are reported as "failed".
            // The report is deleted after reading when it carries cargo's `cargo-timing-` file name prefix.
            val timings = report?.takeIf { Files.isRegularFile(it) }?.let { r ->
                try {
                    units(Files.readString(r, StandardCharsets.UTF_8))
                } finally {
                    // Deletion runs in finally, so the report is removed even if parsing throws.
                    // Files without the prefix are left in place.
                    if (r.fileName.toString().startsWith("cargo-timing-")) Files.deleteIfExists(r)
                }
            } ?: emptyList()
            val reported = timings.groupBy { "${it.name} ${it.version}" }
                .mapValues { (_, u) -> u.minOf { it.start } to u.maxOf { it.start + it.duration } }
            reported.keys.forEach { key ->
                if (key !in crates) timings.first { "${it.name} ${it.version}" == key }
                    .let { crates[key] = Crate(it.name, it.version, "built") }
            }
            val steps = crates.map { (key, crate) ->
                val t = reported[key]?.takeIf { crate.outcome != "up-to-date" }
                BuildStepResponse(
                    name = "${crate.name} v${crate.version}",
                    module = crate.name,
                    kind = "crate",
                    outcome = if (crate.name in failed && crate.outcome == "built") "failed" else crate.outcome,
                    durationMs = t?.let { ((it.second - it.first) * 1000).roundToLong() },
                    startOffsetMs = t?.let { (it.first * 1000).roundToLong() },
                    reason = crate.reason,
                )
            }
            return BuildMeasurement(steps)
        }
    }

    private class Crate(val name: String, val version: String, var outcome: String, var reason: String? = null)

    /** cargo's per-unit `--timings` entry (name/version and start/duration in seconds). */
    private data class TimedUnit(val name: String, val version: String, val start: Double, val duration: Double)

    private companion object {
        // Cargo subcommands (and their aliases) that get the timing flags.
        val SUBCOMMANDS = setOf("build", "b", "check", "c", "test", "t", "run", "r")

        // "    Fresh demo v0.1.0 (/path/demo): no change detected"   or   "    Compiling demo v0.1.0 (/path)"
        // reason group: the text after ": " that follows an optional "(…)"
        val STATUS = Regex("^\\s*(Fresh|Dirty|Compiling|Checking|Documenting)\\s+(\\S+) v(\\S+)(?: \\((.*?)\\))?(?:: (.*))?$")

        // "error: could not compile `demo` (bin "demo") due to previous error"
        val FAILED = Regex("could not compile `([^`]+)`")

        // "    Timing report saved to /…/cargo-timings/cargo-timing-….html"
        val REPORT = Regex("^\\s*Timing report saved to (.+\\.html)\\s*$")

        /** Per-unit timings from cargo's `--timings` HTML, parsed from the embedded `const UNIT_DATA = [ … ];`
         * array via Jackson (`start` and `duration`, in seconds). Empty if the data or array isn't found. */
        fun units(html: String): List<TimedUnit> {
            val at = html.indexOf("const UNIT_DATA = ").takeIf { it >= 0 } ?: return emptyList()
            val open = html.indexOf('[', startIndex = at).takeIf { it >= 0 } ?: return emptyList()
            // end + 2 keeps the closing ']' and drops the ';'. With "[…\n];", end points at '\n',
            // so the substring stops right after ']'.
            val end = html.indexOf("\n];", open).takeIf { it >= 0 } ?: return emptyList()
            val array = Json.mapper.readTree(html.substring(open, end + 2))
            if (!array.isArray) return emptyList()
            return array.mapNotNull { obj ->
                val name = obj.text("name") ?: return@mapNotNull null
                // Units without a name are dropped. A missing version becomes "", and a missing
                // start or duration becomes 0.0.
                TimedUnit(name, obj.text("version") ?: "", obj.double("start") ?: 0.0, obj.double("duration") ?: 0.0)
            }
        }
    }
}
