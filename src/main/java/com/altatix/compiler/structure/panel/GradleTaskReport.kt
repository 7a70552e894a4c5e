package com.altatix.compiler.structure.panel

/**
 * Reads the `./gradlew tasks --all` report.
 *
 * Each group title is underlined by a row of dashes; each task row is `name - description`,
 * where the name may carry a `:`-separated project path.
 */
internal object GradleTaskReport {
    private fun header(line: String) =
        line.startsWith("Tasks runnable from project") || line.startsWith("Tasks runnable from root project") ||
            // Gradle 4 heads the --all report so.
            line.startsWith("All tasks runnable from")

    /**
     * Needs at least three dashes, so a row of only "-" or "--" never counts as an underline.
     */
    private fun underline(line: String) = line.length >= 3 && line.all { it == '-' }

    private fun named(c: Char) = c.isLetterOrDigit() || c == '_' || c == '.' || c == '-'

    /** The task's name and description, or null when the name isn't a `:`-separated task path. */
    private fun task(line: String): Pair<String, String?>? {
        val written = line.substringBefore(" - ")
        val description = if (" - " in line) line.substringAfter(" - ").trim() else null
        val parts = written.split(':')
        // A leading, trailing or doubled ':' leaves an empty part, and any space fails named(), so
        // prose rows such as a "Pattern: ..." hint are skipped.
        if (parts.any { part -> part.isEmpty() || !part.all(::named) }) return null
        return written to description
    }

    /** The group's tasks, keyed by the project path they belong to. */
    fun parse(output: String): Map<String, List<GradleTask>> {
        val lines = output.lineSequence()
            .map { it.trimEnd('\r') }
            .toList()
        // Everything above the header is ignored; with no header the result is empty.
        val first = lines.indexOfFirst { header(it.trim()) }
        if (first < 0) return emptyMap()
        val tasks = LinkedHashMap<String, MutableList<GradleTask>>()
        var group: String? = null
        var index = first + 1
        while (index < lines.size) {
            val line = lines[index]
            val below = lines.getOrNull(index + 1)?.trim().orEmpty()
            if (line.startsWith("BUILD ") || line.startsWith("To see ")) break
            when {
                // A title above its underline; the underline row is skipped along with it.
                line.isNotBlank() && underline(below) && !underline(line.trim()) -> {
                    // "Build tasks" becomes "build". Other titles leave group null, so rows under
                    // them are dropped.
                    group = line.trim().takeIf { it.endsWith(" tasks") }?.removeSuffix(" tasks")?.lowercase()
                    index++
                }
                line.isBlank() -> group = null
                group != null -> task(line.trim())?.let { (written, description) ->
                    // The part before the last ':' is the project path; ":" is the root project.
                    val project = if (':' in written) ":" + written.substringBeforeLast(':') else ":"
                    tasks.getOrPut(project) { mutableListOf() }
                        .add(GradleTask(written.substringAfterLast(':'), group, description?.ifEmpty { null }))
                }
            }
            index++
        }
        return tasks
    }
}
