package com.altatix.client.response

/** One problem, with 1-based positions. */
data class ProblemResponse(
    val unit: String,
    val path: String,
    val line: Int,
    val column: Int? = null,
    val endLine: Int? = null,
    val endColumn: Int? = null,
    val severity: String,
    val message: String,
    val code: String? = null,
    val tool: String,
    val stale: Boolean = false,
    val tags: List<String> = emptyList(),
)

/** A folder's problems, and the files edited since the build that reported them (project paths). */
data class ProblemsResponse(
    val problems: List<ProblemResponse>,
    val stale: List<String>,
)
