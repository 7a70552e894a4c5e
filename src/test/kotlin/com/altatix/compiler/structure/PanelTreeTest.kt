/*
 * Checks the build panel tree that each reader of BuildPanels.default() builds from a sample
 * project's files alone. The tree helper writes the sample, takes its only project, requires that
 * no node has the source sync, and passes the top-level nodes to the test's check. Node ids encode
 * a kind and a file, path or name. command joins a node's executable with its arguments.
 */
package com.altatix.compiler.structure

import com.altatix.client.response.BuildPanelNodeResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Each reader of BuildPanels.default(), through DefaultProjectStructure.tree on files alone. */
class PanelTreeTest {
    /**
     * The StructureFolder is closed once check returns.
     */
    private fun tree(files: Map<String, String>, check: (List<BuildPanelNodeResponse>) -> Unit) = runBlocking {
        StructureFolder(files).use { folder ->
            val nodes = folder.tree(folder.list().projects.single().id)
            assertTrue(nodes.all().all { it.source != "sync" })
            check(nodes)
        }
    }

    /**
     * Fails on a node without a run, and leaves out a null executable.
     */
    private fun List<BuildPanelNodeResponse>.command(id: String) = node(id).run!!.let { listOfNotNull(it.launch.executable) + it.launch.args }

    @Test
    fun gradle() = tree(Samples.gradle) { nodes ->
        assertEquals(listOf("tasks", "modules", "dependencies"), nodes.map { it.id })
        // Only the first two words are checked.
        assertEquals(listOf("gradle", ":app:hello"), nodes.command("task::app:hello").take(2))
        assertEquals("app/build.gradle" to 8, nodes.node("task::app:hello").let { it.file to it.line })
        assertEquals("application", nodes.node("module::app").detail)
    }

    @Test
    fun maven() = tree(Samples.maven) { nodes ->
        assertEquals(listOf("mvn", "package"), nodes.command("phase:package"))
        // The id joins the kind, file, line and coordinates, and the detail is the version.
        assertEquals("4.13.2", nodes.node("dependency:pom.xml:7:junit:junit").detail)
    }

    @Test
    fun node() = tree(Samples.node) { nodes ->
        assertEquals(listOf("scripts", "dependencies"), nodes.map { it.id })
        assertEquals("node index.js", nodes.node("script:start").detail)
        // A dependency's detail is its declared range, and a script's detail is its command.
        assertEquals("^1.3.0", nodes.node("dependency:package.json:dependencies:left-pad").detail)
    }

    @Test
    fun cargo() = tree(Samples.cargo) { nodes ->
        assertEquals(listOf("cargo", "test", "--workspace"), nodes.command("task:test"))
        assertEquals("bin", nodes.node("target::bin:tool").detail)
        nodes.node("feature:tool:fast")
    }

    @Test
    fun go() = tree(Samples.go) { nodes ->
        assertEquals(listOf("go", "run", "."), nodes.command("command:"))
        assertEquals(listOf("go", "test", "./lib"), nodes.command("test:lib"))
    }

    @Test
    fun python() = tree(Samples.python) { nodes ->
        nodes.node("script:data-tool")
        assertEquals(">=2", nodes.node("dependency:pyproject.toml:dependencies:requests").detail)
    }

    @Test
    fun swift() = tree(Samples.swift) { nodes ->
        nodes.node("target:product:library:Kit")
        nodes.node("target:testTarget:KitTests")
    }

    @Test
    fun xcode() = tree(Samples.xcode) { nodes ->
        assertEquals("Debug · Release", nodes.node("schemes").detail)
        assertEquals("unit tests", nodes.node("target:App.xcodeproj/project.pbxproj:AppTests").detail)
    }

    @Test
    fun bazel() = tree(Samples.bazel) { nodes ->
        assertEquals(listOf("bazel", "run", "//app:server"), nodes.command("target://app:server"))
        assertEquals("app/BUILD.bazel" to 1, nodes.node("target://app:server").let { it.file to it.line })
        assertEquals(listOf("bazel", "test", "//app:server_test"), nodes.command("target://app:server_test"))
        assertEquals("//lib", nodes.node("package:lib").label)
    }

    @Test
    fun cmake() = tree(Samples.cmake) { nodes ->
        assertEquals(listOf("cmake", "--build", "build"), nodes.command("cmake:build").takeLast(3))
    }

    @Test
    fun make() = tree(Samples.make) { nodes ->
        // Variables, pattern rules and special targets are not tasks.
        assertEquals(listOf("make:all", "make:hello", "make:clean"), nodes.node("make").children.map { it.id })
        // The rule's detail and line come from the Makefile.
        assertEquals("Build everything" to 3, nodes.node("make:all").let { it.detail to it.line })
        assertEquals(listOf("make", "clean"), nodes.command("make:clean"))
    }
}
