/*
 * Runs real Cargo, Go, TypeScript, Python and Gradle builds through DefaultCompiler, then reads
 * what metrics, measure and task report. Each build is started with build and awaited with reach
 * until the unit is done; only then are its metrics read, since they come from kept builds. A run
 * started outside the compiler is also expected to be metered once the runner's instrument is set
 * to the compiler's runs.
 */
package com.altatix.compiler.metrics

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.compiler.CompilerException
import com.altatix.compiler.DefaultCompiler
import com.altatix.compiler.Project
import com.altatix.compiler.reach
import com.altatix.runner.Runner
import java.nio.file.Files
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The metrics jobs of a compiler, after real builds. */
class BuildMetricsTest {
    /**
     * A minimal Cargo package named demo; its build step is named demo v0.1.0, from its name and
     * version.
     */
    private val cargo = arrayOf(
        "Cargo.toml" to "[package]\nname = \"demo\"\nversion = \"0.1.0\"\nedition = \"2021\"\n",
        "src/main.rs" to "fn main() {}\n",
    )

    /**
     * Each compiler keeps its meters in a fresh temp folder, so builds from other tests are not
     * counted.
     */
    private fun compiler(runner: Runner = Runner()) =
        DefaultCompiler(runner, meterRoot = Files.createTempDirectory("compiler-meters"))

    @Test
    fun `metrics, measure and task read a unit's kept builds`() = runBlocking {
        val project = Project(*cargo)
        compiler().use { compiler ->
            repeat(2) {
                compiler.build(project.root, project.files, listOf("cargo:."))
                assertEquals("passed", compiler.reach(project.root, "cargo:.").state)
            }
            val metrics = compiler.metrics(project.root, "cargo:.")
            assertEquals(2, metrics.builds.size)
            // builds is newest first, so index 0 is the second build, the same one as latest.
            assertTrue(metrics.builds[0].startedAt >= metrics.builds[1].startedAt)
            val latest = assertNotNull(metrics.latest)
            assertEquals(metrics.builds[0].id, latest.id)
            assertEquals("up-to-date", latest.steps.single { it.name == "demo v0.1.0" }.outcome)
            // measure reads one kept build by id; in the first build the demo step was built, and
            // its time is expected to be known.
            val first = compiler.measure(project.root, "cargo:.", metrics.builds[1].id)
            val built = first.steps.single { it.name == "demo v0.1.0" }
            assertEquals("built", built.outcome)
            assertNotNull(built.durationMs, "timed from cargo's --timings report")
            assertTrue(first.measured)

            val task = compiler.task(project.root, "cargo:.", "demo v0.1.0", "Cargo.toml")
            assertEquals(listOf("up-to-date", "built"), task.runs.map { it.outcome })
            assertEquals("Cargo.toml", task.source?.file)
            assertEquals(2, task.source?.line)

            // An unknown unit and an unknown build id both give 404.
            assertEquals(404, assertFailsWith<CompilerException> { compiler.metrics(project.root, "go:nowhere") }.status)
            assertEquals(404, assertFailsWith<CompilerException> { compiler.measure(project.root, "cargo:.", "gone") }.status)
        }
    }

