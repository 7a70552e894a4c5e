package com.altatix.compiler.structure

import com.altatix.cache.CacheReport
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext

/**
 * The memory map that holds this module's projects: a slot holds a project's
 * derived result, deduped in flight, guarded by the **revision of its own build
 * files**, and scoped to the open folder, so a different workspace never reads
 * another's result.
 *
 * A miss installs a [CompletableDeferred] and computes *outside* any lock — so a
 * request for an *unrelated* project (or the same project at its newer revision,
 * once the old build files changed) never waits behind a slow derivation — while
 * concurrent requests for the *same* file revision all await that one deferred:
 * exactly-once per revision. A failed derivation completes its deferred
 * exceptionally, so all waiters see the same [Throwable], and the failed entry is
 * dropped so the next request retries.
 */
class RevisionMemo<V>(val name: String) {
    private val folder = AtomicReference<Folder<V>?>(null)

    private val hits = AtomicLong()
    private val misses = AtomicLong()
    private val failures = AtomicLong()

    /** The entry of one project: the file [revision] it was derived at and the
     *  deferred that settles with its value. Waiters join the in-flight entry
     *  by identity; a second install, or a failure, retires it. */
    private class Kept<V>(val revision: String, val value: CompletableDeferred<V>)

    private class Folder<V>(val root: String, val kept: ConcurrentHashMap<String, Kept<V>> = ConcurrentHashMap())

    /**
     * The project [id]'s value at file [revision] under workspace [root], derived once
     * via [compute] per (root, revision). The map holds the moment (a CAS on a
     * [CompletableDeferred] hit or miss), not the work. Different projects derive in
     * parallel; a change to one project's build files re-derives that project alone, and
     * only when it is asked. A switch to a different [root] first purges the previous
     * workspace's entries, so one slot serves the open folder. A throwing derivation
     * propagates to its caller, and every request that was awaiting the failed entry is
     * handed the same failure; the entry is dropped, so the next request tries again.
     */
    suspend fun get(root: String, id: String, revision: String, compute: suspend () -> V): V {
        // The map is read once. If another root takes over mid-request, this request keeps working
        // in the detached map, and its result is never seen by later callers.
        val kept = of(root).kept
        while (true) {
            val now = kept[id]
            if (now != null && now.revision == revision) {
                try {
                    // Joined the derivation in flight: the same value, the same rethrow.
                    val value = now.value.await()
                    // A request that joined an in-flight derivation also counts as a hit, but only
                    // once the derivation succeeds.
                    hits.incrementAndGet()
                    return value
                } catch (thrown: CancellationException) {
                    // Either this request was cancelled, or the awaited derivation
                    // was, in which case the entry is dropped (the failure is not
                    // counted) and the next request derives afresh.
                    coroutineContext.ensureActive()
                    // Conditional remove: it drops only the entry this request awaited, never a
                    // newer one another caller seated meanwhile.
                    kept.remove(id, now)
                } catch (thrown: Exception) {
                    // The derivation failed: drop its entry and hand on the same failure; the next
                    // request derives afresh.
                    kept.remove(id, now)
                    throw thrown
                }
                continue
            }
            // Nothing for this revision: seat a new deferred (derive now), or
            // replace a superseded entry (this revision's build files changed).
            val mine = Kept(revision, CompletableDeferred<V>())
            val placed =
                if (now == null) {
                    kept.putIfAbsent(id, mine) == null
                } else {
                    // This succeeds only while the superseded entry is still seated. Kept does not
                    // override equals, so the match is by identity, and any differing revision
                    // replaces it.
                    kept.replace(id, now, mine)
                }
            if (placed) {
                misses.incrementAndGet()
                return try {
                    val value = compute()
                    mine.value.complete(value)
                    value
                } catch (thrown: Throwable) {
                    // The entry is unseated before the deferred fails, so a request arriving now
                    // installs afresh instead of joining a failure.
                    kept.remove(id, mine)
                    mine.value.completeExceptionally(thrown)
                    // A cancellation is not a derivation failure worth counting.
                    if (thrown !is CancellationException) {
                        failures.incrementAndGet()
                    }
                    throw thrown
                }
            }
            // Lost the race to another install; look at what is there now.
        }
    }

    /** Keep only the listed ids' slots under workspace [root]. A map already keyed
     * for another workspace is that workspace's to trim, not this one's. */
    fun retain(
        root: String,
        ids: Set<String>,
    ) {
        val folder = folder.get()
        // Trimming the key view removes the entries. A dropped in-flight derivation still settles
        // its deferred for the callers already awaiting it.
        if (folder != null && folder.root == root) folder.kept.keys.retainAll(ids)
    }

    /** Drop every entry. */
    fun clear() {
        // The next get seats a fresh folder. Derivations in flight complete into the discarded
        // map.
        folder.set(null)
    }

    /** Slots the memo currently holds. */
    fun getSize(): Int = folder.get()?.kept?.size ?: 0

    /** The cache's measure — name, entries, hit/miss/failure counters and what
     *  keeps an entry. */
    fun stats(): CacheReport =
        CacheReport(
            name = name,
            lifetime = "memory",
            entries = getSize(),
            hits = hits.get(),
            misses = misses.get(),
            failures = failures.get(),
            keptBy = "the open folder's projects, one each · by a revision of their build files, Sync and runners",
        )

    /** The folder-scoped map for workspace [root], replacing a previous root's. */
    private fun of(root: String): Folder<V> {
        while (true) {
            val current = folder.get()
            if (current != null && current.root == root) return current
            val fresh = Folder<V>(root)
            // A failed CAS means another caller swapped the folder first, so loop and re-read.
            // Alternating between two roots discards each other's map on every switch.
            if (folder.compareAndSet(current, fresh)) return fresh
        }
    }
}
