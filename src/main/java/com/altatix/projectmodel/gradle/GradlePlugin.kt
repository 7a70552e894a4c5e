package com.altatix.projectmodel.gradle

/**
 * A plugin a build script applies at [line]. For a catalog [alias], [id] is the accessor after
 * `libs.plugins.` (for example "kotlin.jvm"), to be resolved through the version catalog.
 */
data class GradlePlugin(val id: String, val line: Int, val alias: Boolean = false)
