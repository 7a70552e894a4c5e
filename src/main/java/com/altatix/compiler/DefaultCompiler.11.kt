package com.altatix.compiler

import com.altatix.client.response.BuildFoundResponse
import com.altatix.client.response.CompilerStatusResponse
import com.altatix.compiler.store.BuildRecord
import com.altatix.compiler.store.BuildStore
import com.altatix.compiler.store.CompilerDatabase
import com.altatix.compiler.store.MeasureStore
import com.altatix.compiler.store.SqliteBuildStore
import com.altatix.compiler.store.SqliteMeasureStore
import com.altatix.runner.Runner
import com.altatix.sqlite.SqliteDatabase
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runInterruptible

class DefaultCompiler internal constructor(
    internal val runner: Runner,
    private val store: BuildStore,
    private val tools: BuildTools = BuildTools(),
    private val now: () -> Long = System::currentTimeMillis,
    internal val measures: MeasureStore,
    meters: Path,
    private val toolchains: suspend (Path, String) -> Map<String, String>,
) : Compiler {
    internal val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Insertion order keeps the published statuses and found lists in the order folders were
     * added.
     */
    private val folders = LinkedHashMap<Path, Folder>()
    internal val state = MutableStateFlow<List<CompilerStatusResponse>>(emptyList())
    private val live = MutableStateFlow<List<BuildFoundResponse>>(emptyList())

    /** Everything found across the watched folders. */
    override val found: StateFlow<List<BuildFoundResponse>> = live

    /**
     * Last value handed out by next(). With the clock reading 1000 twice, next() gives 1000 then
     * 1001; if the clock then drops to 900, it gives 1002.
     */
    private var revision = 0L

    private fun publish() {
        state.value = folders.values.map { status(it) }
    }

    private fun tell() {
        live.value = folders.values.flatMap { it.found.values }
    }

    /** A strictly increasing revision, following the clock where it can. */
    private fun next(): Long =
        max(now(), revision + 1L).also { revision = it }

    /**
     * runInterruptible lets cancelling the caller interrupt a blocking filesystem lookup.
     */
    private suspend fun canonical(root: Path): Path =
        runInterruptible(Dispatchers.IO) { canonicalNow(root) }

    private fun canonicalNow(root: Path): Path =
        try {
            val path = root.toRealPath()
            if (!Files.isDirectory(path)) throw CompilerException(400, "The folder is not a directory.")
            path
        } catch (error: CompilerException) {
            throw error
        } catch (error: Exception) {
            throw CompilerException(400, "The folder does not exist.")
        }

    override fun close() {
        // The scope is cancelled before the stores are closed.
        scope.cancel()
        measures.close()
        store.close()
    }

    companion object {
        /**
         * Name-based UUID from root and unit id, so the same folder and unit always map to the
         * same key.
         */
        fun key(root: Path, unit: BuildUnit): String =
            "build:" + UUID.nameUUIDFromBytes("$root\n${unit.id}".toByteArray(StandardCharsets.UTF_8))

        fun create(
            runner: Runner,
            dataDir: Path,
            toolchains: suspend (Path, String) -> Map<String, String> = { _, _ -> emptyMap() },
        ): DefaultCompiler {
            // Both stores share this one database.
            val db: SqliteDatabase = CompilerDatabase.open(dataDir)
            return DefaultCompiler(
                runner,
                SqliteBuildStore(db),
                measures = SqliteMeasureStore(db),
                meters = dataDir.resolve("build-meters"),
                toolchains = toolchains,
            )
        }
    }

    private class Folder(
        val root: Path,
        var units: List<BuildUnit>,
        val records: MutableMap<String, BuildRecord>,
        var setups: Map<String, BuildSetup> = emptyMap(),
    ) {
        val measured = HashMap<String, Long>()
        val found = LinkedHashMap<String, BuildFoundResponse>()
    }
}
