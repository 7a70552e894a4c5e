package com.altatix.projectmodel.gradle

/**
 * What one build script declares: the plugins it applies to itself, to all projects and to its
 * subprojects, and the tasks it registers. `GradleScript()` stands for "no script".
 */
data class GradleScript(
    val plugins: List<GradlePlugin> = emptyList(),
    val forAll: List<GradlePlugin> = emptyList(),
    val forSubprojects: List<GradlePlugin> = emptyList(),
    val tasks: List<Task> = emptyList(),
) {
    /** A task the script registers at [line], with the group and description it assigns. */
    data class Task(val name: String, val line: Int, val group: String? = null, val description: String? = null)

    /** True when a plugin applied here, with catalog [aliases] resolved, makes the module runnable. */
    fun runs(aliases: Map<String, String>): Boolean =
        plugins.any { (if (it.alias) aliases[it.id] ?: it.id else it.id) in RUNNABLE }

    private companion object {
        val RUNNABLE = setOf("application", "com.android.application", "org.springframework.boot", "io.ktor.plugin")
    }
}
