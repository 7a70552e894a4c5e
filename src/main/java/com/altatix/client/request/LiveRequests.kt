package com.altatix.client.request

/** Check an open file; [text] is the editor's text, null to read the file on disk. */
data class LiveCheckRequest(
    val file: String,
    val text: String? = null,
    val revision: Long,
)

/** The fixes offered for a range of an open file (0-based LSP positions). */
data class LiveFixesRequest(
    val file: String,
    val text: String? = null,
    val revision: Long,
    val line: Int,
    val character: Int,
    val endLine: Int,
    val endCharacter: Int,
)

/** Apply one of the fixes last offered. */
data class LiveFixRequest(
    val id: String,
)
