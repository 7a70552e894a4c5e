package com.altatix.compiler

import com.altatix.client.response.ProblemResponse
import com.altatix.compiler.store.StoredProblem
import com.altatix.diagnostic.Diagnostic
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Collects problems from diagnostics as they arrive, skipping ones already seen, and hands the whole
 * list gathered so far to [tell]. Reports are spaced at least [every] apart: one that comes too soon
 * is deferred to the end of that gap rather than dropped.
 */
internal class FoundSoFar(
    private val root: Path,
    private val unit: BuildUnit,
    private val shape: (StoredProblem) -> ProblemResponse,
    private val now: () -> Long,
    // Minimum gap between two reports, in the same units as [now].
    private val every: Long = EVERY_MS,
    private val tell: suspend (List<ProblemResponse>) -> Unit,
) {
    private val turn = Mutex()
    private val seen = HashSet<Any>()
    private val placed = ArrayList<ProblemResponse>()
    private var told: Long? = null
    private var untold = false
    private var later: Job? = null

    suspend fun add(fresh: List<Diagnostic>, scope: CoroutineScope) {
        if (fresh.isEmpty()) return
        turn.withLock {
            // seen.add drops repeats both within this batch and across earlier ones; grew is false
            // when nothing new survives.
            val grew = runInterruptible(Dispatchers.IO) {
                placed.addAll(
                    fresh
                        .mapNotNull { Placement.one(root, unit, it) }
                        .filter { seen.add(Placement.key(it)) }
                        .map(shape),
                )
            }
            if (!grew) return
            untold = true
            val told = told
            // Wait is what remains of the gap since the last report, clamped to [0, every]. With
            // told=1000, every=150 and now=1100 it is 50; a clock at or past 1150 gives 0.
            val wait = if (told == null) 0L else (told + every - now()).coerceIn(0, every)
            if (wait == 0L) return say()
            // A report is already scheduled and will carry these too, since it sends the whole
            // list.
            if (later != null) return
            later = scope.launch {
                delay(wait)
                turn.withLock {
                    later = null
                    say()
                }
            }
        }
    }

    /** The final word: whatever is still waiting, told now and not later. */
    suspend fun end() = turn.withLock {
        // Holding the lock means a pending report cannot be mid-way; cancelling it stops a second
        // report after the final one.
        later?.cancel()
        later = null
        say()
    }

    /** Only ever called while holding [turn]. */
    private suspend fun say() {
        if (!untold) return
        untold = false
        told = now()
        // Hands over a copy, so later additions never change a list already told.
        tell(placed.toList())
    }

    private companion object {
        /** Default gap between reports, in milliseconds. */
        const val EVERY_MS = 150L
    }
}
