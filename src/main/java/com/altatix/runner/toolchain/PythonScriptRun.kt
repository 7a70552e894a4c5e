package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest

/** A script a Python project's tools define ([script]) and the run that starts it ([definition]). */
data class PythonScriptRun(val script: Script, val definition: RunConfigurationRequest) {
    /**
     * The script [name] as the tool ([source]: `project`, `poetry`, `pdm`, `hatch`, `pixi`, `tox`,
     * `nox`) defines it, within [group] (a hatch environment, a pixi feature), with what it runs
     * ([detail]) and where it is written ([file], [line]).
     */
    data class Script(
        val source: String,
        val name: String,
        val group: String? = null,
        val detail: String? = null,
        val file: String? = null,
        val line: Int? = null,
    )
}
