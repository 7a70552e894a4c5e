package com.altatix.compiler.structure

import com.altatix.client.Json
import kotlinx.coroutines.runBlocking
import kotlin.test.Test

class ProbeScratchTest {
    @Test
    fun probe() = runBlocking {
        val kinds = mapOf("gradle" to Samples.gradle, "maven" to Samples.maven, "cargo" to Samples.cargo, "go" to Samples.go, "cmake" to Samples.cmake,
            "make" to Samples.make, "node" to Samples.node, "python" to Samples.python, "swift" to Samples.swift, "xcode" to Samples.xcode, "bazel" to Samples.bazel)
        for ((kind, files) in kinds) {
            StructureFolder(files).use { f ->
                val list = f.list()
                java.io.File("/tmp/probe.txt").appendText("\n" + "=== $kind: " + list.projects.map { "${it.id} ${it.kind} ${it.label} ${it.icon} ${it.manifest} ${it.manager} ${it.modules}" })
                for (p in list.projects) {
                    val nodes = f.tree(p.id)
                    java.io.File("/tmp/probe.txt").appendText("\n" + Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(nodes).lines().filter { "\"id\"" in it || "dependencyKey" in it || "\"source\"" in it || "\"detail\"" in it }.joinToString("\n"))
                }
            }
        }
    }
}
