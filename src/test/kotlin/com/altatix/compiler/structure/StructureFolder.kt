/*
 * Sets up a throwaway project folder with the same collaborators the app wires together, and gives
 * the tests short calls into them. Construction creates the temp root, then one Runner shared by
 * the compiler and the structure and one in-memory sync store shared by the LanguageHost and the
 * structure, and finally writes the given files. The helper methods pass the root and a fresh file
 * listing on every call, so files written mid-test are seen. close, normally reached through use,
 * stops the structure, compiler and servers before the folder is deleted.
 */
package com.altatix.compiler.structure

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.StructureProjectResponse
import com.altatix.compiler.DefaultCompiler
import com.altatix.compiler.store.MemoryServerSyncStore
import com.altatix.languagehost.LanguageAdapter
import com.altatix.languagehost.LanguageHost
import com.altatix.runner.Runner
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.isRegularFile
import kotlin.io.path.relativeTo
import kotlin.io.path.walk
import kotlin.test.assertNotNull
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/** A temp folder of files the test writes, with the structure joined as the app joins it. */
internal class StructureFolder(files: Map<String, String> = emptyMap(), adapters: List<LanguageAdapter> = emptyList()) : AutoCloseable {
    /**
     * Resolved with toRealPath so the root carries no symbolic links in its path.
     */
    val root: Path = Files.createTempDirectory("structure").toRealPath()
    val runner = Runner()
    val serverSyncs = MemoryServerSyncStore()
    val compiler = DefaultCompiler(runner)
    /**
     * The host gets the root through a lambda and only the adapters the test chose.
     */
    val servers = LanguageHost(serverSyncs, { root }, adapters)
    /**
     * The shared runner and sync store let timings recorded directly by a test show up in the
     * structure's serverSyncs.
     */
    val structure = DefaultProjectStructure(compiler, servers, runner = runner, serverSyncs = serverSyncs)

    init {
        // Written in map order; write creates parent folders as needed.
        files.forEach(::write)
    }

    fun write(path: String, text: String) {
        val file = root.resolve(path)
        Files.createDirectories(file.parent)
        // trimIndent strips the raw-string indent and surrounding blank lines, and a newline is
        // always appended, so even an empty text becomes one newline.
        Files.writeString(file, text.trimIndent() + "\n")
    }

    /** Every file under the root, as the app lists a folder: relative, '/'-separated, without .git. */
    @OptIn(ExperimentalPathApi::class)
    fun files(): List<String> = root.walk().filter { it.isRegularFile() }
        .map { it.relativeTo(root).invariantSeparatorsPathString }
        .filterNot { it.startsWith(".git/") || "/.git/" in it }
        .sorted().toList()

    suspend fun list() = structure.list(root, files())

    /**
     * Lists the folder anew on each call; the failure message lists it once more to name the ids
     * present.
     */
    suspend fun project(id: String): StructureProjectResponse =
        assertNotNull(list().projects.firstOrNull { it.id == id }, "no project $id in ${list().projects.map { it.id }}")

    suspend fun tree(id: String): List<BuildPanelNodeResponse> = structure.tree(root, files(), id).nodes

    /** Starts the project's Sync and waits until it is no longer syncing. */
    suspend fun sync(id: String, timeoutMs: Long = 240_000): StructureProjectResponse {
        structure.sync(root, files(), id)
        return withTimeout(timeoutMs) {
            // Polls every 200 ms through a full listing, so a sync that never ends fails the test
            // at the timeout instead of hanging.
            var project = project(id)
            while (project.syncing != null) {
                delay(200)
                project = project(id)
            }
            project
        }
    }

    fun run(dir: String, vararg command: String) {
        val process = ProcessBuilder(*command).directory(root.resolve(dir).toFile()).redirectErrorStream(true).start()
        // Output is read to the end before waiting, so a chatty command cannot stall on a full
        // pipe.
        process.inputStream.readAllBytes()
        // Fails with the command text if it runs past two minutes or exits non-zero; exitValue is
        // only read once waitFor has returned true.
        check(process.waitFor(120, TimeUnit.SECONDS) && process.exitValue() == 0) { "${command.joinToString(" ")} failed" }
    }

    @OptIn(ExperimentalPathApi::class)
    override fun close() {
        // Closed in the order structure, compiler, servers, all before the files they use are
        // deleted.
        structure.close()
        compiler.close()
        // Language servers left running would slow every later test.
        servers.close()
        root.deleteRecursively()
    }
}

/** Every node of the tree, depth first. */
internal fun List<BuildPanelNodeResponse>.all(): List<BuildPanelNodeResponse> = flatMap { listOf(it) + it.children.all() }

/**
 * Finds a node anywhere in the tree by id, failing with every id present when it is absent.
 */
internal fun List<BuildPanelNodeResponse>.node(id: String): BuildPanelNodeResponse =
    assertNotNull(all().firstOrNull { it.id == id }, "no node $id in ${all().map { it.id }}")
