/*
 * Rewrites a tsc launch so it prints extended diagnostics, then turns that printed output into
 * per-project build steps and phase timings. instrument appends --extendedDiagnostics, plus
 * --verbose for build-mode runs, unless the launch is not an exec or carries a flag from
 * UNMEASURED. A reading receives output lines through line, in order. Status, building and
 * skipping lines fill a map of projects. Statistic lines collect into a block that the "Total
 * time" line closes onto the project being built. result then emits either one step for a plain
 * run or one step per referenced project, with phase totals taken from Aggregate lines or summed
 * per-project times.
 */
package com.altatix.compiler.metrics

import com.altatix.client.response.BuildPhaseResponse
import com.altatix.client.response.BuildStepResponse
import com.altatix.compiler.BuildCheck
import com.altatix.projectmodel.ProjectFiles
import java.nio.file.Path
import kotlin.math.roundToLong

/**
 * Measurement for the TypeScript compiler: it reads the diagnostics tsc prints under
 * `--extendedDiagnostics`; in a build with project references each project becomes its own step.
 */
internal class TypeScriptMeter(
    private val dir: String,
    private val unitFolder: Path,
) : BuildMeter {

    override fun instrument(
        check: BuildCheck,
        folder: Path,
    ): BuildCheck {
        // Only exec launches are rewritten; other modes, and runs using any flag from UNMEASURED,
        // pass through as the same check object.
        if (check.launch.mode != "exec") return check
        val args = check.launch.args
        if (args.any { it in UNMEASURED }) return check
        // Flags already on the command line are dropped, so `tsc -b --verbose` gains only
        // --extendedDiagnostics and no flag is passed twice.
        val added =
            buildList {
                add("--extendedDiagnostics")
                // -b / --build runs also get --verbose for per-project status lines.
                if ("-b" in args || "--build" in args) add("--verbose")
            }.filter { it !in args }
        return BuildCheck(check.launch.copy(args = args + added), check.readers, check.env, check.note, check.passing)
    }

    override fun reading(folder: Path): BuildReading = TypeScriptReading(dir, unitFolder)

    private class Project(
        val path: String,
        var outcome: String,
        var reason: String? = null,
        var counts: String? = null,
        var durationMs: Long? = null,
    )

    private class TypeScriptReading(
        private val dir: String,
        private val unitFolder: Path,
    ) : BuildReading {
        // Keyed by folder-relative path in first-seen order, which is the order steps come out in
        // result.
        private val projects = linkedMapOf<String, Project>()
        // Set by any project-reference line; decides between the single-project result and the
        // per-project result.
        private var solution = false
        // Project whose "Building project" line was seen last and whose block is still open; error
        // lines and the next Total time attach to it.
        private var current: Project? = null
        // Set by any error line; only the single-project result reads it, since per-project
        // failures are recorded on current.
        private var errors = false
        // Diagnostics of the current block; closed by its "Total time" line.
        private val counts = linkedMapOf<String, Long>()
        // Phase seconds of the current block, keyed by label without " time", e.g. "Check time:
        // 1.20s" stores Check as 1.2.
        private val times = linkedMapOf<String, Double>()
        // Whole-build phase seconds from Aggregate lines; preferred over summed in result.
        private val aggregate = linkedMapOf<String, Double>()
        private val summed = linkedMapOf<String, Double>()
        // Project of a run outside any solution, created at its Total time; a later block replaces
        // it.
        private var single: Project? = null
        private var singlePhases: Map<String, Double> = emptyMap()

        // Patterns are tried in turn and the first hit returns, so a status or error line is never
        // also read as a statistic.
        override fun line(text: String) {
            if ("Projects in this build:" in text) solution = true
            STATUS.find(text)?.let { match ->
                solution = true
                val path = key(match.groupValues[1])
                val project = projects.getOrPut(path) { Project(path, "built") }
                val freshness = match.groupValues[2]
                val because = match.groupValues[3]
                // An out-of-date project keeps outcome built until a building or skipping line
                // changes it; an up-to-date one gets no reason stored.
                if (freshness == "up to date") project.outcome = "up-to-date" else project.reason = because.ifEmpty { null }
                return
            }
            BUILDING.find(text)?.let { match ->
                solution = true
                val path = key(match.groupValues[1])
                val project = projects.getOrPut(path) { Project(path, "built") }
                project.outcome = "built"
                current = project
                return
            }
            SKIPPING.find(text)?.let { match ->
                solution = true
                val path = key(match.groupValues[1])
                val project = projects.getOrPut(path) { Project(path, "skipped") }
                project.outcome = "skipped"
                project.reason = match.groupValues[2].ifEmpty { null }
                return
            }
            // In a plain run current is null, so an error line only sets the flag.
            if (ERROR.containsMatchIn(text)) {
                current?.outcome = "failed"
                errors = true
                return
            }
            STAT.matchEntire(text)?.let { match ->
                val (aggregateLabel, label, rawValue, unit) = match.destructured
                // A value such as "1.2.3" that does not parse is dropped.
                val value = rawValue.toDoubleOrNull() ?: return
                when {
                    // Aggregate lines feed only aggregate, and only their non-total times;
                    // Aggregate counts are ignored.
                    aggregateLabel.isNotEmpty() ->
                        if (unit == "s" && label.endsWith(" time") && label != "Total time") {
                            aggregate[label.removeSuffix(" time")] = value
                        }

                    // Total time is stored before close reads it, which ends the block.
                    unit == "s" && label.endsWith(" time") -> {
                        times[label.removeSuffix(" time")] = value
                        if (label == "Total time") close()
                    }

                    // Unitless values are counts; a value with unit K matches no branch and is
                    // ignored.
                    unit.isEmpty() -> counts[label] = value.toLong()
                }
            }
        }

        // tsc names a project relative to the unit's folder in its status lines and absolute in its
        // building line: both are keyed relative to the folder, so they name one project.
        private fun key(path: String): String =
            unitFolder.normalize().relativize(unitFolder.resolve(path).normalize()).toString()

        private fun close() {
            val total = times["Total"]?.let { (it * 1000).roundToLong() }
            val countText = listOfNotNull(counts["Files"]?.let { "$it files" }, counts["Lines"]?.let { "$it lines" })
                .joinToString(", ").ifEmpty { null }
            val phases = times.filterKeys { it != "Total" }
            val project = current
            if (project != null) {
                project.durationMs = total
                project.counts = countText
                // merge adds each phase to the value earlier projects left for it.
                phases.forEach { (name, seconds) -> summed.merge(name, seconds, Double::plus) }
                current = null
            } else if (!solution) {
                single = Project(ProjectFiles.join(dir, "tsconfig.json"), "built", counts = countText, durationMs = total)
                singlePhases = phases
            }
            // Clearing here keeps one block's statistics out of the next.
            counts.clear()
            times.clear()
        }

        override fun result(span: BuildSpan): BuildMeasurement {
            if (!solution) {
                val project = single ?: return BuildMeasurement.NONE
                val step = step(project, ProjectFiles.parent(project.path))
                    .copy(outcome = if (errors) "failed" else "built")
                return BuildMeasurement(listOf(step), phases(singlePhases))
            }
            // Project paths are taken relative to dir.
            val steps =
                projects.values.map { project ->
                    val path = ProjectFiles.join(dir, project.path.removePrefix("./"))
                    step(
                        Project(path, project.outcome, project.reason, project.counts, project.durationMs),
                        ProjectFiles.parent(path),
                    )
                }
            // Aggregate totals win when tsc printed any; otherwise the summed per-project phases
            // are used.
            val totals = aggregate.ifEmpty { summed }
            return BuildMeasurement(steps, phases(totals))
        }

        // Up-to-date projects get no duration and no counts; reason and counts join with "; " and
        // an empty join becomes null, e.g. reason "x" with counts "3 files" gives "x; 3 files".
        private fun step(project: Project, folder: String) =
            BuildStepResponse(
                name = project.path,
                module = folder.ifEmpty { "." },
                kind = "project",
                outcome = project.outcome,
                durationMs = if (project.outcome != "up-to-date") project.durationMs else null,
                reason =
                    listOfNotNull(
                        project.reason,
                        project.counts.takeIf { project.outcome != "up-to-date" },
                    ).joinToString("; ").ifEmpty { null },
            )

        // Seconds become whole milliseconds, so 0.0004 rounds to 0.
        private fun phases(seconds: Map<String, Double>): List<BuildPhaseResponse> =
            seconds.map { (phase, value) -> BuildPhaseResponse(phase, (value * 1000).roundToLong()) }
    }

    private companion object {
        // Flags whose runs are left unmeasured.
        val UNMEASURED = setOf("--watch", "-w", "--version", "--init", "--showConfig", "--help", "-h", "--all", "--listFilesOnly")
        val STATUS = Regex("Project '([^']+)' is (out of date|up to date)(?: because (.*))?")
        val BUILDING = Regex("Building project '([^']+)'")
        val SKIPPING = Regex("Skipping build of project '([^']+)'(?: because (.*))?")
        val ERROR = Regex("(?:^|: )error TS\\d+:")
        /**
         * Groups are an optional Aggregate prefix, a label starting with a letter, a numeric
         * value, and an optional s or K unit, so "Memory used: 51234K" takes unit K.
         */
        val STAT = Regex("^(Aggregate )?([A-Za-z][A-Za-z /.()-]*?):\\s+([\\d.]+)(s|K)?$")
    }
}
