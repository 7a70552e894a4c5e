/*
 * Searches for an executable tool across caller-given folders, then PATH, then installed program
 * folders, returning the first match.
 */
package com.altatix.compiler

import com.altatix.process.ProgramFolders
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

class LocalToolFinder(
    private val path: String? = System.getenv("PATH"),
    private val home: Path = Path.of(System.getProperty("user.home")),
    private val environment: Map<String, String> = System.getenv(),
) : ToolFinder {
    override fun find(names: List<String>, near: List<Path>): Path? {
        // A null PATH contributes no folders, and blank entries are dropped.
        var folders = (near + (path ?: "").split(File.pathSeparatorChar).filter { it.isNotBlank() }.map(Path::of) + installed())
        // Folders loop outermost, so an earlier folder wins over an earlier name.
        for (folder in folders) for (name in names) {
            val candidate = folder.resolve(name)
            if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) return candidate
        }
        return null
    }

    private fun installed(): List<Path> =
        ProgramFolders.installed(home, environment)
}
