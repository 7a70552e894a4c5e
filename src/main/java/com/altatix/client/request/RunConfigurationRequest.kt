package com.altatix.client.request

/**
 * A run entry: what it launches, the directory it runs in (relative to the folder, `.` for the root),
 * the environment it adds, and the toolchain that owns it.
 */
data class RunConfigurationRequest(
    val name: String,
    val launch: RunLaunch,
    val cwd: String,
    val env: Map<String, String> = emptyMap(),
    val icon: String? = null,
    val toolchain: String? = null,
)
