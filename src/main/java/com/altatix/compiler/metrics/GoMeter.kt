package com.altatix.compiler.metrics

import com.altatix.client.Json
import com.altatix.client.response.BuildStepResponse
import com.altatix.compiler.BuildCheck
import com.altatix.compiler.metrics.JsonFields.bool
import com.altatix.compiler.metrics.JsonFields.text
import com.altatix.projectmodel.go.GoMod
import tools.jackson.databind.JsonNode
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.time.OffsetDateTime

/**
 * Reads `go build` and `go test` compilations from the action graph Go writes with `-debug-actiongraph`.
 */
internal class GoMeter(private val modules: List<String>) : BuildMeter {
    override fun instrument(check: BuildCheck, folder: Path): BuildCheck {
        val launch = check.launch
        // A direct `go build` or `go test` gets the flag right after its subcommand, unless it already has one.
        if (launch.mode == "exec") {
            val args = launch.args
            // The subcommand must be the first argument, so `go -C dir build` is left unchanged.
            val isGo = launch.executable?.let { CommandWords.program(it) } == "go" &&
                args.firstOrNull() in setOf("build", "test")
            if (!isGo || args.any { it.startsWith("-debug-actiongraph") }) return check
            // Go reads build flags only after the subcommand, so ["test", "-v"] becomes ["test",
            // "-debug-actiongraph=…/actiongraph.json", "-v"].
            return BuildCheck(launch.copy(args = listOf(args.first(), "-debug-actiongraph=${folder.resolve(OUTPUT)}") + args.drop(1)), check.readers, check.env, check.note, check.passing)
        }
        // A shell line that builds `./...` gets the flag inserted after its first `build`.
        val line = launch.command
        // Only the exact text " build ./..." matches, so `go build ./pkg` or doubled spaces leave
        // the line as it is.
        if (launch.mode != "shell" || line == null || BUILD !in line) return check
        // The flag is always quoted because the folder path may hold spaces or shell characters.
        val patched = line.replaceFirst(BUILD, " build ${quote("-debug-actiongraph=${folder.resolve(OUTPUT)}")} ./...")
        return BuildCheck(launch.copy(command = patched), check.readers, check.env, check.note, check.passing)
    }

    override fun reading(folder: Path): BuildReading = GoReading(folder.resolve(OUTPUT), modules)

    private class GoReading(private val file: Path, private val modules: List<String>) : BuildReading {
        override fun result(span: BuildSpan): BuildMeasurement {
            // With no file, the command was not patched or Go never ran.
            if (!Files.isRegularFile(file)) return BuildMeasurement.NONE

            val actions = Json.mapper.readTree(Files.readString(file, StandardCharsets.UTF_8))
            if (!actions.isArray) return BuildMeasurement.NONE

            return BuildMeasurement(actions.mapNotNull { step(it, span) })
        }

        private fun step(action: JsonNode, span: BuildSpan): BuildStepResponse? {
            val kind = when (action.text("Mode")) {
                "build" -> "package"
                "link" -> "link"
                else -> return null
            }
            val name = action.text("Package") ?: return null

            // A non-empty command list means the action ran rather than reusing a cached result.
            val didWork = action["Cmd"]?.let { it.isArray && !it.isEmpty } ?: false
            val hasId = action.text("BuildID") != null
            val outcome = when {
                // An action that ran and has a build ID counts as built unless it is marked failed.
                didWork && hasId && action.bool("Failed") != true -> "built"
                didWork -> "failed"
                // There were no commands but there is an ID, so the result came from the cache.
                hasId -> "cached"
                else -> "skipped"
            }

            val start = time(action.text("TimeStart"))
            val end = time(action.text("TimeDone"))
            // Only actions that ran are timed, so cached steps stay untimed even when they have
            // timestamps.
            val measured = didWork && start != null && end != null
            // The longest module that is the package itself or a path prefix of it.
            val module = modules.filter { name == it || name.startsWith("$it/") }.maxByOrNull { it.length }

            // With span start 1000, TimeStart 1250 and TimeDone 1600, this gives start 250 and
            // millis 350. Negative values become 0.
            return BuildStepResponse(
                name = name,
                module = module,
                kind = kind,
                outcome = outcome,
                durationMs = if (measured) Math.max(0L, end!! - start!!) else null,
                startOffsetMs = if (measured) Math.max(0L, start!! - span.startedAt) else null,
                reason = if (outcome == "skipped") "Not built: a package it needs failed." else null,
            )
        }

        // An unparseable time leaves the step untimed.
        private fun time(text: String?): Long? = text?.let {
            try {
                OffsetDateTime.parse(it).toInstant().toEpochMilli()
            } catch (e: Throwable) {
                null
            }
        }
    }

    internal companion object {
        const val OUTPUT = "actiongraph.json"
        const val BUILD = " build ./..."

        // Always single-quotes the word for sh.
        private fun quote(word: String): String = "'${word.replace("'", "'\\''")}'"

        fun modules(goMod: String): List<String> {
            // The main module and every required module, each listed once.
            val mod = GoMod(goMod)
            return (listOfNotNull(mod.module) +
                mod.all("require").mapNotNull { it.words.firstOrNull() }).distinct()
        }
    }
}
