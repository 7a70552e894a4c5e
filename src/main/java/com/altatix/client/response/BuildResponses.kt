package com.altatix.client.response

/** A folder's build units with their latest records. */
data class CompilerStatusResponse(
    val root: String,
    val units: List<BuildUnitResponse>,
)

/** One build unit and the state of its last build. */
data class BuildUnitResponse(
    val id: String,
    val tool: String,
    val toolLabel: String,
    val toolIcon: String,
    val name: String,
    val dir: String,
    val manifest: String,
    val state: String,
    val errors: Int,
    val warnings: Int,
    val startedAt: Long?,
    val endedAt: Long?,
    val runId: String?,
    val command: List<String>,
    val error: String?,
    val hint: String?,
    val revision: Long,
    val setup: BuildSetupResponse?,
    val version: Long?,
)

/** What a unit needs installed before it can build, and the command that installs it. */
data class BuildSetupResponse(
    val reason: String,
    val command: String,
)

/** The problems a running build has placed so far; [running] turns false when the build ends. */
data class BuildFoundResponse(
    val root: String,
    val unit: String,
    val runId: String,
    val problems: List<ProblemResponse> = emptyList(),
    val running: Boolean = true,
)

/** One measured build (or metered run, [kind] `run`). */
data class BuildMeasureResponse(
    val id: String,
    val unit: String,
    val tool: String,
    val startedAt: Long,
    val endedAt: Long,
    val state: String,
    val durationMs: Long,
    val measured: Boolean,
    val outcomes: Map<String, Int>,
    val reused: Double?,
    val phases: List<BuildPhaseResponse>,
    val steps: List<BuildStepResponse> = emptyList(),
    val kind: String = "build",
    val name: String? = null,
    val command: List<String> = emptyList(),
)

/**
 * One step of a build: a task, crate, package or project. [name] is the key a task is looked up by;
 * [startOffsetMs] counts from the build's start.
 */
data class BuildStepResponse(
    val name: String,
    val module: String? = null,
    val kind: String,
    val outcome: String,
    val durationMs: Long? = null,
    val startOffsetMs: Long? = null,
    val reason: String? = null,
    val note: String? = null,
)

/** One phase of a build, such as configuration or execution. */
data class BuildPhaseResponse(
    val name: String,
    val durationMs: Long,
)

/** A unit's measured builds, newest first, and the latest one. */
data class BuildMetricsResponse(
    val root: String,
    val unit: String,
    val builds: List<BuildMeasureResponse>,
    val latest: BuildMeasureResponse?,
)

/** One task of a unit across its measured builds, and where it is declared. */
data class BuildTaskResponse(
    val unit: String,
    val name: String,
    val runs: List<BuildTaskRunResponse>,
    val source: BuildTaskSourceResponse?,
)

/** The task in one measured build; the step fields are null when that build did not report it. */
data class BuildTaskRunResponse(
    val id: String,
    val startedAt: Long,
    val outcome: String?,
    val durationMs: Long?,
    val reason: String?,
)

/** Where a task comes from: the file, why it is thought to be there, and the lines shown. */
data class BuildTaskSourceResponse(
    val file: String,
    val why: String,
    val line: Int? = null,
    val startLine: Int? = null,
    val endLine: Int? = null,
    val excerpt: String? = null,
)
