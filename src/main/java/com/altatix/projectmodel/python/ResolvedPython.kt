package com.altatix.projectmodel.python

import java.nio.file.Path

/**
 * The Python a project runs with: its [interpreter] (an absolute path), the virtual [environment]
 * folder it belongs to (null for a Python outside any environment), and its [version] when known.
 */
data class ResolvedPython(
    val interpreter: Path,
    val environment: Path? = null,
    val version: String? = null,
)
