package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest

/**
 * A run a toolchain suggests, named `"<project>: <label>"`. A [setup] run (its text says what it
 * prepares) is a one-time step rather than a run to keep; [actions] are further runs by name.
 */
data class RunSuggestion(
    val definition: RunConfigurationRequest,
    val setup: String? = null,
    val actions: Map<String, RunConfigurationRequest>? = null,
)
