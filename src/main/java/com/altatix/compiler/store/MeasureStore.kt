/*
 * Stores build measures per root and unit, reads them as history, by id or per task, and turns
 * steps into task runs.
 */
package com.altatix.compiler.store

import com.altatix.client.response.BuildMeasureResponse
import com.altatix.client.response.BuildStepResponse
import com.altatix.client.response.BuildTaskRunResponse

interface MeasureStore : AutoCloseable {
    fun put(root: String, measure: BuildMeasureResponse)

    fun history(root: String, unit: String): List<BuildMeasureResponse>

    fun get(root: String, unit: String, id: String): BuildMeasureResponse?

    /** The runs of one task across the kept measures. */
    fun task(root: String, unit: String, name: String): List<BuildTaskRunResponse>

    override fun close() = Unit

    companion object {
        const val KEPT = 100

        /**
         * A null step gives a run with only the id and startedAt filled; outcome, duration and
         * reason stay null.
         */
        fun run(id: String, startedAt: Long, step: BuildStepResponse?): BuildTaskRunResponse =
            BuildTaskRunResponse(
                id,
                startedAt,
                step?.outcome,
                step?.durationMs,
                step?.reason,
            )
    }
}
