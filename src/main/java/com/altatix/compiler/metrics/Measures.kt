package com.altatix.compiler.metrics

import com.altatix.client.response.BuildMeasureResponse
import com.altatix.client.response.BuildStepResponse

/**
 * Shared projection from found build measurements to the wire shape. Derivations live here once:
 * outcome counts, reuse ratio, and slowest-first ordering.
 */
internal object Measures {
    /**
     * @param span the run to measure against its own wall clock.
     */
    fun of(
        id: String,
        unit: String,
        tool: String,
        span: BuildSpan,
        state: String,
        found: BuildMeasurement,
    ): BuildMeasureResponse {
        // Only outcomes that occur become keys; reused() reads missing ones as 0.
        val outcomes = found.steps.groupingBy { it.outcome }.eachCount()
        // The duration is clamped at 0 when the end precedes the start.
        return BuildMeasureResponse(
            id,
            unit,
            tool,
            span.startedAt,
            span.endedAt,
            state,
            (span.endedAt - span.startedAt).coerceAtLeast(0L),
            found.measured,
            outcomes,
            reused(outcomes),
            found.phases,
            slowestFirst(found.steps),
        )
    }

    /** Fraction of counted steps that reused prior work (cached or up-to-date); null when none were counted. */
    fun reused(outcomes: Map<String, Int>): Double? {
        // Outcome keys other than built, cached and up-to-date are left out of the ratio.
        val built = outcomes["built"] ?: 0
        val kept = (outcomes["cached"] ?: 0) + (outcomes["up-to-date"] ?: 0)
        val actions = built + kept
        // Example: 3 built, 1 cached, 4 up-to-date gives 5 / 8 = 0.625.
        return if (actions == 0) null else kept.toDouble() / actions
    }

    /** Slowest first; unmeasured steps last, ties by name. */
    fun slowestFirst(steps: List<BuildStepResponse>): List<BuildStepResponse> = steps.sortedWith(
        compareBy({ it.durationMs == null }, { -(it.durationMs ?: 0L) }, { it.name }),
    )
}
