/*
 * Drives DefaultLiveProblems end to end against real language servers. check takes a file's text
 * with a revision and replies at once, and the problems arrive later on the watch() flow, matched
 * by file and revision. fixes lists code actions at a place, and fix applies one by id: it returns
 * edits for the file in view and writes other files to disk. An id goes stale once it is used or
 * after forget. Every host and live object a test creates is closed in reverse order afterwards.
 */
package com.altatix.compiler.live

import com.altatix.client.request.LiveCheckRequest
import com.altatix.client.request.LiveFixRequest
import com.altatix.client.request.LiveFixesRequest
import com.altatix.client.response.LiveFixResponse
import com.altatix.client.response.LiveProblemsResponse
import com.altatix.codewriter.CodeWriter
import com.altatix.compiler.CompilerException
import com.altatix.languagehost.ExecutableFinder
import com.altatix.languagehost.LanguageAdapters
import com.altatix.languagehost.LanguageHost
import com.altatix.languagehost.ServerSyncs
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The live jobs against real servers: typescript-language-server (typescript@5), pyright and clangd. */
class DefaultLiveProblemsTest {
    private val dir: Path = createTempDirectory("live").toRealPath()
    private val closing = mutableListOf<AutoCloseable>()

    @AfterTest
    fun close() {
        // Reversed, so each DefaultLiveProblems, registered after its host, closes before that
        // host.
        closing.reversed().forEach { it.close() }
        dir.toFile().deleteRecursively()
    }

    private fun live(vararg files: Pair<String, String>): DefaultLiveProblems {
        // Writes each file, creating its parent folders, before the host is built.
        files.forEach { (name, text) -> dir.resolve(name).also { Files.createDirectories(it.parent) }.writeText(text) }
        // The finder looks in a home with nothing installed, so servers come from the machine's own folders.
        val finder = ExecutableFinder(path = null, home = dir, environment = emptyMap())
        // ServerSyncs gets a lambda that does nothing, and installs names a folder the test never
        // creates.
        val host = LanguageHost(ServerSyncs { }, { dir }, LanguageAdapters.all, finder, installs = dir.resolve(".none"))
        closing += host
        return DefaultLiveProblems(host, CodeWriter(host::folder)).also { live -> closing += AutoCloseable { live.close() } }
    }

    /** Checks [file] and waits for the problems that watch() carries for [revision]. */
    private suspend fun DefaultLiveProblems.problems(file: String, text: String?, revision: Long): LiveProblemsResponse = coroutineScope {
        // UNDISPATCHED subscribes to watch() before check is sent, so a fast answer is not missed.
        // Only an update for this file and revision that carries an error ends the wait.
        val heard = async(start = CoroutineStart.UNDISPATCHED) { watch().first { it.file == file && it.revision == revision && it.problems.any { p -> p.severity == "error" } } }
        // check answers at once with status checking; the problems come only through watch().
        assertEquals("checking", check(LiveCheckRequest(file, text, revision)).status)
        withTimeout(120_000) { heard.await() }
    }

    /** The first fix offered at a place that [wanted] picks, asking again while the server is still loading. */
    private suspend fun DefaultLiveProblems.fixAt(file: String, line: Int, character: Int, wanted: (LiveFixResponse) -> Boolean = { true }): LiveFixResponse =
        withTimeout(120_000) {
            var found: LiveFixResponse? = null
            // Polls every 300 ms, because the server may offer nothing, or not the wanted fix,
            // until it has loaded the project. The 120-second timeout bounds the loop.
            while (found == null) {
                found = fixes(LiveFixesRequest(file, null, 1, line, character, line, character)).fixes.firstOrNull(wanted)
                if (found == null) delay(300)
            }
            found
        }

    @Test
    fun `check gives the file's problems for its revision`() = runBlocking {
        val live = live("tsconfig.json" to "{\"compilerOptions\":{\"strict\":true}}", "src/a.ts" to "")
        val said = live.problems("src/a.ts", "let a = 1;\nconst x: number = \"s\";\n", 7)
        val problem = said.problems.single { it.severity == "error" }
        assertEquals("TypeScript", said.server)
        assertEquals(listOf(2, 7, "error", "2322", "typescript"), listOf(problem.line, problem.column, problem.severity, problem.code, problem.tool))
        assertTrue("not assignable" in problem.message)
        // An edit moves the error down a line: the first answer for the new revision is the server's new one.
        assertEquals(3, live.problems("src/a.ts", "\nlet a = 1;\nconst x: number = \"s\";\n", 8).problems.single { it.severity == "error" }.line)

        val pythonProblems = live.problems("tool.py", "import os\nx: int = \"s\"\n", 1).problems
        val python = pythonProblems.single { it.severity == "error" }
        assertEquals(listOf(2, 10, "error"), listOf(python.line, python.column, python.severity))
        assertEquals(listOf("unnecessary"), pythonProblems.single { it.line == 1 }.tags)
        assertEquals("none", live.check(LiveCheckRequest("notes.txt", "x", 1)).status)
        // A file with no language and a path that climbs out of the folder both get status none.
        assertEquals("none", live.check(LiveCheckRequest("../outside.ts", "x", 1)).status)
    }

