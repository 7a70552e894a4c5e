package com.altatix.git

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * One git repository, read from its plain files (no git library, no git process). [gitDir] is the
 * repository's own git directory: `.git` itself, or for a worktree or submodule the folder its
 * `.git` file names.
 */
class GitRepository private constructor(private val gitDir: Path) : AutoCloseable {

    /** The checked-out branch from HEAD; null on a detached HEAD or when HEAD cannot be read. */
    val branch: String?
        get() {
            val head = read(gitDir.resolve("HEAD"))?.trim() ?: return null
            if (!head.startsWith("ref:")) return null
            return head.removePrefix("ref:").trim().removePrefix("refs/heads/")
        }

    override fun close() {
        // Nothing is held open: every read opens and closes its file.
    }

    companion object {
        /** The repository at [dir] (relative to [root]), or null when it holds no `.git`. */
        fun shared(root: Path, dir: String): GitRepository? {
            val at = root.resolve(dir).normalize()
            val dotGit = at.resolve(".git")
            val gitDir = when {
                Files.isDirectory(dotGit) -> dotGit
                Files.isRegularFile(dotGit) -> {
                    // A worktree or submodule: "gitdir: <path>", relative to the folder holding it.
                    val line = read(dotGit)?.lineSequence()?.firstOrNull { it.startsWith("gitdir:") } ?: return null
                    at.resolve(line.removePrefix("gitdir:").trim()).normalize()
                }
                else -> return null
            }
            return if (Files.isRegularFile(gitDir.resolve("HEAD"))) GitRepository(gitDir) else null
        }

        private fun read(file: Path): String? = try {
            Files.readString(file)
        } catch (_: IOException) {
            null
        }
    }
}
