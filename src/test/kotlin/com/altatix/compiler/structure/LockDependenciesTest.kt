/*
 * Checks that one project's dependency tree is read from each kind of lock file: npm, yarn classic
 * and berry, pnpm, bun, Cargo, uv and poetry. The helper writes a sample, takes the folder's only
 * project and the only tree node that has a dependency key, and passes that key to the structure's
 * dependencies call.
 */
package com.altatix.compiler.structure

import com.altatix.client.response.DependencyTreeResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/** DefaultProjectStructure.dependencies from each kind of lock file, with the graph key the tree offers. */
class LockDependenciesTest {
    /**
     * single fails unless the sample yields exactly one project and exactly one node with a key.
     */
    private fun dependencies(files: Map<String, String>): DependencyTreeResponse = runBlocking {
        StructureFolder(files).use { folder ->
            val id = folder.list().projects.single().id
            val key = folder.tree(id).all().single { it.dependencyKey != null }.dependencyKey!!
            folder.structure.dependencies(folder.root, folder.files(), id, key)
        }
    }

    /** Rows as "label version scope error", children indented. */
    private fun DependencyTreeResponse.rows(): List<String> = nodes.all().map { row ->
        val depth = if (nodes.any { it === row }) "" else "  "
        "$depth${row.label} ${row.version} ${row.dependency?.scope} ${row.dependency?.error}"
    }

    /**
     * Every JavaScript lock must give these rows: is-odd in dev scope, with is-number under it.
     */
    private val nodeRows = listOf("left-pad 1.3.0 null null", "is-odd 3.0.1 dev null", "  is-number 6.0.0 null null")

    @Test
    fun `package-lock json`() = assertEquals(nodeRows, dependencies(Locks.npm).rows())

    @Test
    fun `yarn lock v1`() = assertEquals(nodeRows, dependencies(Locks.yarn).rows())

    @Test
    fun `yarn lock berry`() = assertEquals(nodeRows, dependencies(Locks.berry).rows())

    @Test
    fun `pnpm lock`() = assertEquals(nodeRows, dependencies(Locks.pnpm).rows())

    @Test
    fun `bun lock`() = assertEquals(nodeRows, dependencies(Locks.bun).rows())

    @Test
    fun `Cargo lock, with a dependency the lock does not hold`() {
        val tree = dependencies(Locks.cargo)
        assertEquals(
            listOf("itoa 1.0.11 dev null", "serde 1.0.200 null null", "  serde_derive 1.0.200 null null", "missing@2 null null Not in Cargo.lock"),
            tree.rows(),
        )
        // The missing dependency does not count among the three libraries.
        assertEquals(3, tree.libraries)
        assertEquals("Cargo.toml" to 7, tree.nodes.node(tree.nodes[1].id).let { it.file to it.line })
    }

    @Test
    fun `uv lock, an extra bringing the optional dependencies of its target`() = assertEquals(
        listOf("requests 2.32.3 null null", "  idna 3.7 null null", "  pysocks 1.7.1 null null", "requests 2.32.3 extra socks null", "pytest 8.2.0 dev null"),
        dependencies(Locks.uv).rows(),
    )

    @Test
    fun `poetry lock, from the declared dependencies`() = assertEquals(
        listOf("requests 2.32.3 null null", "  idna 3.7 null null", "  pysocks 1.7.1 null null", "numpy@^2 null null Not in poetry.lock"),
        dependencies(Locks.poetry).rows(),
    )
}
