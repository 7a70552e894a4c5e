package com.altatix.git

import java.nio.file.Path

object GitRepositories {
    /** The name shown for the repository at [dir]: its last segment, or the root's own name for "". */
    fun nameOf(root: Path, dir: String): String =
        dir.substringAfterLast('/').ifEmpty { root.toAbsolutePath().normalize().fileName?.toString() ?: "" }
}
