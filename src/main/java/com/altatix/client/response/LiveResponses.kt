package com.altatix.client.response

/** The state of a live check: `none`, `unavailable` or `checking`. */
data class LiveCheckResponse(
    val status: String,
    val language: String? = null,
    val unavailable: String? = null,
    val installable: Boolean = false,
    val progress: String? = null,
)

/** The fixes offered for a range, or why none can be. */
data class LiveFixesResponse(
    val fixes: List<LiveFixResponse> = emptyList(),
    val unavailable: String? = null,
)

/** One offered fix; [kind] is the LSP code action kind. */
data class LiveFixResponse(
    val id: String,
    val title: String,
    val kind: String? = null,
    val preferred: Boolean = false,
)

/** What a fix changed: the edits to the open file, and the other files it saved. */
data class LiveFixedResponse(
    val editedFile: List<List<LiveEditResponse>>,
    val otherFiles: List<String>,
)

/** One text edit, with 0-based LSP positions. */
data class LiveEditResponse(
    val line: Int,
    val character: Int,
    val endLine: Int,
    val endCharacter: Int,
    val text: String,
)

/** A file's live problems at a revision; [elapsed] in ms. */
data class LiveProblemsResponse(
    val file: String,
    val revision: Long,
    val server: String,
    val problems: List<ProblemResponse>,
    val elapsed: Long,
)
