package com.altatix.languagehost

import com.altatix.process.ProgramFolders
import java.nio.file.Path

/**
 * Finds a program by name on PATH, then in the folders where developer tools are usually installed,
 * because a program started from a GUI has a thin PATH. The order is the compiler's LocalToolFinder's.
 */
class ExecutableFinder(
    private val path: String? = System.getenv("PATH"),
    private val home: Path = Path.of(System.getProperty("user.home")),
    private val environment: Map<String, String> = System.getenv(),
) {
    fun find(name: String): Path? = ProgramFolders.find(listOf(name), path, home, environment)
}
