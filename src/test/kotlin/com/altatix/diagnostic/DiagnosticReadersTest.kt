/*
 * Runs real compilers and build tools in a temp folder and checks the Diagnostic values each
 * reader extracts from their output. The check helper starts the command through a Runner, follows
 * its event pages and feeds each stream's text into its own LineFeed wrapping a fresh reader, then
 * calls end on every feed so a last line without a newline is still read. Expected diagnostics are
 * compared whole, including path form, line and column, severity, multi-line message and code, so
 * any change in how a reader joins follow-up lines or places a column shows up. The kotlinc and
 * combined-reader tests feed text directly without running a tool.
 */
package com.altatix.diagnostic

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.diagnostic.Diagnostic.Severity.ERROR
import com.altatix.diagnostic.Diagnostic.Severity.INFO
import com.altatix.diagnostic.Diagnostic.Severity.WARNING
import com.altatix.diagnostic.reader.GccReader
import com.altatix.diagnostic.reader.GoReader
import com.altatix.diagnostic.reader.JavacReader
import com.altatix.diagnostic.reader.KotlincReader
import com.altatix.diagnostic.reader.PyrightReader
import com.altatix.diagnostic.reader.RustcReader
import com.altatix.diagnostic.reader.TscReader
import com.altatix.runner.Runner
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/** Each reader on what its real tool prints, read the way a build reads it: one LineFeed per stream of a Runner run. */
class DiagnosticReadersTest {
    @TempDir
    lateinit var root: Path

    /**
     * trimIndent removes the raw-string indent, so line numbers in the expected diagnostics count
     * from the first non-blank line; a newline is appended.
     */
    private fun write(path: String, text: String) = root.resolve(path).also { it.parent.createDirectories() }.writeText(text.trimIndent() + "\n")

    /** The diagnostics of running [words] in the temp folder, and the whole text of each stream. */
    private fun check(reader: () -> DiagnosticReader, vararg words: String): Pair<List<Diagnostic>, Map<String, String>> = runBlocking {
        val runner = Runner()
        // words[0] is the executable and the rest its arguments; the run is unsaved and starts in
        // the folder root.
        val run = runner.startUnsaved(root, "build:test", RunConfigurationRequest("check", RunLaunch(executable = words[0], args = words.drop(1)), "."))
        // One LineFeed per stream, created on its first text, so stdout and stderr lines are never
        // spliced together; reader() makes a fresh reader for each.
        val feeds = HashMap<String, LineFeed>()
        val texts = HashMap<String, StringBuilder>()
        val found = ArrayList<Diagnostic>()
        withTimeout(180_000) {
            // collect returns when the run's event flow ends, bounded by the three-minute timeout.
            runner.follow(run.id).collect { page ->
                page.events.forEach {
                    texts.getOrPut(it.stream) { StringBuilder() }.append(it.text)
                    found += feeds.getOrPut(it.stream) { LineFeed(reader()) }.text(it.text)
                }
            }
        }
        // end flushes text after the last newline; a feed only exists for a stream that produced
        // some text.
        feeds.values.forEach { found += it.end() }
        found to texts.mapValues { it.value.toString() }
    }

    private fun diagnostics(reader: () -> DiagnosticReader, vararg words: String) = check(reader, *words).first

    @Test
    fun `gcc through make, in colour, and CMake's own errors`() {
        // -fdiagnostics-color=always makes gcc emit colour escape codes even though its output is
        // not a terminal, so the reader sees them.
        write("Makefile", "all:\n\tgcc -Wall -fdiagnostics-color=always -c src/a.c -o a.o")
        write(
            "src/a.c",
            """
            int main(void) {
                int unused;
                return undefined_var;
            }
            """,
        )
        val file = "src/a.c"
        assertEquals(
            listOf(
                Diagnostic(file, 3, 12, ERROR, "‘undefined_var’ undeclared (first use in this function)"),
                Diagnostic(file, 3, 12, INFO, "each undeclared identifier is reported only once for each function it appears in"),
                Diagnostic(file, 2, 9, WARNING, "unused variable ‘unused’", "-Wunused-variable"),
            ),
            diagnostics(::GccReader, "make"),
        )

        write("CMakeLists.txt", "cmake_minimum_required(VERSION 3.10)\nproject(x C)\nadd_executable(x missing.c)")
        val cmake = diagnostics(::GccReader, "cmake", "-S", ".", "-B", "build")
        // CMake reports two errors at the add_executable line; only their place and severity are
        // compared for both.
        assertEquals(listOf("CMakeLists.txt:3", "CMakeLists.txt:3"), cmake.map { "${it.path}:${it.line}" })
        assertTrue(cmake.all { it.severity == ERROR })
        // The message joins CMake's indented lines with newlines, starting with the command name;
        // only its start is compared.
        assertTrue(cmake[0].message.startsWith("add_executable\nCannot find source file:\nmissing.c\nTried extensions"), cmake[0].message)
    }

