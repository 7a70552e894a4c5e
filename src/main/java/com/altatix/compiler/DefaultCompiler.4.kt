package com.altatix.compiler

import com.altatix.client.response.CompilerStatusResponse
import com.altatix.compiler.store.BuildRecord
import com.altatix.compiler.store.BuildStore
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultCompiler(
    private val store: BuildStore,
) : Compiler {

    private val lock = Mutex()

    override suspend fun clear(root: Path, units: List<String>): CompilerStatusResponse {
        val path = canonical(root)
        val cleared = lock.withLock {
            val folder = folder(path)
            // An empty unit list selects every record; unknown ids are skipped.
            val ids = if (units.isEmpty()) folder.records.keys.toList() else units
            val result = mutableListOf<Pair<String, BuildRecord>>()
            for (id in ids) {
                val record = folder.records[id] ?: continue
                // Builds that are still running are left untouched.
                if (record.state in ACTIVE) continue
                folder.found.remove(id)
                // Only the run id survives; compileEnd takes the next value.
                val cleared = BuildRecord(
                    runId = record.runId,
                    compileEnd = next(),
                )
                folder.records[id] = cleared
                result += id to cleared
            }
            tell()
            publish()
            result
        }

        // Store writes run outside the lock so blocking I/O never holds the mutex.
        runInterruptible(Dispatchers.IO) {
            cleared.forEach { (id, record) -> store.put(path.toString(), id, record) }
        }

        // Status is reread under the lock and may include changes made during the writes.
        return lock.withLock { status(folder(path)) }
    }

    companion object {
        private val ACTIVE: Set<String> = setOf(
            CompilerState.QUEUED,
            CompilerState.SCANNING,
            CompilerState.COMPILING,
            CompilerState.LINKING,
        )
    }
}
