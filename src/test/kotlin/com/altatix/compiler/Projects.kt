package com.altatix.compiler

import com.altatix.client.response.BuildUnitResponse
import com.altatix.runner.Runner
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/** A temp folder holding [files] (path to text), and the listing a caller would pass with it. */
internal class Project(vararg files: Pair<String, String>) {
    val root: Path = Files.createTempDirectory("compiler-test").toRealPath()
    val files: List<String> = files.map { it.first }

    init {
        files.forEach { (path, text) -> write(path, text) }
    }

    fun write(path: String, text: String) {
        val file = root.resolve(path)
        Files.createDirectories(file.parent)
        Files.writeString(file, text)
    }
}

internal val DONE = setOf("passed", "failed", "stopped")

internal fun compiler(): DefaultCompiler =
    DefaultCompiler(Runner(), meterRoot = Files.createTempDirectory("compiler-meters"))

internal fun DefaultCompiler.unit(root: Path, id: String): BuildUnitResponse? =
    statuses.value.firstOrNull { it.root == root.toString() }?.units?.firstOrNull { it.id == id }

/** Waits until the unit's state is one of [states], and returns the unit. */
internal suspend fun DefaultCompiler.reach(
    root: Path,
    id: String,
    states: Set<String> = DONE,
    seconds: Long = 120,
): BuildUnitResponse = withTimeout(seconds * 1000) {
    statuses.first { list ->
        list.firstOrNull { it.root == root.toString() }?.units?.any { it.id == id && it.state in states } == true
    }
    unit(root, id)!!
}
