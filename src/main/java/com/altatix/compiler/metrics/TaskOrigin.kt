package com.altatix.compiler.metrics

/**
 * Where and why a target is compiled — the task's origin.
 */
data class TaskOrigin(val line: Int, val why: String, val top: Boolean = false)
