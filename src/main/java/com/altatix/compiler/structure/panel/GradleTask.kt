package com.altatix.compiler.structure.panel

/**
 * A Gradle task runnable in one project.
 *  - [name]: the task's name.
 *  - [group]: the task's group.
 *  - [description]: the task's description; null when it has none.
 *  - [file]/[line]: where the task is declared; null when unknown.
 */
data class GradleTask(
    val name: String,
    val group: String,
    val description: String? = null,
    val file: String? = null,
    val line: Int? = null,
)
