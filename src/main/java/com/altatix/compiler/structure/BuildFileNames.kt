package com.altatix.compiler.structure

import com.altatix.compiler.bazel.BazelWorkspaces
import com.altatix.projectmodel.SkippedFolders

/** Which workspace files deserve a reconcile — the build files that decide the shape of the project. */
internal object BuildFileNames {

    private val NAMES = setOf(
        // Gradle
        "settings.gradle", "settings.gradle.kts",
        "build.gradle", "build.gradle.kts",
        "gradle.properties",
        "libs.versions.toml",
        // Maven, JS, Deno
        "pom.xml",
        "package.json", "pnpm-workspace.yaml", "tsconfig.json", "deno.json",
        // Rust, Go, Python
        "Cargo.toml", "go.mod", "go.work",
        "pyproject.toml", "setup.py", "setup.cfg", "requirements.txt", "Pipfile",
        // Swift and Xcode
        "Package.swift", "Project.swift", "project.yml", "project.pbxproj",
        // Make and CMake
        "Makefile", "makefile", "GNUmakefile", "CMakeLists.txt", "CMakePresets.json", "CMakeUserPresets.json",
        // justfiles
        "justfile", "Justfile", ".justfile",
        // Bazel
        ".bazelversion",
    ) + BazelWorkspaces.MARKERS + BazelWorkspaces.BUILD_FILES

    /**
     * Whether a change at [path] can alter the project structure: a known build file (or a
     * `.bzl` / `.cmake` file) outside skipped folders and outside any `bazel-*` output folder.
     */
    fun decides(path: String): Boolean {
        // Only folder segments are checked for `bazel-`, so a file whose own name starts with
        // `bazel-` is still judged by name below.
        if (SkippedFolders.skipped(path) ||
            path.split('/').dropLast(1).any { it.startsWith("bazel-") }
        ) return false
        // A path without '/' is taken whole as the name.
        val name = path.substringAfterLast('/')
        // Any `.bzl` or `.cmake` file counts, whatever its name; other files must match a listed
        // name exactly.
        return name in NAMES || name.endsWith(".bzl") || name.endsWith(".cmake")
    }
}
