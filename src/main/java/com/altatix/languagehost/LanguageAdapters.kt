/*
 * Builds each language's server adapter from plain constructor values, and lists one per known
 * language. languageOf maps a file's extension to an LSP languageId. projectOf walks up from the
 * file once per marker group to find the folder the server serves. partial hands back whatever the
 * row's note function says about that folder.
 */
package com.altatix.languagehost

import java.nio.file.Files
import java.nio.file.Path
import org.eclipse.lsp4j.Diagnostic

/**
 * An adapter read from a table row. [markers] are tried group by group: the first group with a
 * marker in some ancestor of the file gives the nearest such ancestor.
 */
class ServerAdapter(
    override val id: String,
    override val title: String,
    override val languages: Map<String, String>,
    override val command: List<String>,
    private val markers: List<List<String>>,
    override val packages: List<String> = emptyList(),
    override val options: Any? = null,
    override val blindSpot: (Diagnostic) -> Boolean = { false },
    private val note: (Path) -> String? = { null },
) : LanguageAdapter {
    // Only the last path segment is looked at, so dots in folder names are ignored.
    override fun languageOf(path: String): String? {
        val name = path.substringAfterLast('/')
        // A name with no dot, such as `Makefile`, has no extension. The extension is lowercased,
        // so `Main.KT` still maps to kotlin.
        if ('.' !in name) return null
        return languages[name.substringAfterLast('.').lowercase()]
    }

    override fun projectOf(root: Path, path: Path): Path {
        // A file's search starts at its own folder. A path with no parent falls back to root.
        val start = if (Files.isDirectory(path)) path else path.parent ?: return root
        // Groups go in priority order, so a farther marker of an earlier group beats a nearer
        // marker of a later one. Example for Kotlin: a file in /r/app/src, with build.gradle.kts
        // in /r/app and settings.gradle.kts in /r, gives /r.
        for (group in markers) {
            var dir: Path? = start
            // The startsWith check keeps the walk inside root. A start outside root finds nothing
            // in any group and ends at root.
            while (dir != null && dir.startsWith(root)) {
                if (group.any { Files.exists(dir.resolve(it)) }) return dir
                dir = dir.parent
            }
        }
        return root
    }

    // The note defaults to null, meaning the server loads the whole project.
    override fun partial(project: Path): String? = note(project)
}

/**
 * No extension appears in two rows, so the order of `all` does not change which adapter
 * LanguageHost.adapterFor picks.
 */
object LanguageAdapters {
    /**
     * `c` and `h` map to the C languageId, and every other extension here maps to C++.
     */
    private val CPP = listOf("c", "h", "cc", "cpp", "cxx", "hh", "hpp", "hxx").associateWith { if (it == "c" || it == "h") "c" else "cpp" }

    /** The adapters for every language the program knows. */
    val all: List<LanguageAdapter> = listOf(
        ServerAdapter(
            "kotlin", "Kotlin", mapOf("kt" to "kotlin", "kts" to "kotlin"), listOf("kotlin-language-server"),
            listOf(listOf("settings.gradle.kts", "settings.gradle"), listOf("build.gradle.kts", "build.gradle", "pom.xml")),
        ),
        ServerAdapter(
            "java", "Java", mapOf("java" to "java"), listOf("jdtls"),
            listOf(listOf("settings.gradle.kts", "settings.gradle"), listOf("build.gradle.kts", "build.gradle", "pom.xml")),
        ),
        ServerAdapter(
            "python", "Python", mapOf("py" to "python", "pyi" to "python"), listOf("pyright-langserver", "--stdio"),
            listOf(listOf("pyproject.toml", "pyrightconfig.json", "setup.py", "setup.cfg", "requirements.txt")),
            packages = listOf("pyright"),
        ),
        ServerAdapter(
            "typescript", "TypeScript",
            mapOf(
                "ts" to "typescript", "mts" to "typescript", "cts" to "typescript", "tsx" to "typescriptreact",
                "js" to "javascript", "mjs" to "javascript", "cjs" to "javascript", "jsx" to "javascriptreact",
            ),
            listOf("typescript-language-server", "--stdio"),
            listOf(listOf("tsconfig.json", "jsconfig.json", "package.json")),
            packages = listOf("typescript-language-server", "typescript@5"),
        ),
        ServerAdapter(
            "go", "Go", mapOf("go" to "go"), listOf("gopls"), listOf(listOf("go.work"), listOf("go.mod")),
            blindSpot = { "could not import" in it.message.orEmpty() },
            note = { if (Files.exists(it.resolve("go.mod")) || Files.exists(it.resolve("go.work"))) null else "Not in a Go module, so imports are not resolved." },
        ),
        ServerAdapter(
            "cpp", "C/C++", CPP, listOf("clangd"),
            listOf(listOf("compile_commands.json", "compile_flags.txt", ".clangd"), listOf("CMakeLists.txt", "meson.build", "Makefile")),
            blindSpot = { it.code?.let { c -> if (c.isLeft) c.left else null } == "pp_file_not_found" },
            note = { project ->
                val known = listOf("compile_commands.json", "build/compile_commands.json", "compile_flags.txt").any { Files.exists(project.resolve(it)) }
                if (known) null else "No compile_commands.json, so include paths and flags are guessed."
            },
        ),
        ServerAdapter("rust", "Rust", mapOf("rs" to "rust"), listOf("rust-analyzer"), listOf(listOf("Cargo.toml"))),
        ServerAdapter("swift", "Swift", mapOf("swift" to "swift"), listOf("sourcekit-lsp"), listOf(listOf("Package.swift"))),
    )
}
