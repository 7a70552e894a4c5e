package com.altatix.projectmodel.python

/** Reads requirements files and PEP 508 requirement specs. */
object Requirements {
    /**
     * One requirement: [name] as written, the version specifier [range] (">=1,<2", null when none is
     * given or the requirement is a direct URL), its [extras] (normalized) and the [line] it starts on.
     */
    data class Requirement(
        val name: String,
        val range: String?,
        val extras: Set<String> = emptySet(),
        val line: Int? = null,
    )

    private val NAME = Regex("^[A-Za-z0-9](?:[A-Za-z0-9._-]*[A-Za-z0-9])?")
    private val SPECIFIER = Regex("^(~=|===|==|!=|<=|>=|<|>)[^,<>=!~]*(,(~=|===|==|!=|<=|>=|<|>)[^,<>=!~]*)*$")
    private val COMMENT = Regex("(^|\\s)#.*$")

    /**
     * The requirements of a requirements file: blank lines, comments and option lines (`-r`, `-c`,
     * `-e`, `--index-url`, …) are skipped, `\` continuations joined, per-line options (`--hash=…`)
     * dropped, and lines that are no requirement (paths, URLs) left out.
     */
    fun parse(text: String): List<Requirement> {
        val found = ArrayList<Requirement>()
        val lines = text.lines()
        var index = 0
        while (index < lines.size) {
            val start = index
            var line = lines[index++]
            while (line.trimEnd().endsWith("\\") && index < lines.size) {
                line = line.trimEnd().removeSuffix("\\") + " " + lines[index++]
            }
            val spec = line.replace(COMMENT, "").trim().trimEnd('\\').trim()
            if (spec.isEmpty() || spec.startsWith("-")) continue
            // Options after the requirement: "pkg==1 --hash=sha256:…".
            val requirement = spec.split(Regex("\\s+--?[A-Za-z]")).first().trim()
            of(requirement)?.let { found += it.copy(line = start + 1) }
        }
        return found
    }

    /** One PEP 508 spec ("name[extra]>=1,<2; python_version<'3.11'"), or null when it is none. */
    fun of(spec: String): Requirement? {
        val text = spec.trim()
        val name = NAME.find(text)?.value ?: return null
        var rest = text.substring(name.length).trimStart()
        var extras = emptySet<String>()
        if (rest.startsWith("[")) {
            val close = rest.indexOf(']').takeIf { it > 0 } ?: return null
            extras = rest.substring(1, close).split(',').map { it.trim() }.filter { it.isNotEmpty() }
                .map(PythonDependencies::normalize).toSet()
            rest = rest.substring(close + 1).trimStart()
        }
        // A direct reference: "name @ https://…".
        if (rest.startsWith("@")) return Requirement(name, null, extras).takeIf { rest.length > 1 }
        val version = rest.substringBefore(';').trim().removeSurrounding("(", ")").filterNot { it.isWhitespace() }
        if (version.isEmpty()) return if (rest.isEmpty() || rest.startsWith(";")) Requirement(name, null, extras) else null
        if (!SPECIFIER.matches(version)) return null
        return Requirement(name, version, extras)
    }
}
