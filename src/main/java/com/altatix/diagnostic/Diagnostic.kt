package com.altatix.diagnostic

/**
 * One problem a tool reported: the [path] as the tool wrote it (null when it names no file), a 1-based
 * [line] and [column], its [severity], [message] and the tool's [code] for it when it gives one.
 */
data class Diagnostic(
    val path: String?,
    val line: Int,
    val column: Int?,
    val severity: Severity,
    val message: String,
    val code: String? = null,
    val endLine: Int? = null,
    val endColumn: Int? = null,
) {
    enum class Severity { ERROR, WARNING, INFO }
}
