package com.altatix.languageserver

import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextEdit

/** Applies LSP text edits: ranges refer to the original text and count UTF-16 units. */
object TextEdits {
    fun apply(text: String, edits: List<TextEdit>): String {
        val starts = lineStarts(text)
        // Sorted by start; the sort is stable, so inserts at one spot keep their given order.
        val placed = edits.map { Triple(offset(text, starts, it.range.start), offset(text, starts, it.range.end), it.newText ?: "") }
            .sortedBy { it.first }
        val out = StringBuilder(text.length)
        var at = 0
        for ((start, end, insert) in placed) {
            if (end < start) throw LanguageServerFailure(LanguageServerFailure.Kind.INVALID_POSITION, "An edit ends before it starts.")
            if (start < at) throw LanguageServerFailure(LanguageServerFailure.Kind.INVALID_POSITION, "Two edits overlap.")
            out.append(text, at, start).append(insert)
            at = end
        }
        return out.append(text, at, text.length).toString()
    }

    /** Whether [position] lies within [text]: an existing line, and a character no further than its end. */
    fun within(text: String, position: Position): Boolean {
        val starts = lineStarts(text)
        if (position.line < 0 || position.character < 0 || position.line >= starts.size) return false
        return position.character <= lineEnd(text, starts, position.line) - starts[position.line]
    }

    /**
     * The offset of [position]. A character past the end of its line stands for the line's end, as
     * LSP says; a line past the last one is outside the text.
     */
    private fun offset(text: String, starts: IntArray, position: Position): Int {
        if (position.line < 0 || position.character < 0 || position.line >= starts.size) {
            throw LanguageServerFailure(
                LanguageServerFailure.Kind.INVALID_POSITION,
                "Line ${position.line} is outside the text, which has ${starts.size} lines.",
            )
        }
        val start = starts[position.line]
        return minOf(start + position.character, lineEnd(text, starts, position.line))
    }

    /** Where a line's text ends, before its "\n", "\r\n" or "\r". */
    private fun lineEnd(text: String, starts: IntArray, line: Int): Int {
        var end = if (line + 1 < starts.size) starts[line + 1] else return text.length
        if (end > 0 && text[end - 1] == '\n') end--
        if (end > starts[line] && text[end - 1] == '\r') end--
        return end
    }

    /** The offset where each line starts; "\n", "\r\n" and "\r" all end a line. */
    private fun lineStarts(text: String): IntArray {
        val starts = ArrayList<Int>().apply { add(0) }
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (c == '\r' && i + 1 < text.length && text[i + 1] == '\n') i++
            if (c == '\n' || c == '\r') starts.add(i + 1)
            i++
        }
        return starts.toIntArray()
    }
}
