/*
 * Holds one unit's build state, timing, command, problems and hashes; defaults describe a unit
 * never built, at revision 0.
 */
package com.altatix.compiler.store

data class BuildRecord(
    val state: String = "not_built",
    val startedAt: Long? = null,
    val endedAt: Long? = null,
    val runId: String? = null,
    val command: List<String> = emptyList(),
    val error: String? = null,
    val hint: String? = null,
    val problems: List<StoredProblem> = emptyList(),
    val hashes: Map<String, String> = emptyMap(),
    val revision: Long = 0,
)
