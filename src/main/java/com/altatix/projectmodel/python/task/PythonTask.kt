package com.altatix.projectmodel.python.task

/**
 * A task the project's configuration implies (test, lint, type check, build), run as [command] (its
 * first word may be an absolute interpreter path). [file] and [line] point at what configures it;
 * [missing] is the task's own note on what it lacks; [needs] maps further programs it calls to why.
 */
data class PythonTask(
    val id: String,
    val label: String,
    val detail: String?,
    val command: List<String>,
    val env: Map<String, String> = emptyMap(),
    val file: String? = null,
    val line: Int? = null,
    val missing: String? = null,
    val needs: Map<String, String> = emptyMap(),
)
