/*
 * Routes a run's output into one line feed per stream, each built over the metering reader. When
 * the run ends, it flushes every feed, then either closes the metering or records the run's
 * outcome as a measure.
 */
package com.altatix.compiler.metrics.run

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunResponse
import com.altatix.compiler.metrics.BuildMetering
import com.altatix.compiler.metrics.BuildSpan
import com.altatix.diagnostic.LineFeed
import com.altatix.runner.instrument.RunProbe

import java.nio.file.Path

/**
 * Reads one run's output line by line and measures its outcome as a run. Each output stream gets its own feed.
 */
class MeteredRun(
    override val definition: RunConfigurationRequest,
    private val metering: BuildMetering,
    private val root: Path,
    private val label: String,
    private val measures: RunMeasures,
    private val now: () -> Long,
) : RunProbe {
    private val feeds = HashMap<String, LineFeed>()

    override fun output(stream: String, text: String) {
        feeds.getOrPut(stream) { LineFeed(metering.reader()) }.text(text)
    }

    override fun ended(run: RunResponse) {
        feeds.values.forEach { it.end() }
        // A run that failed to launch records no measure; the metering is closed instead.
        if (run.state == "launch_failed") return metering.close()
        val result = when (run.state) {
            "exited" -> "passed"
            "stopped" -> "stopped"
            else -> "failed"
        }
        // A run that has no end time yet is measured up to the current clock value.
        val measure = metering.measure(run.id, BuildSpan(run.startedAt, run.endedAt ?: now()), result)
        measures.keep(root, measure.copy(kind = "run", name = label, command = run.command))
    }
}
