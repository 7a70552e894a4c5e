/*
 * Checks `CodeWriter` on a temporary folder. A read gives `\n`-ended text with a version, and a
 * save writes the file's `\r\n` endings back. Saving with a stale version, reading outside the
 * folder and reading a missing file each throw `Conflict`.
 */
package com.altatix.codewriter

import kotlin.io.path.createTempDirectory
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class CodeWriterTest {
    private val dir = createTempDirectory("writer")
    private val writer = CodeWriter { dir }

    @Test
    fun `save keeps the file's line endings and writes only over the version read`() {
        val file = dir.resolve("a.txt").apply { writeText("one\r\ntwo\r\n") }
        val read = writer.read("/a.txt")
        assertEquals("one\ntwo\n", read.text)
        // The save succeeds with the version from `read("/a.txt")`, so the leading-slash path and
        // the bare name reach the same file.
        writer.save("a.txt", "one\n1.5\ntwo\n", read.version)
        assertEquals("one\r\n1.5\r\ntwo\r\n", file.readText())

        // The version read before that save no longer matches.
        assertFailsWith<CodeWriter.Conflict> { writer.save("a.txt", "lost", read.version) }
        assertFailsWith<CodeWriter.Conflict> { writer.read("../outside.txt") }
        assertFailsWith<CodeWriter.Conflict> { writer.read("missing.txt") }
    }
}
