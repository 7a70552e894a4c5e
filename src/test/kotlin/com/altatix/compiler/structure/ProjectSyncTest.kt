/*
 * Runs a real Sync for each kind of build project and checks what the structure keeps afterwards:
 * the synced nodes of the project's tree, the dependency graph where one is resolved, staleness
 * and the failure text. The synced helper builds a folder from one sample, syncs its single
 * project, collects the ids of every tree node whose source is sync, and runs the check with the
 * folder as receiver. Two failure paths are covered: a tool that fails after an earlier success
 * keeps the old record, and one that cannot start or prints nothing readable leaves none.
 */
package com.altatix.compiler.structure

import com.altatix.client.response.StructureProjectResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Sync through DefaultProjectStructure with a real Runner: gradle, mvn, cargo, go and cmake for
 * real, xcodebuild and bazel from stubs/ (which must be on PATH).
 */
class ProjectSyncTest {
    /** Syncs the folder's one project and hands back the project and its tree's synced node ids. */
    private fun synced(files: Map<String, String>, check: suspend StructureFolder.(StructureProjectResponse, List<String>) -> Unit) = runBlocking {
        // The folder must hold exactly one project; its id is read from the listing rather than
        // written into each test.
        StructureFolder(files).use { folder ->
            val id = folder.list().projects.single().id
            // sync waits until the project is no longer syncing, so the response already holds the
            // outcome.
            val project = folder.sync(id)
            // all() flattens depth first, so the ids keep tree order, which the exact-list
            // assertions below rely on.
            val ids = folder.tree(id).filter { it.source == "sync" }.all().map { it.id }
            folder.check(project, ids)
        }
    }

    /**
     * A successful Sync leaves no failure, a syncedAt time and a tree that is not stale.
     */
    private fun assertSynced(project: StructureProjectResponse) {
        assertNull(project.failure)
        assertNotNull(project.syncedAt)
        assertTrue(!project.stale)
    }

    @Test
    fun `gradle lists tasks and resolves each classpath, an unresolvable module included`() = synced(Samples.gradle) { project, ids ->
        assertSynced(project)
        assertTrue("task::app:hello" in ids && "classpath::app|runtimeClasspath" in ids, "$ids")
        // The node id joins the module path :app and the configuration with a bar, the same form
        // as the classpath node ids.
        val graph = structure.dependencies(root, files(), project.id, ":app|compileClasspath")
        // The unresolvable nope:missing stays in the graph next to :lib, with its error set rather
        // than being dropped.
        assertEquals(listOf(":lib", "nope:missing"), graph.nodes.map { it.label })
        assertEquals("app/build.gradle" to 5, graph.nodes[0].let { it.file to it.line })
        assertNotNull(graph.nodes[1].dependency?.error)
        // A changed build script makes the kept tree stale until the next Sync.
        write("app/build.gradle", "apply plugin: 'java'")
        assertTrue(project(project.id).stale)
    }

    @Test
    fun `maven resolves each module's dependency tree`() = synced(Samples.maven) { project, ids ->
        assertSynced(project)
        // One dependencies group holding one classpath node for the shop module.
        assertEquals(listOf("dependencies", "classpath:shop"), ids)
        val graph = structure.dependencies(root, files(), project.id, "shop")
        // junit brings its own dependency hamcrest-core, both in test scope, listed depth first.
        assertEquals(listOf("junit:junit" to "test", "org.hamcrest:hamcrest-core" to "test"), graph.nodes.all().map { it.label to it.dependency?.scope })
        // libraries must equal the two resolved artifacts listed above.
        assertEquals(2, graph.libraries)
    }

    @Test
    fun `cargo metadata lists the crates' targets`() = synced(Samples.cargo) { project, ids ->
        assertSynced(project)
        assertTrue("target::bin:tool" in ids, "$ids")
    }

    @Test
    fun `go list finds the commands and the tested packages`() = synced(Samples.go) { project, ids ->
        assertSynced(project)
        // The root main package gives the one command, whose id ends after the colon, and lib is
        // the only package with a test file.
        assertEquals(listOf("commands", "command:", "tests", "test:lib"), ids)
    }

    @Test
    fun `cmake configure lists the targets`() = synced(Samples.cmake) { project, ids ->
        assertSynced(project)
        // Only the group and the Debug targets are compared, so nodes of other kinds may vary; the
        // targets come as calc, then core.
        assertEquals(listOf("targets", "cmake:Debug:calc", "cmake:Debug:core"), ids.filter { it == "targets" || it.startsWith("cmake:Debug:") })
    }

    @Test
    fun `xcodebuild -list gives the schemes`() = synced(Samples.xcode) { project, ids ->
        assertSynced(project)
        // Scheme ids join the pbxproj path and the scheme name, one for each target of the sample.
        assertEquals(listOf("schemes", "scheme:App.xcodeproj/project.pbxproj:App", "scheme:App.xcodeproj/project.pbxproj:AppTests"), ids)
    }

    @Test
    fun `bazel query gives the targets`() = synced(Samples.bazel) { project, ids ->
        assertSynced(project)
        // Only membership is checked, so the order of bazel's output does not matter.
        assertTrue(listOf("target://app:server", "target://lib:util", "target://app:server_test").all { it in ids }, "$ids")
        // A package that fails to load fails the Sync and keeps the last record.
        write("lib/BUILD", "cc_library(name = \"util\"")
        val failed = sync(project.id)
        // syncedAt stays that of the earlier good Sync.
        assertEquals(project.syncedAt, failed.syncedAt)
        assertEquals("Bazel could not list this project. Its log in the Run panel says why.", failed.failure)
    }

    @Test
    fun `a Sync that cannot start, or answers nothing readable, says so and keeps no record`() = runBlocking {
        // An empty mvnw is left not executable, so Maven cannot start; the script that echoes
        // Hello runs but prints no list.
        val cases = mapOf(
            "" to "Maven could not be started: is it installed? Its log in the Run panel says more.",
            "#!/bin/sh\necho Hello" to "Maven answered, but not with a list this app can read. Its log in the Run panel shows what it said.",
        )
        for ((wrapper, failure) in cases) {
            StructureFolder(Samples.maven + ("mvnw" to wrapper)).use { folder ->
                if (wrapper.isNotEmpty()) folder.root.resolve("mvnw").toFile().setExecutable(true)
                // Started undispatched so the changes flow is subscribed before sync begins; its
                // first signal is awaited only after sync returns.
                val signal = async(start = CoroutineStart.UNDISPATCHED) { folder.structure.changes().first() }
                val project = folder.sync("maven:.")
                withTimeout(60_000) { signal.await() }
                assertEquals(failure, project.failure)
                // No syncedAt, since no Sync has ever succeeded in this folder.
                assertNull(project.syncedAt)
            }
        }
    }
}
