package com.altatix.client.request

/**
 * How a run starts: `exec` runs [executable] with [args]; `shell` hands [command] to the shell in
 * [executable]; `group` starts other entries and runs nothing itself.
 */
data class RunLaunch(
    val mode: String = "exec",
    val executable: String? = null,
    val args: List<String> = emptyList(),
    val command: String? = null,
)
