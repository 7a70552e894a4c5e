package com.altatix.runner.toolchain

import com.altatix.projectmodel.ProjectFiles

/** A kind of project whose runs can be suggested from its files alone. */
interface RunToolchain {
    val id: String

    /** The runs the project of [manifest] offers, read from [files] without running anything. */
    fun suggest(manifest: String, files: ProjectFiles): List<RunSuggestion>
}
