package com.altatix.codewriter

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/**
 * Reads and saves files of the open folder by their folder-relative path. A save is made only
 * against the version that was read, so a file changed on disk meanwhile is not overwritten.
 */
class CodeWriter(private val folder: () -> Path?) {
    data class Read(val version: String, val text: String)

    /** A file that cannot be read or saved as asked: outside the folder, missing, or changed. */
    class Conflict(override val message: String) : Exception(message)

    /** The file's text with its line endings turned to "\n", and a token for the version read. */
    fun read(path: String): Read {
        val bytes = bytesOf(fileOf(path), path)
        return Read(versionOf(bytes), String(bytes, Charsets.UTF_8).replace("\r\n", "\n").replace('\r', '\n'))
    }

    /**
     * Writes [text] if the file is still at [version], with the line endings the file had, through
     * a temporary file moved into place.
     */
    fun save(path: String, text: String, version: String) {
        val file = fileOf(path)
        val before = String(bytesOf(file, path).also {
            if (versionOf(it) != version) throw Conflict("$path changed on disk since it was read.")
        }, Charsets.UTF_8)
        val ending = when {
            "\r\n" in before -> "\r\n"
            '\r' in before -> "\r"
            else -> "\n"
        }
        val temp = Files.createTempFile(file.parent, ".${file.fileName}.", ".tmp")
        try {
            val lines = text.replace("\r\n", "\n").replace('\r', '\n')
            Files.writeString(temp, if (ending == "\n") lines else lines.replace("\n", ending))
            try {
                Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            Files.deleteIfExists(temp)
        }
    }

    private fun fileOf(path: String): Path {
        val root = folder() ?: throw Conflict("No folder is open.")
        val file = root.resolve(path.trimStart('/')).normalize()
        if (!file.startsWith(root.normalize()) || file == root.normalize()) throw Conflict("$path is outside the open folder.")
        return file
    }

    private fun bytesOf(file: Path, path: String): ByteArray = try {
        Files.readAllBytes(file)
    } catch (e: NoSuchFileException) {
        throw Conflict("$path does not exist.")
    }

    private fun versionOf(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
