package com.altatix.compiler

import com.altatix.compiler.store.StoredProblem
import com.altatix.diagnostic.Diagnostic
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

object Placement {
    private val SPACE = Regex("\\s+")

    // Turn found problems into stored ones, dropping duplicates and ones that point to nothing we can show.
    fun place(root: Path, unit: BuildUnit, found: List<Diagnostic>): List<StoredProblem> {
        val seen = HashSet<Any>()
        // Keys are built after placement, so two written paths that resolve to the same file
        // merge. The first occurrence is kept.
        return found.mapNotNull { one(root, unit, it) }.filter { seen.add(key(it)) }
    }

    // One problem. null if it points outside the project. Unattributed ones land on the manifest.
    fun one(root: Path, unit: BuildUnit, problem: Diagnostic): StoredProblem? {
        // A path outside the project drops the problem instead of falling back to the manifest.
        val file = problem.path?.let { relative(root, root.resolve(unit.dir), it) ?: return null } ?: unit.manifest
        return StoredProblem(file, problem.line, problem.column, problem.endLine, problem.endColumn, problem.severity.name.lowercase(), problem.message.trim(), problem.code)
    }

    // What makes two problems the same one. Whitespace-tolerant.
    fun key(problem: StoredProblem): Any = listOf(problem.path, problem.line, problem.column, problem.code, problem.message.replace(SPACE, " "))

    // Written path -> local workspace-relative file, once symlinks are resolved. null if outside the project.
    private fun relative(root: Path, base: Path, written: String): String? {
        val resolved = try { base.resolve(written).normalize() } catch (_: Exception) { return null }
        // If the file is missing or unreadable, the normalized path is kept, so the problem can
        // still be placed.
        val real = try { resolved.toRealPath() } catch (_: Throwable) { resolved }
        if (!real.startsWith(root) || real == root) return null
        // Joined with "/" whatever the platform separator.
        return root.relativize(real).joinToString("/")
    }

    // A file's SHA-256 hex digest, or null if it can't be read.
    fun hash(file: Path): String? = try {
        MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)).joinToString("") { "%02x".format(it) }
    } catch (e: Exception) { null }
}
