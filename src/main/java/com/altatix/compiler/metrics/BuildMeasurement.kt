package com.altatix.compiler.metrics

import com.altatix.client.response.BuildPhaseResponse
import com.altatix.client.response.BuildStepResponse

/**
 * What one build run measured.
 *
 * @property steps steps the build measured.
 * @property phases phases the build measured.
 */
public data class BuildMeasurement(
  val steps: List<BuildStepResponse> = emptyList(),
  val phases: List<BuildPhaseResponse> = emptyList(),
) {

  /** True when anything was measured; false for [NONE]. */
  public val measured: Boolean
    get() = steps.isNotEmpty() || phases.isNotEmpty()

  /**
   * NONE is the fallback measure uses when there is no reading or reading the report fails; its
   * measured is false.
   */
  public companion object {

    /** An empty measurement: what remains when no meter ran or reading failed. */
    public val NONE: BuildMeasurement = BuildMeasurement()
  }
}
