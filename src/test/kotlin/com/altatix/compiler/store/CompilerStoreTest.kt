/*
 * Checks the SQLite stores kept under a compiler data folder. One test restarts DefaultCompiler on
 * the same folder and expects unit records, problems and measures to come back. The other tests
 * drive the measure, sync, server-sync and choice stores directly. Several stores can share one
 * CompilerDatabase: closing a store leaves the database open for the others, and closing the
 * database makes its stores throw until one is reopened from the folder.
 */
package com.altatix.compiler.store

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.BuildMeasureResponse
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.BuildStepResponse
import com.altatix.client.response.DependencyNodeResponse
import com.altatix.compiler.DefaultCompiler
import com.altatix.compiler.Project
import com.altatix.compiler.reach
import com.altatix.compiler.structure.dependency.DependencyComponent
import com.altatix.compiler.structure.dependency.DependencyEdge
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.languagehost.ServerSyncTiming
import com.altatix.runner.Runner
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class CompilerStoreTest {
    /**
     * A new temporary folder made with the test instance, from which every store opens.
     */
    private val data: Path = Files.createTempDirectory("compiler-data")

    @Test
    fun `a compiler made by create finds its records and measures again after a restart`() = runBlocking {
        // main.c uses an undeclared y, so make in the root fails. slow's target sleeps long enough
        // to still be building at the restart.
        val project = Project(
            "Makefile" to "all:\n\tgcc -c main.c -o main.o\n",
            "main.c" to "int main() { return y; }\n",
            "slow/Makefile" to "all:\n\tsleep 30\n",
        )
        val runner = Runner()
        // use closes the first compiler before the second is created on the same folder.
        val before = DefaultCompiler.create(runner, data).use { compiler ->
            compiler.build(project.root, project.files, emptyList())
            // The returned unit supplies the run id and start time expected after the restart.
            val failed = compiler.reach(project.root, "make:.")
            compiler.reach(project.root, "make:slow", setOf("building"))
            // A record is stored just after it is published: both must be on disk before the restart.
            SqliteBuildStore.open(data).use { store ->
                withTimeout(30_000) {
                    // Polls the store every 50 ms, for at most 30 s, until it holds exactly these
                    // two states.
                    while (store.load(project.root.toString()).mapValues { it.value.state } != mapOf("make:." to "failed", "make:slow" to "building")) delay(50)
                }
            }
            // The build list is read before closing, so the restarted compiler's list can be
            // compared with it.
            failed to compiler.metrics(project.root, "make:.").builds
        }
        // Stops the runs still going, the slow sleep among them, so they do not outlive the first
        // compiler.
        runner.runs.value.filter { !it.ended }.forEach { runner.stop(it.id) }

        DefaultCompiler.create(Runner(), data).use { compiler ->
            val units = compiler.units(project.root, project.files).units.associateBy { it.id }
            val (failed, builds) = before
            val unit = units.getValue("make:.")
            // State, run id, start time and error count all come back from the store.
            assertEquals(listOf("failed", failed.runId, failed.startedAt, 1), listOf(unit.state, unit.runId, unit.startedAt, unit.errors))
            // A unit stored while building is reported as stopped after the restart.
            assertEquals("stopped", units.getValue("make:slow").state)
            val problems = compiler.problems(project.root).problems
            assertEquals(listOf("main.c" to 1), problems.filter { it.severity == "error" }.map { it.path to it.line }, "$problems")
            val metrics = compiler.metrics(project.root, "make:.")
            assertEquals(builds, metrics.builds)
            assertEquals("failed", metrics.latest?.state)
        }
    }

    @Test
    fun `a unit keeps its newest 100 measures, each with its steps`() {
        val db = CompilerDatabase.open(data)
        val store = SqliteMeasureStore(db)
        repeat(101) { i ->
            val step = BuildStepResponse("demo v0.1.0", "demo", "crate", if (i % 2 == 0) "built" else "up-to-date", durationMs = i.toLong())
            // Each measure spans i to i + 1 and counts its one outcome.
            store.put("/r", BuildMeasureResponse("m$i", "cargo:.", "cargo", i.toLong(), i + 1L, "passed", 1, true, mapOf(step.outcome to 1), 0.0, emptyList(), listOf(step)))
        }
        val history = store.history("/r", "cargo:.")
        // After 101 puts, m100 down to m1 remain, and the oldest, m0, is dropped.
        assertEquals((100 downTo 1).map { "m$it" }, history.map { it.id })
        // History entries carry no steps, while get loads them for a single measure.
        assertTrue(history.all { it.steps.isEmpty() })
        assertEquals(99L, store.get("/r", "cargo:.", "m99")?.steps?.single()?.durationMs)
        assertNull(store.get("/r", "cargo:.", "m0"))
        val runs = store.task("/r", "cargo:.", "demo v0.1.0")
        // task lists the step's outcome per measure, newest first: m100 built in 100 ms, then m99
        // up-to-date in 99 ms.
        assertEquals(listOf("built" to 100L, "up-to-date" to 99L), runs.take(2).map { it.outcome to it.durationMs })
        // For a step no measure has, entries still come back, with a null outcome.
        assertNull(store.task("/r", "cargo:.", "other").first().outcome)
        db.close()
    }

    @Test
    fun `sync records, graphs and server syncs round-trip, and a shared database outlives its stores`() = runBlocking {
        val db = CompilerDatabase.open(data)
        val syncs = SqliteSyncStore(db)
        val sections = listOf(
            BuildPanelNodeResponse(
                "tasks", "Tasks", "section",
                run = RunConfigurationRequest("build", RunLaunch(executable = "gradle", args = listOf("build")), cwd = "app"),
                children = listOf(BuildPanelNodeResponse("dep", "guava", "dependency", dependency = DependencyNodeResponse("com.google:guava", "library", "33.0"))),
            ),
        )
        syncs.put("/r", "gradle:app", SyncRecord(5, "h1", sections))
        // The record round-trips whole, including its nested run and dependency.
        assertEquals(mapOf("gradle:app" to SyncRecord(5, "h1", sections)), syncs.load("/r"))
        // stamps returns the same record without its sections.
        assertEquals(SyncRecord(5, "h1", emptyList()), syncs.stamps("/r")["gradle:app"])
        val graph = DependencyGraph(
            listOf(
                DependencyComponent("app", "project", dependencies = listOf(DependencyEdge(to = 1, range = "^33"), DependencyEdge(unresolved = "x:y", failure = "not found"))),
                DependencyComponent("guava", "library", "33.0"),
            ),
        )
        // The graph, with one resolved and one unresolved edge, comes back equal.
        syncs.putGraphs("/r", "gradle:app", mapOf("compile" to graph))
        assertEquals(graph, syncs.graph("/r", "gradle:app", "compile"))
        // Putting an empty map drops the graphs stored earlier for that unit.
        syncs.putGraphs("/r", "gradle:app", emptyMap())
        assertNull(syncs.graph("/r", "gradle:app", "compile"))
        // Closing this store leaves the shared database open for the server-sync store.
        syncs.close()

        val folder = Path.of("/r")
        val servers = SqliteServerSyncStore(db)
        // 22 python timings start at 0 to 21, and only the last has the task index. One go timing
        // starting at 100 follows.
        for (i in 0 until 22) servers.record(ServerSyncTiming(folder, folder.resolve("app"), "python", "sync", i.toLong(), i + 5L, "index".takeIf { i == 21 }, "ready"))
        servers.record(ServerSyncTiming(folder, folder, "go", "sync", 100, 110, null, "failed"))
        val history = servers.history(folder)
        // Of the 23 records, 21 remain, newest start first; the two earliest, starting at 0 and 1,
        // are gone.
        assertEquals(21, history.size)
        assertEquals(ServerSyncTiming(folder, folder, "go", "sync", 100, 110, null, "failed"), history.first())
        assertEquals(listOf(folder.resolve("app"), "index"), listOf(history[1].project, history[1].task))
        assertEquals(2L, history.last().startedAt)
        servers.close()

        // Once the database is closed, the store built on it throws IllegalStateException.
        db.close()
        assertFailsWith<IllegalStateException> { syncs.load("/r") }
        // Opening from the folder again finds the record on disk.
        SqliteSyncStore.open(data).use { assertNotNull(it.record("/r", "gradle:app")) }
        // Makes the runBlocking body return Unit.
        Unit
    }

    @Test
    fun `environment choices survive a restart, and a null choice is gone after one`() {
        SqliteChoiceStore.open(data).use {
            // A second put for the same key replaces the first value.
            it.put("/r", "maven:.", "java-home", "/jdk/17")
            it.put("/r", "maven:.", "java-home", "/jdk/21")
            it.put("/r", "maven:.", "node", "/node/20")
        }
        SqliteChoiceStore.open(data).use {
            assertEquals(mapOf("java-home" to "/jdk/21", "node" to "/node/20"), it.load("/r", "maven:."))
            // A null choice removes the key, which shows after the next open.
            it.put("/r", "maven:.", "node", null)
        }
        SqliteChoiceStore.open(data).use { assertEquals(mapOf("java-home" to "/jdk/21"), it.load("/r", "maven:.")) }
    }
}