    @Test
    fun `each tool's meter reads the steps and phases of a real build`() = runBlocking {
        val project = Project(
            "go/go.mod" to "module example.com/demo\n\ngo 1.19\n",
            // A text of its own, so Go's cache cannot hold it already.
            "go/main.go" to "package main\n\nfunc main() { println(\"${UUID.randomUUID()}\") }\n",
            "ts/tsconfig.json" to """{"compilerOptions":{"strict":true,"noEmit":true},"include":["*.ts"]}""",
            "ts/a.ts" to "export const x: number = 1;\n",
            "py/pyproject.toml" to "[project]\nname = \"demo\"\n",
            "py/app.py" to "x: int = \"a\"\n",
            "java/settings.gradle" to "rootProject.name = 'demo'\n",
            "java/build.gradle" to "plugins {\n    id 'java'\n}\n",
            // The wrapper names Gradle 8, so the build is metered; with no gradlew it runs on the gradle installed.
            "java/gradle/wrapper/gradle-wrapper.properties" to
                "distributionUrl=https\\://services.gradle.org/distributions/gradle-8.5-bin.zip\n",
            "java/src/main/java/demo/App.java" to "package demo;\npublic class App {}\n",
        )
        compiler().use { compiler ->
            compiler.build(project.root, project.files, emptyList())
            // With an empty unit list, all four units are expected to be built; each is awaited
            // for up to 300 seconds.
            for (unit in listOf("go:go", "typescript:ts", "python:py", "gradle:java")) compiler.reach(project.root, unit, seconds = 300)
            suspend fun latest(unit: String) = assertNotNull(compiler.metrics(project.root, unit).latest, unit)

            val go = latest("go:go").steps.single { it.name == "example.com/demo" && it.kind == "package" }
            assertEquals("built", go.outcome)
            assertEquals("example.com/demo", go.module)
            assertNotNull(go.durationMs)

            val ts = latest("typescript:ts")
            // The TypeScript step is named by its tsconfig path relative to the root.
            assertEquals("ts/tsconfig.json", ts.steps.single().name)
            assertTrue(ts.phases.any { it.name == "Check" }, "${ts.phases}")

            val python = latest("python:py")
            // app.py assigns a string to an int, so the Python step fails, yet it is still metered
            // with a Check phase.
            assertEquals(listOf("py" to "failed"), python.steps.map { it.name to it.outcome })
            assertTrue(python.phases.any { it.name == "Check" }, "${python.phases}")

            val gradle = latest("gradle:java")
            assertEquals("built", gradle.steps.single { it.name == ":compileJava" }.outcome)
            assertEquals(listOf("Startup", "Configuration", "Execution"), gradle.phases.map { it.name })
            val origin = compiler.task(project.root, "gradle:java", ":compileJava", "java/build.gradle").source
            assertEquals("java/build.gradle", origin?.file)
            // The test expects the reason to mention java, the plugin that build.gradle applies.
            assertTrue(origin?.why.orEmpty().contains("java"), origin?.why)
            val module = compiler.task(project.root, "go:go", "example.com/demo", "go/go.mod")
            assertEquals(1, module.source?.line)
            assertEquals("built", module.runs.single().outcome)
        }
    }

    @Test
    fun `a run the caller starts is metered and kept under its unit`() = runBlocking {
        val project = Project(*cargo)
        val runner = Runner()
        compiler(runner).use { compiler ->
            runner.instrument = compiler.runs
            // The compiler's own build is measured once, as a build.
            compiler.build(project.root, project.files, listOf("cargo:."))
            compiler.reach(project.root, "cargo:.")
            // startUnsaved runs cargo build under the id run:cargo, apart from the compiler's own
            // build.
            val run = runner.startUnsaved(
                project.root,
                "run:cargo",
                RunConfigurationRequest("Build it", RunLaunch(executable = "cargo", args = listOf("build")), cwd = "."),
            )
            val ended = withTimeout(120_000) { runner.runs.first { runs -> runs.any { it.id == run.id && it.ended } } }
            assertEquals("exited", ended.single { it.id == run.id }.state)

            val builds = compiler.metrics(project.root, "cargo:.").builds
            // Newest first: the caller's run, then the compiler's earlier build, both kept under
            // cargo:.
            assertEquals(listOf("run", "build"), builds.map { it.kind })
            val kept = compiler.measure(project.root, "cargo:.", run.id)
            assertEquals("cargo build", kept.name)
            // The caller passed only build, so --timings in the kept command shows the run was
            // changed so it could be timed.
            assertTrue("--timings" in kept.command, "${kept.command}")
            assertEquals("built", kept.steps.single { it.name == "demo v0.1.0" }.outcome)
        }
    }
}
