package com.altatix.process

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * The folders developer tools are usually installed in, which a program started from a desktop may
 * lack on its PATH. Folders that do not exist are listed too; callers look for files in them.
 */
object ProgramFolders {
    fun installed(home: Path, environment: Map<String, String>): List<Path> {
        fun env(name: String): Path? = environment[name]?.takeIf { it.isNotBlank() }?.let { runCatching { Path.of(it) }.getOrNull() }
        val folders = listOfNotNull(
            env("CARGO_HOME")?.resolve("bin") ?: home.resolve(".cargo/bin"),
            env("GOBIN"),
            env("GOPATH")?.resolve("bin") ?: home.resolve("go/bin"),
            Path.of("/usr/local/go/bin"),
            home.resolve(".local/bin"),
            Path.of("/opt/homebrew/bin"),
            Path.of("/usr/local/bin"),
            home.resolve(".bun/bin"),
            home.resolve(".deno/bin"),
            home.resolve(".volta/bin"),
            env("PYENV_ROOT")?.resolve("shims") ?: home.resolve(".pyenv/shims"),
            env("ASDF_DATA_DIR")?.resolve("shims") ?: home.resolve(".asdf/shims"),
            home.resolve(".dotnet/tools"),
        )
        // Each SDKMAN candidate (java, kotlin, gradle, maven…) has its selected version under `current`.
        val sdkman = (env("SDKMAN_DIR") ?: home.resolve(".sdkman")).resolve("candidates")
        val candidates = runCatching {
            Files.list(sdkman).use { list -> list.sorted().map { it.resolve("current/bin") }.toList() }
        }.getOrDefault(emptyList())
        return (folders + candidates + listOf(Path.of("/usr/bin"), Path.of("/bin"))).distinct()
    }

    /**
     * The first of [names] that is an executable file, looked for folder by folder: each entry of
     * [path], then the [installed] folders.
     */
    fun find(names: List<String>, path: String?, home: Path, environment: Map<String, String>): Path? {
        val folders = path.orEmpty().split(File.pathSeparatorChar).filter { it.isNotBlank() }
            .mapNotNull { runCatching { Path.of(it) }.getOrNull() } + installed(home, environment)
        for (folder in folders) for (name in names) {
            val candidate = folder.resolve(name)
            if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) return candidate
        }
        return null
    }
}
