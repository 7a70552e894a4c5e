package com.altatix.compiler.metrics

import com.altatix.client.Json
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.BuildPhaseResponse
import com.altatix.client.response.BuildStepResponse
import com.altatix.compiler.BuildCheck
import com.altatix.compiler.metrics.JsonFields.long
import com.altatix.compiler.metrics.JsonFields.text
import com.altatix.projectmodel.PropertiesFile
import tools.jackson.databind.JsonNode
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

/**
 * Meters a Gradle build by handing it an init script that writes task events as JSON lines; the reading
 * turns those lines into build steps and phases.
 */
class GradleMeter(private val root: Path) : BuildMeter {

    override fun instrument(check: BuildCheck, folder: Path): BuildCheck {
        val launch = check.launch
        // Instrument only a Gradle run, and never one that carries an argument from UNMEASURED.
        val words = CommandWords.of(launch) ?: return check
        // Only a shell command must name a Gradle program as its first word; an exec launch skips
        // this check.
        if (launch.mode == "shell" && words.first().let(CommandWords::program) !in PROGRAMS) return check
        if (words.drop(1).any { it in UNMEASURED }) return check

        val script = folder.resolve(SCRIPT)
        // The path goes into a single-quoted Groovy string, so backslashes and quotes are escaped
        // first; C:\out becomes C:\\out.
        Files.writeString(script, template().replace("@OUTPUT@", groovy(folder.resolve(OUTPUT).toString())))

        // The same build, two launch modes: append to argv when there is one, to the command line otherwise.
        val measured = if (launch.mode == "exec") launch.copy(args = launch.args + listOf("--init-script", "$script"))
        else launch.copy(command = "${launch.command!!.trim()} --init-script ${CommandWords.quote("$script")}")
        return BuildCheck(measured, check.readers, check.env, check.note, check.passing)
    }

    override fun reading(folder: Path): BuildReading = GradleReading(folder.resolve(OUTPUT), root)

    private class GradleReading(private val file: Path, private val root: Path) : BuildReading {

        override fun result(span: BuildSpan): BuildMeasurement {
            // No output file yields NONE.
            if (!Files.exists(file)) return BuildMeasurement.NONE
            val events = Files.readAllLines(file, StandardCharsets.UTF_8)
                .filter { it.isNotBlank() }.mapNotNull { runCatching { Json.mapper.readTree(it) }.getOrNull() }
            val configured = events.firstOrNull { it.text("event") == "configure" }?.long("at")
            val ran = events.filter {
                // Tasks missing a path, start or end are dropped here, so steps and phases share
                // one set.
                it.text("event") == "task" && it.text("path") != null && it.long("start") != null && it.long("end") != null
            }
            return BuildMeasurement(ran.mapNotNull { step(it, span) }, phases(span, configured, ran))
        }

        /** A built task that reports an empty list of reasons is not a step. */
        private fun step(task: JsonNode, span: BuildSpan): BuildStepResponse? {
            val path = task.text("path") ?: return null
            // A task with no outcome counts as built.
            val outcome = task.text("outcome") ?: "built"
            val reasons = task.get("reasons")?.takeIf { it.isArray }?.mapNotNull { node -> if (node.isString) node.asString() else null }
            // Only an empty reasons array drops a built task; an absent or non-array field still
            // yields a step.
            if (outcome == "built" && reasons != null && reasons.isEmpty()) return null
            val start = task.long("start") ?: return null
            val end = task.long("end") ?: return null
            // Trimming then adding one slash strips the same prefix whether or not root ends in
            // '/': with root /work/app, /work/app/src/A.kt becomes src/A.kt.
            val prefix = root.toString().trimEnd('/') + "/"
            // The unit is the task path up to its last colon, so :app:compile gives :app and
            // :build gives ":". Negative spans clamp to zero.
            return BuildStepResponse(
                name = path,
                module = path.substringBeforeLast(':').ifEmpty { ":" },
                kind = "task",
                outcome = outcome,
                durationMs = (end - start).coerceAtLeast(0),
                startOffsetMs = (start - span.startedAt).coerceAtLeast(0),
                // The script names the cause; given none, the reasons this task gave are the cause on the record.
                reason = task.text("reason") ?: reasons?.takeIf { it.isNotEmpty() }?.joinToString("; ") { it.replace(prefix, "") },
            )
        }

        /** Splits the build into startup, configuration and execution phases. */
        private fun phases(span: BuildSpan, configured: Long?, ran: List<JsonNode>): List<BuildPhaseResponse> {
            val firstStart = ran.mapNotNull { it.long("start") }.minOrNull()
            val lastEnd = ran.mapNotNull { it.long("end") }.maxOrNull()
            if (configured == null && firstStart == null) return emptyList()
            val phases = mutableListOf<BuildPhaseResponse>()
            // Past the check above, a null configured means firstStart is set, so the else branch
            // can assert it.
            if (configured != null) {
                phases += BuildPhaseResponse("Startup", (configured - span.startedAt).coerceAtLeast(0))
                // With no task run, configuration lasts until the span ends.
                phases += BuildPhaseResponse("Configuration", ((firstStart ?: span.endedAt) - configured).coerceAtLeast(0))
            } else {
                // No configure event: startup and configuration from the cache are reported as one phase.
                phases += BuildPhaseResponse("Startup, configuration from its cache", (firstStart!! - span.startedAt).coerceAtLeast(0))
            }
            if (firstStart != null && lastEnd != null) phases += BuildPhaseResponse("Execution", (lastEnd - firstStart).coerceAtLeast(0))
            return phases
        }
    }

    companion object {
        const val SCRIPT = "build-metrics.init.gradle"
        const val OUTPUT = "tasks.jsonl"

        /** Oldest Gradle major version. */
        const val OLDEST = 7

        /** Program names that mark a shell command as a Gradle run. */
        val PROGRAMS = setOf("gradlew", "gradle", "gradlew.bat", "gradle.bat")

        /** Arguments that keep a build from being instrumented. */
        val UNMEASURED = setOf("--help", "-h", "-?", "--version", "-v", "--stop", "--status", "--continuous", "-t")

        private fun template(): String =
            GradleMeter::class.java.getResourceAsStream(SCRIPT)?.use { String(it.readAllBytes(), StandardCharsets.UTF_8) }
                ?: error("$SCRIPT is missing from the app")

        /** Escapes text for a single-quoted Groovy string. */
        private fun groovy(text: String): String = text.replace("\\", "\\\\").replace("'", "\\'")

        /** The major version of a wrapper's distribution, if its URL names one. */
        fun wrapperMajor(properties: String): Int? {
            val id = PropertiesFile.distribution(properties, "gradle-") ?: return null
            // For an id like 8.5-bin this gives 8; a non-numeric id gives null.
            return id.substringBefore('.').toIntOrNull()
        }
    }
}
