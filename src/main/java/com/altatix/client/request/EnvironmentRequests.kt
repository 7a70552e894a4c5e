package com.altatix.client.request

/** The project an environment request is about. */
data class EnvironmentProjectRequest(
    val id: String,
    val kind: String,
    val dir: String,
    val manifest: String,
)

/** Store a choice of [kind] for the project; a null [value] clears it. */
data class EnvironmentChoiceRequest(
    val project: EnvironmentProjectRequest,
    val kind: String,
    val value: String? = null,
)

/** Run the fix of the check named [key]. */
data class EnvironmentFixRequest(
    val project: EnvironmentProjectRequest,
    val key: String,
)

/** Run [definition] under the project's toolchains, as the run named [key]. */
data class EnvironmentRunRequest(
    val project: EnvironmentProjectRequest,
    val definition: RunConfigurationRequest,
    val key: String,
)
