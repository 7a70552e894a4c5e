/*
 * Checks the read side of DefaultProjectStructure on temporary folders: project discovery across
 * many build systems, 404 for unknown project ids, the per-language server sync history and the
 * two caches it reports to a CacheRegistry. Each test writes samples under chosen subfolders
 * through StructureFolder, then calls list, tree, dependencies or serverSyncs with the folder root
 * and its current file list. Git is run only to create repositories whose branches the listing
 * must report.
 */
package com.altatix.compiler.structure

import com.altatix.cache.CacheRegistry
import com.altatix.compiler.CompilerException
import com.altatix.languagehost.LanguageAdapters
import com.altatix.languagehost.ServerSyncTiming
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** list, 404, serverSyncs and the cache registry, through DefaultProjectStructure. */
class ProjectStructureTest {
    @Test
    fun `list shows each kind of project, its git repository and the folder's repositories`() = runBlocking {
        // Each sample sits in its own folder so every build system yields one project; the extra
        // project.yml in ios/ and the nested shop/core/pom.xml must not add projects, as the exact
        // id set below shows.
        val files = Samples.maven.mapKeys { "shop/${it.key}" } + Samples.node.mapKeys { "web/${it.key}" } +
            Samples.swift.mapKeys { "kit/${it.key}" } + Samples.xcode.mapKeys { "ios/${it.key}" } +
            Samples.bazel.mapKeys { "mono/${it.key}" } + Samples.go.mapKeys { "svc/${it.key}" } +
            Samples.gradle.mapKeys { "jvm/${it.key}" } + Samples.make.mapKeys { "libs/ext/${it.key}" } +
            ("ios/project.yml" to "name: Ignored") + ("shop/core/pom.xml" to "<project/>")
        StructureFolder(files).use { folder ->
            folder.run("", "git", "init", "-q", "-b", "main")
            folder.run("libs/ext", "git", "init", "-q", "-b", "feature")
            val listed = folder.list()
            // Keyed by id such as maven:shop; the xcode id names the project bundle,
            // ios/App.xcodeproj, not just its folder.
            val projects = listed.projects.associateBy { it.id }
            assertEquals(
                setOf("maven:shop", "node:web", "swift:kit", "xcode:ios/App.xcodeproj", "bazel:mono", "go:svc", "gradle:jvm", "make:libs/ext"),
                projects.keys,
            )
            assertEquals("Maven" to "maven", projects.getValue("maven:shop").let { it.label to it.kind })
            assertEquals("App", projects.getValue("xcode:ios/App.xcodeproj").name)
            // holding is the repository directory relative to the root: empty for projects in the
            // root repository, libs/ext for the nested one.
            assertEquals("", projects.getValue("go:svc").holding)
            assertEquals("libs/ext", projects.getValue("make:libs/ext").holding)
            // The Gradle modules appear in the order :app, :lib, and the first, :app, is marked as
            // the application.
            assertEquals(listOf(":app", ":lib"), projects.getValue("gradle:jvm").modules.map { it.path })
            assertTrue(projects.getValue("gradle:jvm").modules.first().application)
            assertEquals(listOf("feature"), listed.repositories.filter { it.dir == "libs/ext" }.map { it.branch })
            // The first repository listed is the root one, named after the temp folder and on
            // main.
            assertEquals(folder.root.fileName.toString() to "main", listed.repositories.first().let { it.name to it.branch })
            // Before any Sync every project has a 16-character revision, is not stale and has no
            // syncedAt.
            assertTrue(listed.projects.all { it.revision?.length == 16 && !it.stale && it.syncedAt == null })
        }
    }

    @Test
    fun `a project no longer in the folder is a 404`() = runBlocking {
        // go:gone is a well-formed id that matches nothing, and cargo:. has no project in a Go
        // folder; both must report 404.
        StructureFolder(Samples.go).use { folder ->
            assertEquals(404, assertFailsWith<CompilerException> { folder.tree("go:gone") }.status)
            assertEquals(404, assertFailsWith<CompilerException> { folder.structure.dependencies(folder.root, folder.files(), "cargo:.", ".") }.status)
        }
    }

    @Test
    fun `server syncs list each project's recorded history per language`() = runBlocking {
        val go = LanguageAdapters.all.filter { it.id == "go" }
        StructureFolder(Samples.go, go).use { folder ->
            val project = go.single().projectOf(folder.root, folder.root.resolve("go.mod"))
            // A start running from 1000 to 1750 must show as one run of 750 milliseconds.
            folder.serverSyncs.record(ServerSyncTiming(folder.root, project, "go", "start", 1_000, 1_750, "Loading packages", "ready"))
            val history = folder.structure.serverSyncs(folder.root, folder.files()).single()
            // The history names the project by its structure id, go:., and the language by the
            // adapter's title rather than its id.
            assertEquals("go:." to go.single().title, history.project to history.language)
            assertEquals(listOf(750L), history.runs.map { it.millis })
        }
    }

    @Test
    fun `the trees and statuses caches report to the registry and clear from it`() = runBlocking {
        StructureFolder(Samples.make).use { folder ->
            val registry = CacheRegistry()
            folder.structure.register(registry)
            folder.list()
            // The first tree is a miss that fills one entry and the second, with the files
            // unchanged, a hit, giving 1 entry, 1 hit and 1 miss.
            folder.tree("make:.")
            folder.tree("make:.")
            val trees = registry.reports().single { it.name == "Build panels · trees" }
            assertEquals(Triple(1, 1L, 1L), Triple(trees.entries, trees.hits, trees.misses))
            // clear returns true for a known cache name; afterwards the trees cache is empty while
            // the status cache keeps its one entry.
            assertTrue(registry.clear("Build panels · trees"))
            assertEquals(0, registry.reports().single { it.name == "Build panels · trees" }.entries)
            assertEquals(1, registry.reports().single { it.name == "Build panels · status" }.entries)
            // An unknown name is simply absent from the reports.
            assertNull(registry.reports().firstOrNull { it.name == "nothing" })
        }
    }
}