    @Test
    fun `go build with its have and want lines, then go vet`() {
        write("go.mod", "module example.com/x\n\ngo 1.19")
        write("main.go", "package main\n\nfunc f(a int) int { return a }\n\nfunc main() {\n\tf()\n}")
        // go build's have and want lines join one ERROR message, and the path keeps go's ./
        // prefix.
        assertEquals(
            listOf(Diagnostic("./main.go", 6, 2, ERROR, "not enough arguments in call to f\nhave ()\nwant (int)")),
            diagnostics(::GoReader, "go", "build", "./..."),
        )
        write("main.go", "package main\n\nimport \"fmt\"\n\nfunc main() {\n\tfmt.Printf(\"%d\\n\", \"x\")\n}")
        // go vet's printf check is also read as an ERROR at the call's line and column.
        assertEquals(
            listOf(Diagnostic("./main.go", 6, 2, ERROR, "fmt.Printf format %d has arg \"x\" of wrong type string")),
            diagnostics(::GoReader, "go", "vet", "./..."),
        )
    }

    @Test
    fun `cargo's short messages, with its summaries skipped and a manifest error placed`() {
        write("Cargo.toml", "[package]\nname = \"x\"\nversion = \"0.1.0\"\nedition = \"2021\"")
        write("src/main.rs", "fn main() {\n    let unused = 1;\n}")
        // The first run only warns; cargo's generated 1 warning summary must be in stderr without
        // becoming a diagnostic of its own.
        val (warned, said) = check(::RustcReader, "cargo", "check", "--message-format=short")
        assertTrue("generated 1 warning" in said.getValue("stderr"))
        // The warning has no code, and only the start of its message is checked below.
        assertEquals(listOf(Triple(WARNING, 2 to 9, null)), warned.map { Triple(it.severity, it.line to it.column, it.code) })
        assertTrue(warned.single().message.startsWith("unused variable: `unused`"))

        write("src/main.rs", "fn main() {\n    println!(\"{}\", missing);\n}")
        val (found, texts) = check(::RustcReader, "cargo", "check", "--message-format=short")
        assertTrue("could not compile" in texts.getValue("stderr"))
        // The code E0425 is split out, and the label text follows the message after a colon.
        assertEquals(
            listOf(Diagnostic("src/main.rs", 2, 20, ERROR, "cannot find value `missing` in this scope: not found in this scope", "E0425")),
            found,
        )

        write("Cargo.toml", "[package]\nname = \"x\"\nversion = ")
        val manifest = diagnostics(::RustcReader, "cargo", "check", "--message-format=short").single()
        assertEquals(Triple("Cargo.toml", 3, 11), Triple(manifest.path, manifest.line, manifest.column))
        assertEquals(ERROR, manifest.severity)
    }

    @Test
    fun `tsc's chained messages and an error of the whole program`() {
        write("b.ts", "type F = (a: number) => string;\nconst g: F = (a: string) => a;")
        write("tsconfig.json", """{"compilerOptions": {"strict": true}, "files": ["b.ts"]}""")
        // tsc's follow-up lines keep their growing indentation inside one message, with TS2322 as
        // code.
        assertEquals(
            listOf(
                Diagnostic(
                    "b.ts", 2, 7, ERROR,
                    "Type '(a: string) => string' is not assignable to type 'F'.\n  Types of parameters 'a' and 'a' are incompatible.\n" +
                        "    Type 'number' is not assignable to type 'string'.",
                    "TS2322",
                ),
            ),
            diagnostics(::TscReader, "tsc", "--noEmit", "-p", "tsconfig.json", "--pretty", "false"),
        )
        // missing.ts in files gives an error tied to no file: path is null and code TS6053.
        write("tsconfig.json", """{"files": ["b.ts", "missing.ts"]}""")
        val global = diagnostics(::TscReader, "tsc", "--noEmit", "-p", "tsconfig.json", "--pretty", "false").single()
        assertEquals(listOf(null, "TS6053"), listOf(global.path, global.code))
        assertTrue(global.message.endsWith("Part of 'files' list in tsconfig.json"), global.message)
    }

