package com.altatix.compiler.structure.panel

/**
 * A Gradle project in the build. [path] is the Gradle project path (`:` for the root, `:app` at
 * the root level, `:module-a:app` for a nested one). [dir] is the project's directory. [build] is
 * the project's build file, or null if the project has none. [application] marks a project as a
 * deployable application.
 */
data class GradleProject(
    val path: String,
    val dir: String,
    val build: String?,
    val application: Boolean = false,
) {
    /** The project's display name: its last path segment ("app" for `:module-a:app`). */
    val name: String get() = path.substringAfterLast(':')

    /** The Gradle path of this project's parent — `:` for a root-level module, `:parent` for a
     * nested one, and null for the root project itself (which has no parent). */
    val parent: String? get() = parentOf(path)

    /**
     * Both helpers special-case ROOT because plain string joining breaks there. `:app` has an
     * empty prefix before its last `:`, so parentOf turns that empty string into `:`. Joining `:`
     * and `build` would give `::build`, so task returns the bare name instead.
     */
    companion object {
        /** The Gradle path of the root project. */
        const val ROOT = ":"

        /** The Gradle path of [path]'s parent, or null for the root project. */
        fun parentOf(path: String): String? =
            if (path == ROOT) null else path.substringBeforeLast(':').ifEmpty { ROOT }

        /**
         * The Gradle task path for [task] in the project at [path] — e.g.
         * `task(":module-a:app", "bootRun")` is `:module-a:app:bootRun`, while for the root
         * `task(":", "build")` is just the bare task name `build`.
         */
        fun task(path: String, task: String): String = if (path == ROOT) task else "$path:$task"
    }
}
