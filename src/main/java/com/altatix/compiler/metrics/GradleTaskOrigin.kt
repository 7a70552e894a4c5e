package com.altatix.compiler.metrics

import com.altatix.compiler.structure.panel.GradleTaskCatalog
import com.altatix.projectmodel.gradle.GradlePlugin
import com.altatix.projectmodel.gradle.GradleScript

/**
 * Which **applied plugin** registers which tasks: name patterns per plugin family first, then the
 * task list of [GradleTaskCatalog] for the plugin itself.
 */
object GradleTaskOrigin {
    /**
     * Catalog tasks for an empty plugin set; brings() never credits these names to a plugin unless
     * a pattern matches first.
     */
    private val EVERY = GradleTaskCatalog.tasks(emptySet(), true, true).map { it.name }.toSet()

    /** Plugins on which Kotlin compilations exist as tasks. */
    private val KOTLIN = setOf(
        "org.jetbrains.kotlin.jvm",
        "org.jetbrains.kotlin.android",
        "org.jetbrains.kotlin.multiplatform",
        "kotlin-dsl",
        "org.gradle.kotlin.kotlin-dsl",
    )

    /** Plugins on which the Java compiler exists. */
    private val JAVA = setOf(
        "java",
        "java-library",
        "java-gradle-plugin",
        "groovy",
        "scala",
        "application",
        // Kotlin and Spring Boot add JavaCompile tasks too.
        "org.jetbrains.kotlin.jvm",
        "org.springframework.boot",
        "io.ktor.plugin",
        "kotlin-dsl",
        "org.gradle.kotlin.kotlin-dsl",
    )

    /** Plugin sets paired with the names of the tasks they bring. */
    private val PATTERNS = listOf(
        KOTLIN to Regex("compile\\w*Kotlin\\w*"),
        setOf("com.google.devtools.ksp") to Regex("ksp\\w*"),
        setOf("org.jetbrains.kotlin.kapt", "kotlin-kapt") to Regex("kapt\\w*"),
        JAVA to Regex("compile\\w*Java|process\\w*Resources|\\w*[cC]lasses|jar|test|javadoc"),
    )

    /**
     * True when [plugin] brings [task]: a matching pattern above answers first; a task that exists
     * without any plugin is never attributed to one; otherwise the catalog's tasks for [plugin]
     * decide.
     */
    fun brings(plugin: String, task: String): Boolean {
        // A pattern must match the whole name and is checked before EVERY, so "test" or "jar"
        // still count for a JAVA plugin, and "compileTestKotlin" for KOTLIN.
        if (PATTERNS.any { (plugins, names) -> plugin in plugins && names.matches(task) }) return true
        if (task in EVERY) return false
        // Reached only for names no pattern covers that do not exist without plugins.
        return GradleTaskCatalog.tasks(setOf(plugin), false, false).any { it.name == task }
    }

    /**
     * Where [task] enters the build: a registration in the build file itself, a plugin this build
     * applies, a convention plugin one of them applies, or the root project's
     * `subprojects {}`/`allprojects {}` block. [aliases] resolves catalog aliases
     * (`alias(libs.plugins.kotlin.jvm)`) to the plugin id. Null when none of these brings the task.
     */
    fun find(
        task: String,
        own: GradleScript,
        top: GradleScript?,
        aliases: Map<String, String> = emptyMap(),
        convention: (String) -> GradleScript? = { null },
    ): TaskOrigin? {
        // A registration in this file wins over every plugin.
        own.tasks.firstOrNull { it.name == task }
            ?.let { return TaskOrigin(it.line, "$task is registered in this build file.") }
        // An alias missing from aliases falls back to its raw catalog name as the id.
        fun id(plugin: GradlePlugin) = if (plugin.alias) aliases[plugin.id] ?: plugin.id else plugin.id
        fun named(plugin: GradlePlugin) = if (plugin.alias) "libs.plugins.${plugin.id} (${id(plugin)})" else id(plugin)
        // Without a top script this file is the root, so its own `allprojects {}` plugins count too.
        val applied = own.plugins + if (top == null) own.forAll else emptyList()
        // Declaration order decides: the first applied plugin that brings the task is reported.
        applied.firstOrNull { brings(id(it), task) }?.let {
            return TaskOrigin(it.line, "The plugin ${named(it)} applied here brings $task.")
        }
        // The line that carries the plugin is the `plugins {}` line in the build that applies the convention.
        for (plugin in applied) {
            // Only one convention level is followed: its own plugins are checked, not conventions
            // they apply.
            convention(id(plugin))?.plugins?.let { plugins ->
                plugins.firstOrNull { brings(id(it), task) }?.let {
                    return TaskOrigin(
                        plugin.line,
                        "${id(plugin)}, a convention plugin of buildSrc applied here, applies ${
                            named(it)
                        }, which brings $task.",
                    )
                }
            }
        }
        val from = top ?: return null
        // Lines reported from here belong to the top script, not this file; subprojects is checked
        // before allprojects.
        from.forSubprojects.firstOrNull { brings(id(it), task) }?.let {
            return TaskOrigin(it.line, "The build's top script applies ${named(it)} to every module (subprojects {}), which brings $task.", true)
        }
        from.forAll.firstOrNull { brings(id(it), task) }?.let {
            return TaskOrigin(it.line, "The build's top script applies ${named(it)} to every project (allprojects {}), which brings $task.", true)
        }
        return null
    }
}
