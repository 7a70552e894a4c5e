package com.altatix.compiler

import com.altatix.compiler.tool.MakeBuildTool
import com.altatix.runner.Runner
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class DefaultCompilerTest {

    /** One project per tool: its files, the file holding a deliberate error, where it is, and the mend. */
    private class Case(
        val unit: String,
        val files: List<Pair<String, String>>,
        val path: String,
        val line: Int,
        val column: Int,
        val bad: String,
        val good: String,
    )

    private val c = "int main() { return y; }\n" to "int main() { return 0; }\n"
    private val cases = listOf(
        Case("go:go", listOf("go/go.mod" to "module example.com/demo\n\ngo 1.19\n"), "go/main.go", 4, 2,
            "package main\n\nfunc main() {\n\tx := 1\n}\n", "package main\n\nfunc main() {\n}\n"),
        Case("cargo:rust", listOf("rust/Cargo.toml" to "[package]\nname = \"demo\"\nversion = \"0.1.0\"\nedition = \"2021\"\n"),
            "rust/src/main.rs", 2, 18, "fn main() {\n    let x: i32 = \"a\";\n}\n", "fn main() {}\n"),
        Case("typescript:ts", listOf("ts/tsconfig.json" to """{"compilerOptions":{"strict":true},"include":["*.ts"]}"""),
            "ts/a.ts", 1, 7, "const x: number = \"a\";\n", "export const x: number = 1;\n"),
        Case("python:py", listOf("py/pyproject.toml" to "[project]\nname = \"demo\"\n"), "py/app.py", 1, 10,
            "x: int = \"a\"\n", "x: int = 1\n"),
        Case("make:make", listOf("make/Makefile" to "all:\n\tgcc -c main.c -o main.o\n"), "make/main.c", 1, 21, c.first, c.second),
        Case("cmake:cmake", listOf("cmake/CMakeLists.txt" to "cmake_minimum_required(VERSION 3.10)\nproject(demo C)\nadd_executable(demo main.c)\n"),
            "cmake/main.c", 1, 21, c.first, c.second),
        Case("gradle:java", listOf("java/settings.gradle" to "rootProject.name = 'demo'\n", "java/build.gradle" to "apply plugin: 'java'\n"),
            "java/src/main/java/demo/App.java", 3, 13,
            "package demo;\npublic class App {\n    int x = \"a\";\n}\n", "package demo;\npublic class App {\n    int x = 1;\n}\n"),
    )

    private fun failing(vararg more: Pair<String, String>) =
        Project("Makefile" to "all:\n\tgcc -c main.c -o main.o\n", "main.c" to c.first, *more)

    @Test
    fun `units lists every kind of project in a folder, with the setup of one whose packages are missing`() = runBlocking {
        val project = Project(
            *cases.flatMap { it.files + (it.path to it.good) }.toTypedArray(),
            "ts/package.json" to """{"name":"web","devDependencies":{"typescript":"^5"}}""",
        )
        compiler().use { compiler ->
            val units = compiler.units(project.root, project.files).units
            assertEquals(cases.map { it.unit }.toSet(), units.map { it.id }.toSet())
            assertTrue(units.all { it.state == "not_built" })
            assertEquals("npm install", units.single { it.id == "typescript:ts" }.setup?.command)
            assertTrue(units.filter { it.id != "typescript:ts" }.all { it.setup == null })
        }
    }

    @Test
    fun `build places each tool's errors, and passes once they are mended`() = runBlocking {
        val project = Project(*cases.flatMap { it.files + (it.path to it.bad) }.toTypedArray())
        compiler().use { compiler ->
            val started = compiler.build(project.root, project.files, emptyList())
            assertTrue(started.units.all { it.state == "waiting" })
            val problems = cases.associate { case ->
                val unit = compiler.reach(project.root, case.unit, seconds = 300)
                assertEquals("failed", unit.state, "${case.unit}: ${unit.error}")
                case.unit to compiler.found.value.single { it.unit == case.unit }.problems
            }
            for (case in cases) assertTrue(
                problems.getValue(case.unit).any {
                    it.path == case.path && it.line == case.line && it.column == case.column && it.severity == "error" && it.message.isNotBlank()
                },
                "${case.unit}: ${problems[case.unit]}",
            )

            cases.forEach { project.write(it.path, it.good) }
            compiler.build(project.root, project.files, emptyList(), thorough = true)
            for (case in cases) {
                val unit = compiler.reach(project.root, case.unit, seconds = 300)
                assertEquals("passed", unit.state, "${case.unit}: ${unit.error} ${compiler.found.value}")
                assertEquals(0, unit.errors)
            }
            assertTrue(compiler.found.value.all { it.problems.isEmpty() && !it.running })
            assertTrue("--rerun-tasks" in compiler.unit(project.root, "gradle:java")!!.command)
        }
    }

    @Test
    fun `a unit with a setup installs its packages first, then builds`() = runBlocking {
        val global = ProcessBuilder("npm", "root", "-g").start().inputStream.reader().readText().trim()
        val project = Project(
            "package.json" to """{"name":"web","devDependencies":{"typescript":"file:$global/typescript"}}""",
            "tsconfig.json" to """{"compilerOptions":{"strict":true},"include":["*.ts"]}""",
            "a.ts" to "export const x: number = 1;\n",
        )
        compiler().use { compiler ->
            assertEquals("npm install", compiler.units(project.root, project.files).units.single().setup?.command)
            val states = ArrayList<String>()
            val watch = launch(Dispatchers.Default) {
                compiler.statuses.collect { list ->
                    val state = list.firstOrNull()?.units?.firstOrNull()?.state
                    if (state != null && state != states.lastOrNull()) synchronized(states) { states += state }
                }
            }
            compiler.build(project.root, project.files, emptyList())
            val unit = compiler.reach(project.root, "typescript:.")
            watch.cancel()
            assertEquals("passed", unit.state, unit.error)
            assertNull(unit.setup)
            assertTrue(synchronized(states) { states.containsAll(listOf("installing", "building")) }, "$states")
            assertTrue(Files.isExecutable(project.root.resolve("node_modules/.bin/tsc")))
            assertTrue(compiler.runner.runs.first().any { it.command.contains("install") && it.state == "exited" })
        }
    }

    @Test
    fun `found shows problems while the build still runs`() = runBlocking {
        val project = Project(
            "Makefile" to "all:\n\t@echo 'main.c:1:5: error: early' >&2\n\t@sleep 5\n\t@exit 1\n",
            "main.c" to "int main;\n",
        )
        compiler().use { compiler ->
            compiler.build(project.root, project.files, emptyList())
            val live = withTimeout(60_000) {
                compiler.found.first { list -> list.any { it.running && it.problems.isNotEmpty() } }
            }.single()
            assertEquals(listOf("main.c" to 1), live.problems.map { it.path to it.line })
            assertEquals("building", compiler.unit(project.root, "make:.")!!.state)
            assertEquals("failed", compiler.reach(project.root, "make:.").state)
            assertFalse(compiler.found.value.single().running)
        }
    }

    @Test
    fun `stop marks a long build stopped and ends its process`() = runBlocking {
        val project = Project("Makefile" to "all:\n\t@echo $$$$ > pid; sleep 60\n")
        compiler().use { compiler ->
            compiler.build(project.root, project.files, emptyList())
            val runId = compiler.reach(project.root, "make:.", setOf("building")).runId!!
            val pidFile = project.root.resolve("pid")
            val pid = withTimeout(30_000) {
                while (!Files.exists(pidFile) || Files.readString(pidFile).isBlank()) delay(50)
                Files.readString(pidFile).trim().toLong()
            }
            assertEquals("stopped", compiler.stop(project.root, "make:.").units.single().state)
            withTimeout(30_000) {
                // An orphan this machine's first process leaves unreaped is a zombie: it has ended too.
                while (runCatching { Files.readString(Path.of("/proc/$pid/stat")).substringAfterLast(") ")[0] != 'Z' }.getOrDefault(false)) delay(100)
                compiler.runner.runs.first { runs -> runs.any { it.id == runId && it.state == "stopped" } }
            }
            assertEquals("stopped", compiler.unit(project.root, "make:.")!!.state)
        }
    }

    @Test
    fun `clear forgets finished builds and their problems, and leaves active ones`() = runBlocking<Unit> {
        val project = failing("slow/Makefile" to "all:\n\tsleep 60\n")
        compiler().use { compiler ->
            compiler.build(project.root, project.files, listOf("make:."))
            assertEquals("failed", compiler.reach(project.root, "make:.").state)
            compiler.build(project.root, project.files, listOf("make:slow"))
            compiler.reach(project.root, "make:slow", setOf("building"))
            val units = compiler.clear(project.root, emptyList()).units.associateBy { it.id }
            assertEquals("not_built", units.getValue("make:.").state)
            assertEquals(0, units.getValue("make:.").errors)
            assertEquals("building", units.getValue("make:slow").state)
            assertTrue(compiler.found.value.none { it.unit == "make:." })
            assertTrue(compiler.problems(project.root).problems.isEmpty())
            compiler.stop(project.root, "make:slow")
        }
    }

    @Test
    fun `problems returns the kept problems and lists files edited since the build as stale`() = runBlocking {
        val project = failing()
        compiler().use { compiler ->
            compiler.build(project.root, project.files, emptyList())
            assertEquals("failed", compiler.reach(project.root, "make:.").state)
            val kept = compiler.problems(project.root)
            assertEquals(listOf(Triple("main.c", 1, 21)), kept.problems.filter { it.severity == "error" }.map { Triple(it.path, it.line, it.column) })
            assertEquals(emptyList(), kept.stale)
            project.write("main.c", c.second)
            val edited = compiler.problems(project.root)
            assertEquals(listOf("main.c"), edited.stale)
            assertTrue(edited.problems.all { it.stale })
        }
    }

    @Test
    fun `a new build of a unit stops the run of the one it replaces`() = runBlocking<Unit> {
        val project = Project("Makefile" to "all:\n\tsleep 60\n")
        compiler().use { compiler ->
            compiler.build(project.root, project.files, emptyList())
            val first = compiler.reach(project.root, "make:.", setOf("building")).runId!!
            compiler.build(project.root, project.files, emptyList())
            val second = withTimeout(30_000) {
                compiler.statuses.first { it.single().units.single().let { u -> u.state == "building" && u.runId != first } }
            }.single().units.single().runId!!
            withTimeout(15_000) { compiler.runner.runs.first { runs -> runs.any { it.id == first && it.state == "stopped" } } }
            assertEquals(listOf(second), compiler.runner.runs.value.filter { it.state == "running" }.map { it.id })
            compiler.stop(project.root, "make:.")
        }
    }

    @Test
    fun `a build whose program cannot start fails with the reason and the tool's install hint`() = runBlocking {
        val project = failing()
        val missing = object : ToolFinder {
            override fun find(names: List<String>, near: List<Path>) = project.root.resolve("no-such-make")
        }
        DefaultCompiler(Runner(), finder = missing).use { compiler ->
            compiler.build(project.root, project.files, emptyList())
            val unit = compiler.reach(project.root, "make:.")
            assertEquals("failed", unit.state)
            assertTrue(!unit.error.isNullOrBlank())
            assertEquals(MakeBuildTool().install, unit.hint)
        }
    }

    @Test
    fun `an unknown unit, a folder without projects and a missing folder are refused`() = runBlocking {
        val project = failing()
        val empty = Project("notes.txt" to "nothing to build\n")
        compiler().use { compiler ->
            assertEquals(404, assertFailsWith<CompilerException> { compiler.build(project.root, project.files, listOf("go:.")) }.status)
            assertEquals(404, assertFailsWith<CompilerException> { compiler.build(empty.root, empty.files, emptyList()) }.status)
            assertEquals(400, assertFailsWith<CompilerException> { compiler.units(project.root.resolve("gone"), emptyList()) }.status)
        }
    }
}
