package com.altatix.client.response

import com.altatix.client.request.RunConfigurationRequest
import com.fasterxml.jackson.annotation.JsonIgnore

/** One run the runner knows. */
data class RunResponse(
    val id: String,
    val state: String,
    val startedAt: Long,
    val endedAt: Long? = null,
    val exitCode: Int? = null,
    val error: String? = null,
    val command: List<String> = emptyList(),
) {
    /** A run has ended once its end time is set. */
    @get:JsonIgnore
    val ended: Boolean
        get() = endedAt != null
}

/** A page of a run's output. */
data class RunOutputResponse(
    val events: List<RunOutputEvent>,
)

/** A piece of output from one stream (`stdout`, `stderr`); it may hold several or partial lines. */
data class RunOutputEvent(
    val stream: String,
    val text: String,
)

/** A saved run configuration. */
data class RunConfigurationResponse(
    val id: String,
    val definition: RunConfigurationRequest,
    val updatedAt: Long,
)
