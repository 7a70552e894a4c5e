/*
 * Returns true when the target id is absent from the runs, or when the run with that id has a
 * non-null endedAt.
 */
package com.altatix.compiler

import com.altatix.client.response.RunResponse

internal class PerformEndedCheck(
    private val target: RunResponse,
) : suspend (List<RunResponse>) -> Boolean {
    override suspend fun invoke(runs: List<RunResponse>): Boolean {
        return when {
            runs.none { it.id == target.id } -> true

            else                             -> runs.any {
                it.id == target.id && it.endedAt != null
            }
        }
    }
}
