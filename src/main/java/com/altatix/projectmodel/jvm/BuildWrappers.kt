package com.altatix.projectmodel.jvm

import com.altatix.projectmodel.ProjectFiles

/** The Gradle and Maven wrapper scripts a project keeps beside its build. */
object BuildWrappers {
    /** The absolute path of `<dir>/gradlew` when the project has one. */
    fun gradleWrapper(dir: String, files: ProjectFiles): String? =
        ProjectFiles.join(dir, "gradlew").takeIf(files::exists)
            ?.let { files.root.resolve(it).toAbsolutePath().normalize().toString() }

    /** The Gradle launcher for a run in [dir]: "./gradlew" when the wrapper sits there, else "gradle". */
    fun gradle(dir: String, files: ProjectFiles): String =
        if (gradleWrapper(dir, files) != null) "./gradlew" else "gradle"

    /** The Maven launcher for a run in [dir]: the nearest `mvnw` at or above it, relative to [dir], else "mvn". */
    fun maven(dir: String, files: ProjectFiles): String {
        val up = files.upwards(dir).indexOfFirst { files.exists(ProjectFiles.join(it, "mvnw")) }
        if (up < 0) return "mvn"
        return if (up == 0) "./mvnw" else "../".repeat(up) + "mvnw"
    }
}
