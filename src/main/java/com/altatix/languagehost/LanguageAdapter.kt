package com.altatix.languagehost

import java.nio.file.Path
import org.eclipse.lsp4j.Diagnostic

/** One language's server: how it is started, which files it takes and which folder it serves. */
interface LanguageAdapter {
    val id: String

    /** The display name; unique. */
    val title: String

    /** File extension → LSP languageId; never empty. */
    val languages: Map<String, String>

    /** Diagnostics hidden while the project is only partly loaded. */
    val blindSpot: (Diagnostic) -> Boolean

    /** The server's command line: an executable name, then its arguments. */
    val command: List<String>

    /** The npm packages that install the server, or none when npm does not serve it. */
    val packages: List<String>

    /** Sent as `initializationOptions`. */
    val options: Any?

    /** The languageId for a folder-relative path, or null when the path is not this language. */
    fun languageOf(path: String): String?

    /** The folder the server runs for: the nearest ancestor inside [root] with a build marker, or [root]. */
    fun projectOf(root: Path, path: Path): Path

    /** A note when the server can load only part of [project]. */
    fun partial(project: Path): String?
}
