/*
 * Adapts DefaultCompiler to RunMeasures. Units come from the compiler's state entry whose root
 * equals the path string. Kept measures are stored in the compiler's measures map and then
 * reported through measured.
 */
package com.altatix.compiler

import com.altatix.client.response.BuildMeasureResponse
import com.altatix.compiler.metrics.run.RunMeasures

import java.nio.file.Path

import kotlinx.coroutines.launch

class DefaultCompilerRunMeasures(
    private val compiler: DefaultCompiler,
) : RunMeasures {
    override fun units(root: Path): List<BuildUnit> {
        val existing = compiler
            .state
            .value
            .firstOrNull {
                it.root == root.toString()
            }

        // If no state entry matches, the result is an empty list.
        return existing
            ?.units
            .orEmpty()
            .map {
                BuildUnit(
                    tool = it.tool,
                    dir = it.dir,
                    manifest = it.manifest,
                    name = it.name,
                )
            }
    }

    override fun keep(root: Path, measure: BuildMeasureResponse) {
        compiler.measures.put(root.toString(), measure)
        // measured runs on the compiler's scope, so keep can return before it finishes; the map
        // write above is already done.
        compiler.scope.launch { compiler.measured(root, measure.unit) }
    }
}
