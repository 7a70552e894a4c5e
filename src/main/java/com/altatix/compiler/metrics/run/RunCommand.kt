package com.altatix.compiler.metrics.run

/**
 * A run's tool and the label of its command, read from its launch. The tool is null when the launch drives no
 * known build tool.
 */
data class RunCommand(val tool: String?, val label: String)
