package com.altatix.git

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap

/**
 * The git repositories inside a folder. The repositories found by the last [repositories] call
 * for a root are kept, so [holding] can answer for each project without walking again.
 */
class GitScopes {
    private val found = ConcurrentHashMap<Path, List<String>>()

    /**
     * Folder-relative dirs that hold a `.git` (a directory or a gitdir file), "" for the root
     * itself, shallowest first. Dependency and build-output folders, hidden folders and symbolic
     * links are not walked.
     */
    fun repositories(root: Path): List<String> {
        val top = root.toAbsolutePath().normalize()
        val dirs = mutableListOf<String>()
        if (Files.isDirectory(top)) {
            Files.walkFileTree(top, object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                    val name = dir.fileName?.toString().orEmpty()
                    if (dir != top && (name.startsWith(".") || name in SKIPPED)) return FileVisitResult.SKIP_SUBTREE
                    if (Files.exists(dir.resolve(".git"))) dirs += top.relativize(dir).toString().replace('\\', '/')
                    return FileVisitResult.CONTINUE
                }

                override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
            })
        }
        val sorted = dirs.sortedWith(compareBy({ if (it.isEmpty()) 0 else it.count { c -> c == '/' } + 1 }, { it }))
        found[top] = sorted
        return sorted
    }

    /** The deepest repository dir under [root] that contains [dir] (folder-relative), or null. */
    fun holding(root: Path, dir: String): String? {
        val top = root.toAbsolutePath().normalize()
        val dirs = found[top] ?: repositories(top)
        return dirs.filter { it.isEmpty() || dir == it || dir.startsWith("$it/") }.maxByOrNull { it.length }
    }

    private companion object {
        val SKIPPED = setOf(
            "node_modules", "target", "build", "Pods", "DerivedData", "Carthage",
            "venv", "__pycache__", "dist", "out",
        )
    }
}
