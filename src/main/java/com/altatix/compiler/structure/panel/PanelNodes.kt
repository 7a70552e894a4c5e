package com.altatix.compiler.structure.panel

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse

/** The shared building blocks for every [BuildPanelNodeResponse] the panel renders. */
internal object PanelNodes {
    /**
     * False sorts before true, so "other" always comes last and the rest are alphabetical. For
     * example, ["other", "b", "a"] sorts to a, b, other.
     */
    val GROUPS: Comparator<String> = compareBy<String> { it == "other" }.thenBy { it }

    /**
     * A titled, non-clickable section node — null when it has no children, so an absent section vanishes.
     */
    fun section(
        id: String,
        label: String,
        children: List<BuildPanelNodeResponse>,
        detail: String? = null,
        source: String = "files",
    ): BuildPanelNodeResponse? = if (children.isEmpty()) {
        null
    } else {
        BuildPanelNodeResponse(
            kind = "section",
            id = id,
            label = label,
            detail = detail,
            source = source,
            children = children,
        )
    }

    /** The text shown for a saved run entry: the shell string, or the argv joined with spaces. */
    fun command(definition: RunConfigurationRequest): String =
        if (definition.launch.mode == "shell") {
            // A shell entry with no command string shows as empty text.
            definition.launch.command.orEmpty()
        } else {
            (listOfNotNull(definition.launch.executable) + definition.launch.args).joinToString(" ")
        }

    /**
     * A run entry from a name, its launch argv (program first), the directory it runs in, and the
     * toolchain that owns it.
     */
    fun run(
        name: String,
        dir: String,
        command: List<String>,
        toolchain: String,
        env: Map<String, String> = emptyMap(),
    ) = RunConfigurationRequest(
        name = name,
        launch = RunLaunch(executable = command.first(), args = command.drop(1)),
        cwd = dir.ifEmpty { "." },
        env = env,
        toolchain = toolchain,
    )

    /**
     * The saved run entries that run from the group folder `dir` and whose command [runs] it, as a
     * non-clickable section; null when none. Each command is matched by its launch-command words — the
     * leading command without its path (`./gradlew` matches `gradlew`). Each runner node carries its
     * scope id.
     */
    fun runners(
        dir: String,
        runners: List<RunConfigurationResponse>,
        runs: (List<String>) -> Boolean,
    ): BuildPanelNodeResponse? {
        // Group-mode entries never match. Both sides are folder keys, so a saved cwd of "./app/"
        // matches dir "app".
        val matching = runners.filter { saved ->
            saved.definition.launch.mode != "group" &&
                folder(saved.definition.cwd) == dir &&
                runs(words(saved.definition))
        }
        return section(
            id = "runners",
            label = "Run configurations",
            children = matching.map { saved ->
                BuildPanelNodeResponse(
                    kind = "runner",
                    id = "runner:${saved.id}",
                    label = saved.definition.name,
                    detail = command(saved.definition),
                    scopeId = saved.id,
                )
            },
        )
    }

    /** The matchable words of a run entry: the shell string's whitespace tokens, each with its path
     *  stripped, or the launch's program with its path stripped plus its argv. */
    private fun words(definition: RunConfigurationRequest): List<String> =
        if (definition.launch.mode == "shell") {
            // Leading whitespace gives an empty first token, which the filter drops. Every token
            // loses its path, arguments included. For example, " ./gradlew  src/build" gives
            // ["gradlew", "build"].
            definition.launch.command.orEmpty().split(Regex("\\s+"))
                .filter(String::isNotEmpty)
                .map { it.substringAfterLast('/') }
        } else {
            // Only the program's path is stripped here; argv entries stay as written. A null
            // executable adds no word.
            listOfNotNull(definition.launch.executable?.substringAfterLast('/')) + definition.launch.args
        }

    /** A saved run's working directory as a group folder key: `.` and `./` mean the root. */
    fun folder(cwd: String): String {
        // Trim comes first so "./" inside padding is still removed. "./app/" becomes "app", "./"
        // becomes "", and "." survives to the next line, where it maps to "".
        val path = cwd.trim().removePrefix("./").trim('/')
        return if (path == ".") "" else path
    }
}
