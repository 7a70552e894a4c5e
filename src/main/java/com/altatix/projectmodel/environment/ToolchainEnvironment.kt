package com.altatix.projectmodel.environment

import java.io.File

/** The environment a run gets from the chosen toolchain homes. */
object ToolchainEnvironment {
    /** The toolchain kinds a choice can name, and the variable each home sets besides PATH. */
    internal val KINDS: Map<String, String?> = linkedMapOf(
        "java" to "JAVA_HOME",
        "node" to null,
        "python" to null,
        "go" to null,
        "rust" to null,
    )

    /**
     * Kind to home (e.g. "java" to a JDK folder) turned into variables: each kind's own variable,
     * and PATH with the homes' bin folders ahead of the inherited PATH. Other kinds are ignored.
     */
    fun of(choices: Map<String, String>): Map<String, String> {
        val homes = choices.filter { (kind, home) -> kind in KINDS && home.isNotBlank() }
        if (homes.isEmpty()) return emptyMap()
        val env = LinkedHashMap<String, String>()
        homes.forEach { (kind, home) -> KINDS[kind]?.let { env[it] = home } }
        val inherited = System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() }
        env["PATH"] = (homes.values.map { File(it, "bin").path } + inherited).distinct().joinToString(File.pathSeparator)
        return env
    }
}
