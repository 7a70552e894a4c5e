package com.altatix.compiler.metrics

/**
 * The span of one measured build: the instants it ran between.
 *
 * @property startedAt when the build started.
 * @property endedAt when the build ended.
 */
public data class BuildSpan(val startedAt: Long, val endedAt: Long)
