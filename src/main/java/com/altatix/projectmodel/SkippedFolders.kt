package com.altatix.projectmodel

/** Folders whose contents are dependencies, tool output or caches, never a project's own manifests. */
object SkippedFolders {
    private val NAMES = setOf(
        "node_modules", "target", "build", ".git", ".gradle",
        "Pods", ".build", "DerivedData", "Carthage",
        ".venv", "venv", "__pycache__", ".tox", ".nox",
    )

    /** Whether any folder segment of [path] (not its file name) is a skipped folder. */
    fun skipped(path: String): Boolean = path.split('/').dropLast(1).any { it in NAMES }
}
