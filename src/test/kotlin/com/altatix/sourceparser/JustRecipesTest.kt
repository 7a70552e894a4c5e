/*
 * Checks that parsing a justfile with SyntaxParser and passing it to JustRecipes.read yields only
 * the public recipes, each with its required parameters, note, non-blank body lines and 1-based
 * header line. It also checks that parsing rejects an unknown language name or a stray line.
 */
package com.altatix.sourceparser

import com.altatix.sourceparser.just.JustRecipes
import com.altatix.sourceparser.just.JustRecipes.Recipe
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class JustRecipesTest {
    @Test
    fun `public recipes with their required parameters, notes and bodies`() {
        // ${'$'} puts a literal dollar sign into the raw string, so the header reads $TOKEN.
        val text = """
            set shell := ["bash", "-c"]
            version := "1.0"
            export RUST_LOG := 'debug'
            alias b := build

            # Builds everything
            build target='debug' *flags: lint (check "a:b")
                cargo build --profile {{target}} {{flags}}

                echo done

            [private]
            helper:
                true

            _hidden:
                true

            # not the note: a line is left between
            
            [group('deploy')]
            [doc("Ships it")]
            @deploy env +hosts ${'$'}TOKEN region = "eu": build
                ./deploy.sh {{env}}

            lint:
                cargo clippy
        """.trimIndent()
        // build needs nothing, since target has a default and *flags may be empty. deploy drops
        // region for its default, and [doc] supplies its note. helper and _hidden are excluded.
        assertEquals(
            listOf(
                Recipe("build", emptyList(), "Builds everything", listOf("cargo build --profile {{target}} {{flags}}", "echo done"), 7),
                Recipe("deploy", listOf("env", "hosts", "TOKEN"), "Ships it", listOf("./deploy.sh {{env}}"), 23),
                Recipe("lint", emptyList(), null, listOf("cargo clippy"), 26),
            ),
            JustRecipes.read(SyntaxParser.parse("just", text)),
        )
    }

    @Test
    fun `an unknown language or a line that is no justfile fails`() {
        assertFailsWith<IllegalArgumentException> { SyntaxParser.parse("make", "all:") }
        // The first two lines form a valid recipe, so only the trailing !!! line can cause the
        // failure.
        assertFailsWith<IllegalArgumentException> { SyntaxParser.parse("just", "build:\n\ttrue\n!!!") }
    }
}
