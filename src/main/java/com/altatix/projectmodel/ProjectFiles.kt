package com.altatix.projectmodel

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * A project folder's file listing, with reads from disk that never leave the folder.
 *
 * Paths are project paths: relative to [root], separated by '/', the root itself being "".
 */
class ProjectFiles(val root: Path, val files: List<String>) {

    /** The folder's own name, or "" for a filesystem root. */
    val name: String = root.fileName?.toString() ?: ""

    private val base: Path = root.toAbsolutePath().normalize()

    /** The first [max] bytes of a file as UTF-8, or null when it is missing, a folder, outside the root or unreadable. */
    fun read(path: String, max: Long = DEFAULT_MAX): String? {
        val file = resolve(path) ?: return null
        return try {
            if (!Files.isRegularFile(file)) return null
            Files.newInputStream(file).use { input ->
                String(input.readNBytes(max.coerceIn(0, Int.MAX_VALUE.toLong() - 8).toInt()), Charsets.UTF_8)
            }
        } catch (_: IOException) {
            null
        } catch (_: SecurityException) {
            null
        }
    }

    /** Whether [path] exists on disk inside the root (links followed). */
    fun exists(path: String): Boolean {
        val file = resolve(path) ?: return false
        return runCatching { Files.exists(file) }.getOrDefault(false)
    }

    /** The listed files below [dir], relative to it, in listing order; every file for the root. */
    fun under(dir: String): List<String> {
        val at = plain(dir)
        if (at.isEmpty()) return files
        val prefix = "$at/"
        return files.mapNotNull { if (it.startsWith(prefix)) it.substring(prefix.length) else null }
    }

    /** [dir] itself, then each folder above it, ending with the root "". */
    fun upwards(dir: String): List<String> {
        var at = plain(dir)
        val all = mutableListOf(at)
        while (at.isNotEmpty()) {
            at = parent(at)
            all += at
        }
        return all
    }

    private fun resolve(path: String): Path? {
        val file = runCatching { base.resolve(path).normalize() }.getOrNull() ?: return null
        return file.takeIf { it.startsWith(base) }
    }

    companion object {
        const val DEFAULT_MAX: Long = 8L * 1024 * 1024

        /** [path] inside [dir]; the root "" adds nothing. */
        fun join(dir: String, path: String): String = when {
            dir.isEmpty() -> path
            path.isEmpty() -> dir
            else -> "$dir/$path"
        }

        /** The folder holding [path]; "" for a path at the root. */
        fun parent(path: String): String = path.substringBeforeLast('/', "")

        /** A project folder as a run's working directory: "." for the root. */
        fun cwd(dir: String): String = dir.ifEmpty { "." }

        private fun plain(dir: String): String = dir.removePrefix("./").trimEnd('/').let { if (it == ".") "" else it }
    }
}
