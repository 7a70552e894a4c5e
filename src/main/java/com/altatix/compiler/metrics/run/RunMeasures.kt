package com.altatix.compiler.metrics.run

import com.altatix.client.response.BuildMeasureResponse
import com.altatix.compiler.BuildUnit

import java.nio.file.Path

/**
 * Where the build units of a project come from and where run measures are kept.
 */
interface RunMeasures {
    /** The build units of the project at [root]. */
    fun units(root: Path): List<BuildUnit>

    /** Keeps [measure] for the project at [root]. */
    fun keep(root: Path, measure: BuildMeasureResponse)
}
