package com.altatix.compiler.store

/**
 * One diagnostic reported for a location in this project's code.
 */
data class StoredProblem(
    val path: String,
    val line: Int,
    val column: Int? = null,
    val endLine: Int? = null,
    val endColumn: Int? = null,
    val severity: String,
    val message: String,
    val code: String? = null,
)