    @Test
    fun `a language with no server here is unavailable, and says whether it can be installed`() = runBlocking {
        // live() with no files: the finder looks only in the empty temp home and the machine's
        // folders, and the test expects no Rust server there and no way to install one.
        val rust = live().check(LiveCheckRequest("src/main.rs", "fn main() {}", 1))
        assertEquals(listOf("unavailable", "Rust", false), listOf(rust.status, rust.language, rust.installable))
        assertTrue("rust-analyzer" in rust.unavailable!!)
    }

    @Test
    fun `fixes come preferred and quick fixes first, and a place outside the file is a 400`() = runBlocking {
        val live = live("a.cpp" to "int main() {\n  int x = 1\n  return x;\n}\n")
        // Tweaks can come before the diagnostics that bring the quick fix.
        live.fixAt("a.cpp", 2, 2) { it.title == "insert ';'" }
        // Once the fix has appeared, a fresh request must list the preferred quick fix first.
        val fixes = live.fixes(LiveFixesRequest("a.cpp", null, 1, 2, 2, 2, 2)).fixes
        assertEquals(listOf("insert ';'", "quickfix", true), fixes.first().let { listOf(it.title, it.kind, it.preferred) })
        val outside = assertFailsWith<CompilerException> { live.fixes(LiveFixesRequest("a.cpp", null, 1, 40, 0, 40, 1)) }
        assertEquals(400, outside.status)
    }

    @Test
    fun `fix returns edits to the file in view, saves other files, and refuses stale ids`() = runBlocking {
        val live = live(
            "tsconfig.json" to "{\"compilerOptions\":{\"strict\":true}}",
            "b.ts" to "export class B {\r\n}\r\n",
            "a.ts" to "import { B } from \"./b\";\nnew B().greet();\nconsol.log(1);\n",
        )
        val spelling = live.fixAt("a.ts", 2, 2) { "console" in it.title }
        val inView = live.fix(LiveFixRequest(spelling.id))
        assertEquals("console", inView.editedFile.single().single().text)
        assertEquals(emptyList(), inView.otherFiles)
        // The id was used by the first call, so a second call with it gives 409.
        assertEquals(409, assertFailsWith<CompilerException> { live.fix(LiveFixRequest(spelling.id)) }.status)

        val declare = live.fixAt("a.ts", 1, 9) { "greet" in it.title && "method" in it.title.lowercase() }
        val saved = live.fix(LiveFixRequest(declare.id))
        assertEquals(listOf("b.ts"), saved.otherFiles)
        val b = dir.resolve("b.ts").readText()
        // b.ts used CRLF endings, so the written file must keep them: after every \r\n is removed,
        // no bare \n may remain.
        assertTrue("greet(" in b && "\r\n" in b && b.replace("\r\n", "").none { it == '\n' }, b)
    }

    @Test
    fun `fix refuses to write over unsaved changes in another file`() = runBlocking {
        val live = live(
            "tsconfig.json" to "{\"compilerOptions\":{\"strict\":true}}",
            "b.ts" to "export class B {\n}\n",
            "a.ts" to "import { B } from \"./b\";\nnew B().greet();\n",
        )
        // b.ts is open in the editor with text not yet saved.
        live.check(LiveCheckRequest("b.ts", "export class B {\n  x = 1;\n}\n", 1))
        val declare = live.fixAt("a.ts", 1, 9) { "greet" in it.title && "method" in it.title.lowercase() }
        // b.ts holds unsaved text from the check above, so writing the disk copy would lose it.
        // The fix is refused with 409, and the file on disk stays unchanged.
        assertEquals(409, assertFailsWith<CompilerException> { live.fix(LiveFixRequest(declare.id)) }.status)
        assertEquals("export class B {\n}\n", dir.resolve("b.ts").readText())
    }

    @Test
    fun `forget drops the fixes kept for the file`() = runBlocking {
        val live = live("a.cpp" to "int main() {\n  int x = 1\n  return x;\n}\n")
        val fix = live.fixAt("a.cpp", 2, 2)
        // Drops the fixes kept for a.cpp, so the id found just before is stale and fix gives 409.
        live.forget("a.cpp")
        assertEquals(409, assertFailsWith<CompilerException> { live.fix(LiveFixRequest(fix.id)) }.status)
    }
}
