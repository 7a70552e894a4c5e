package com.altatix.runner.instrument

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunResponse

/** Watches one run: the runner launches [definition] in place of the one asked for, hands over its output, then its end. */
interface RunProbe {
    val definition: RunConfigurationRequest

    /** One chunk of output from [stream] (`stdout`, `stderr`). */
    fun output(stream: String, text: String)

    /** The run as it ended, once, also when it could not launch. */
    fun ended(run: RunResponse)
}