    @Test
    fun `javac's caret column, lint key and detail lines, also when its output comes a few characters at a time`() {
        write(
            "src/A.java",
            """
            import java.util.*;
            public class A {
                @Deprecated static void old() {}
                void f() {
                    List<String> list = new ArrayList<>();
                    int y = missing;
                    String s = 5;
                }
            }
            class B { void g() { A.old(); } }
            """,
        )
        // Classes go to out, away from src; -Xlint:all is what brings in the deprecation warning.
        val (found, texts) = check(::JavacReader, "javac", "-Xlint:all", "-d", root.resolve("out").toString(), "src/A.java")
        assertEquals(
            listOf(
                Diagnostic("src/A.java", 6, 17, ERROR, "cannot find symbol\nsymbol:   variable missing\nlocation: class A"),
                Diagnostic("src/A.java", 7, 20, ERROR, "incompatible types: int cannot be converted to String"),
                Diagnostic("src/A.java", 10, 23, WARNING, "old() in A has been deprecated", "deprecation"),
            ),
            found,
        )
        val text = texts.getValue("stderr")
        val feed = LineFeed(JavacReader())
        // Replays the captured stderr with CRLF line ends in five-character pieces, so lines
        // arrive split mid-word and with carriage returns; the feed must still give the same list.
        val pieces = text.replace("\n", "\r\n").chunked(5).flatMap(feed::text) + feed.end()
        assertEquals(found, pieces)
    }

    @Test
    fun `pyright's messages over several lines with their rule, its warnings and information`() {
        write("pyrightconfig.json", """{"reportUnusedImport": "warning"}""")
        write("a.py", "import os\nx: int = \"s\"\nreveal_type(x)")
        // pyright prints absolute paths here, so the expected path is the real path of a.py.
        val file = root.resolve("a.py").toRealPath().toString()
        assertEquals(
            listOf(
                Diagnostic(file, 1, 8, WARNING, "Import \"os\" is not accessed", "reportUnusedImport"),
                Diagnostic(
                    file, 2, 10, ERROR,
                    "Type \"Literal['s']\" is not assignable to declared type \"int\"\n\"Literal['s']\" is not assignable to \"int\"",
                    "reportAssignmentType",
                ),
                Diagnostic(file, 3, 13, INFO, "Type of \"x\" is \"int\""),
            ),
            diagnostics(::PyrightReader, "pyright").sortedBy { it.line },
        )
    }

    @Test
    fun `kotlinc's Kotlin 2, build script and Kotlin 1 forms`() {
        // No tool is run; each line is passed to reader.line on its own.
        val reader = KotlincReader()
        // A file URI with an escaped space, a Windows drive URI, a build script with
        // colon-separated place, the Kotlin 1 (line, column) form, then two lines with no place,
        // which must yield nothing.
        val lines = listOf(
            "e: file:///home/me/My%20App/src/main/kotlin/A.kt:12:5 Unresolved reference 'foo'.",
            "w: file:///C:/work/B.kt:3:9 Variable 'x' is never used",
            "e: /home/me/app/build.gradle.kts:7:1: Unresolved reference: implementation",
            "e: /home/me/app/src/Old.kt: (4, 2): Type mismatch",
            "e: Compilation error. See log for more details",
            "> Task :app:compileKotlin FAILED",
        )
        assertEquals(
            listOf(
                Diagnostic("/home/me/My App/src/main/kotlin/A.kt", 12, 5, ERROR, "Unresolved reference 'foo'."),
                Diagnostic("C:/work/B.kt", 3, 9, WARNING, "Variable 'x' is never used"),
                Diagnostic("/home/me/app/build.gradle.kts", 7, 1, ERROR, "Unresolved reference: implementation"),
                Diagnostic("/home/me/app/src/Old.kt", 4, 2, ERROR, "Type mismatch"),
            ),
            lines.flatMap(reader::line),
        )
    }

    @Test
    fun `all readers see every line, and a feed flushes the unfinished last line`() {
        // Both readers are combined, so each line is read by each of them.
        val reader = DiagnosticReaders.all(readers = arrayOf(GoReader(), TscReader()))
        val feed = LineFeed(reader)
        // text returns nothing here, not even for the complete go line; both diagnostics come out
        // of end.
        assertEquals(emptyList(), feed.text("a.go:1:2: bad\na.ts(3,4): error TS1005: ';' expected."))
        val end = feed.end()
        assertEquals(listOf("a.go" to ERROR, "a.ts" to ERROR), end.map { it.path to it.severity })
    }
}
