/*
 * Tests GoMod, which reads the directives of a go.mod text and, when work is set, of a go.work
 * text.
 */
package com.altatix.projectmodel.go

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class GoModTest {

    @Test
    fun `directives and block entries come in file order with their own lines, unquoted`() {
        val mod = GoMod(
            """
            module "example.com/x/tool" // the module
            go 1.21
            require (
                golang.org/x/text v0.3.0 // indirect
                `rsc.io/q` v1.5.2
            )
            require single v1
            """.trimIndent(),
        )
        // The module path loses its quotes and the trailing comment.
        assertEquals("example.com/x/tool", mod.module)
        // Block entries and one-line directives of the same name merge in file order; backquotes
        // are dropped and each entry keeps its own line.
        assertEquals(
            listOf(listOf("golang.org/x/text", "v0.3.0") to 4, listOf("rsc.io/q", "v1.5.2") to 5, listOf("single", "v1") to 7),
            mod.all("require").map { it.words to it.line },
        )
        // A work file has no module directive, so module is null.
        val work = GoMod("go 1.22\nuse (\n  ./a\n)\nuse ./b\n", work = true)
        assertNull(work.module)
        assertEquals(listOf("./a", "./b"), work.all("use").map { it.words.single() })
    }
}
