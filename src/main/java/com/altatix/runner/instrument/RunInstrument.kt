package com.altatix.runner.instrument

import com.altatix.client.request.RunConfigurationRequest
import java.nio.file.Path

/** Decides, before a run starts, whether and how it is measured. */
interface RunInstrument {
    /** A probe for the run [key] of folder [root] about to launch [definition], or null to leave it unmeasured. */
    fun probe(root: Path, key: String?, definition: RunConfigurationRequest): RunProbe?
}
