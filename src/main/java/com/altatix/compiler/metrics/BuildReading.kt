package com.altatix.compiler.metrics

/**
 * Reads what a build leaves behind.
 */
public interface BuildReading {

  /** A line of process output; ignored by default. */
  public fun line(text: String) {}

  /** Everything the build left behind, turned into one measurement. */
  public fun result(span: BuildSpan): BuildMeasurement
}
