/*
 * Declares the live problem calls. Check, fixes and fix suspend and may return null, and watch
 * returns a Flow of LiveProblemsResponse. The suspending forget takes only a file name and returns
 * nothing.
 */
package com.altatix.compiler.live

import com.altatix.client.request.LiveCheckRequest
import com.altatix.client.request.LiveFixRequest
import com.altatix.client.request.LiveFixesRequest
import com.altatix.client.response.LiveCheckResponse
import com.altatix.client.response.LiveFixedResponse
import com.altatix.client.response.LiveFixesResponse
import com.altatix.client.response.LiveProblemsResponse
import kotlinx.coroutines.flow.Flow

/** The live problem engine: check, watch, and fix. */
interface LiveProblems {
    suspend fun check(request: LiveCheckRequest): LiveCheckResponse?

    fun watch(): Flow<LiveProblemsResponse>

    suspend fun fixes(request: LiveFixesRequest): LiveFixesResponse?

    suspend fun fix(request: LiveFixRequest): LiveFixedResponse?

    suspend fun forget(file: String)
}
