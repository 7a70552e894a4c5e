package com.altatix.compiler.metrics

import com.altatix.compiler.BuildCheck
import java.nio.file.Path

/**
 * Collects detailed metrics for one of a unit's builds.
 */
public interface BuildMeter {

  /**
   * Arranges for the build at [check] to write its report, and its timings, into [folder].
   */
  public fun instrument(check: BuildCheck, folder: Path): BuildCheck

  /** The reading of what the build leaves behind in [folder]. */
  public fun reading(folder: Path): BuildReading
}
