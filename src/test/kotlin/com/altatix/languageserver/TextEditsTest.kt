/*
 * Checks TextEdits.apply, which applies LSP text edits whose positions all refer to the text
 * before any edit, and its refusal of edits it cannot place.
 */
package com.altatix.languageserver

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextEdit

class TextEditsTest {
    private fun edit(line: Int, character: Int, endLine: Int, endCharacter: Int, text: String) =
        TextEdit(Range(Position(line, character), Position(endLine, endCharacter)), text)

    @Test
    fun `edits refer to the original text, whatever ends its lines`() {
        // CRLF, a lone CR and LF all end lines here, so each kind must count as one line break.
        val text = "ab\r\ncd\ref\ngh"
        val edited = TextEdits.apply(
            text,
            listOf(
                edit(3, 0, 3, 2, "GH"),
                edit(1, 1, 2, 1, "-"),
                edit(0, 0, 0, 0, "1"),
                edit(0, 0, 0, 0, "2"),
                // A character past the end of its line stands for the line's end.
                edit(0, 9, 0, 9, "!"),
            ),
        )
        assertEquals("12ab!\r\nc-f\nGH", edited)
    }

    @Test
    fun `overlapping edits and lines outside the text are refused`() {
        // The ranges 0 to 3 and 2 to 4 overlap on character 2, so the pair is refused as an
        // invalid position.
        val overlap = assertFailsWith<LanguageServerFailure> { TextEdits.apply("abcdef", listOf(edit(0, 0, 0, 3, "x"), edit(0, 2, 0, 4, "y"))) }
        assertEquals(LanguageServerFailure.Kind.INVALID_POSITION, overlap.kind)
        assertFailsWith<LanguageServerFailure> { TextEdits.apply("a\nb", listOf(edit(2, 0, 2, 0, "x"))) }
    }
}
