package com.altatix.compiler.store

import com.altatix.client.response.BuildMeasureResponse
import com.altatix.client.response.BuildTaskRunResponse
import java.util.concurrent.ConcurrentHashMap

/**
 * The measure history held in memory for as long as the process lives; lost on
 * restart. Keeps the newest 100 measures per root and unit.
 */
class MemoryMeasureStore : MeasureStore {

    /** Newest first, one list per root and unit. */
    private val kept = ConcurrentHashMap<Pair<String, String>, List<BuildMeasureResponse>>()

    /**
     * merge runs atomically per key, so concurrent puts for the same root and unit do not lose
     * each other's measures. The first measure for a key is stored alone without calling the
     * lambda.
     */
    override fun put(root: String, measure: BuildMeasureResponse) {
        kept.merge(root to measure.unit, listOf(measure)) { old, new ->
            // A measure replaces any earlier one with the same id; the rest are
            // kept, newest first, up to 100.
            (new + old.filter { it.id != measure.id }).sortedWith(NEWEST_FIRST).take(MeasureStore.KEPT)
        }
    }

    /**
     * Steps are stripped from history entries; get returns the measure with its steps.
     */
    override fun history(root: String, unit: String): List<BuildMeasureResponse> =
        kept[root to unit].orEmpty().map { it.copy(steps = emptyList()) }

    override fun get(root: String, unit: String, id: String): BuildMeasureResponse? =
        kept[root to unit].orEmpty().firstOrNull { it.id == id }

    /**
     * Yields one entry per kept build, newest first, passing null when a build has no step with
     * that name.
     */
    override fun task(root: String, unit: String, name: String): List<BuildTaskRunResponse> =
        kept[root to unit].orEmpty().map { build ->
            MeasureStore.run(build.id, build.startedAt, build.steps.firstOrNull { it.name == name })
        }

    private companion object {
        /** Newest first, with the id breaking a tie between builds of the same moment. */
        val NEWEST_FIRST: Comparator<BuildMeasureResponse> =
            compareByDescending<BuildMeasureResponse> { it.startedAt }.thenByDescending { it.id }
    }
}
