package com.altatix.client.response

import com.altatix.client.request.RunConfigurationRequest

/** A project's environment: its checks, the toolchain choice, the stored choices and its variants. */
data class EnvironmentResponse(
    val project: String,
    val checks: List<EnvironmentCheckResponse>,
    val choice: EnvironmentChoiceResponse?,
    val chosen: List<EnvironmentChosenResponse>,
    val variant: VariantResponse? = null,
)

/** One check of what the project needs; [ok] when it is met, else [fix] may set it right. */
data class EnvironmentCheckResponse(
    val key: String,
    val label: String,
    val ok: Boolean,
    val detail: String? = null,
    val fix: EnvironmentFixResponse? = null,
)

/** The fix of a check; a fix with no [run] only says what to do. */
data class EnvironmentFixResponse(
    val label: String,
    val run: RunConfigurationRequest? = null,
)

/** A toolchain choice: the homes found, the one chosen, and the one actually [used]. */
data class EnvironmentChoiceResponse(
    val kind: String,
    val options: List<String> = emptyList(),
    val chosen: String? = null,
    val used: String? = null,
)

/** A stored choice of the project. */
data class EnvironmentChosenResponse(
    val kind: String,
    val value: String,
)

/** The build variants a project offers. */
data class VariantResponse(
    val options: List<String>,
)
