package com.altatix.compiler.metrics.run

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.compiler.BuildCheck
import com.altatix.compiler.BuildTools
import com.altatix.compiler.metrics.BuildMetering
import com.altatix.projectmodel.ProjectFiles
import com.altatix.runner.instrument.RunInstrument
import com.altatix.runner.instrument.RunProbe
import java.nio.file.Path
import java.util.UUID

/**
 * Meters the runs a user starts that drive a known build tool: the run is instrumented by the meter of the unit
 * it runs in, and its measure is kept under that unit as a `run`.
 */
class RunMetrics(
    private val tools: BuildTools,
    private val measures: RunMeasures,
    private val root: Path,
    private val now: () -> Long,
) : RunInstrument {

    override fun probe(root: Path, key: String?, definition: RunConfigurationRequest): RunProbe? {
        // The compiler's own builds and installs are measured where they are started.
        if (key != null && (key.startsWith("build:") || key.startsWith("install:"))) return null
        val command = RunCommands.of(definition)
        val tool = command.tool ?: return null
        // Measures are kept under the folder's real path, the key the compiler's metrics read.
        val folder = runCatching { root.toRealPath() }.getOrDefault(root)
        val cwd = definition.cwd.removePrefix("./").trimEnd('/').let { if (it == ".") "" else it }
        val project = ProjectFiles(folder, emptyList())
        val unit = RunUnits.owner(measures.units(folder), cwd, tool)
            ?: RunUnits.owner(RunUnits.around(project, cwd, tools), cwd, tool)
            ?: return null
        val meter = runCatching { tools.tool(unit.tool)?.meter(unit, project) }.getOrNull()
        // A keyed run reuses its report folder each time; a run without a key gets its own.
        val id = key?.let { UUID.nameUUIDFromBytes("$folder\n$it".toByteArray()) } ?: UUID.randomUUID()
        val metering = BuildMetering(unit, meter, this.root.resolve(id.toString()))
        val check = metering.instrument(BuildCheck(definition.launch, readers = { metering.reader() }, env = definition.env))
        return MeteredRun(definition.copy(launch = check.launch, env = check.env), metering, folder, command.label, measures, now)
    }
}
