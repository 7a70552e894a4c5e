package com.altatix.client.response

import com.altatix.client.request.RunConfigurationRequest

/**
 * A node of a project's build panel. [source] says where it was read from (`files`, `sync`);
 * [dependencyKey] is the graph key the client sends back to open a dependency tree.
 */
data class BuildPanelNodeResponse(
    val id: String,
    val label: String,
    val kind: String,
    val detail: String? = null,
    val source: String? = null,
    val children: List<BuildPanelNodeResponse> = emptyList(),
    val run: RunConfigurationRequest? = null,
    val actions: Map<String, RunConfigurationRequest> = emptyMap(),
    val file: String? = null,
    val line: Int? = null,
    val dependency: DependencyNodeResponse? = null,
    val dependencyKey: String? = null,
    val version: String? = null,
    val scopeId: String? = null,
    val disabled: String? = null,
    val note: String? = null,
)

/** A dependency as a panel node shows it. */
data class DependencyNodeResponse(
    val coordinate: String,
    val kind: String,
    val version: String? = null,
    val scope: String? = null,
    val requested: String? = null,
    val resolved: String? = null,
    val deduplicated: Boolean = false,
    val brings: Int? = null,
    val error: String? = null,
    val transitive: Boolean? = null,
)

/** A folder's projects and git repositories. */
data class StructureResponse(
    val root: String,
    val projects: List<StructureProjectResponse>,
    val repositories: List<StructureRepositoryResponse>,
)

/** One project of a folder, its build unit if it has one, and its language servers. */
data class StructureProjectResponse(
    val id: String,
    val kind: String,
    val label: String,
    val icon: String,
    val name: String,
    val dir: String,
    val manifest: String,
    val build: BuildUnitResponse?,
    val servers: List<StructureServerResponse>,
    val holding: String? = null,
    val modules: List<StructureModuleResponse> = emptyList(),
    val revision: String? = null,
    val syncedAt: Long? = null,
    val stale: Boolean = false,
    val manager: String? = null,
    val syncing: String? = null,
    val failure: String? = null,
)

/** A language server of a project and its state. */
data class StructureServerResponse(
    val language: String,
    val state: String,
    val detail: String? = null,
    val problem: String? = null,
    val installable: Boolean = false,
    val syncingSince: Long? = null,
    val lastSyncMillis: Long? = null,
)

/** A git repository in the folder. */
data class StructureRepositoryResponse(
    val dir: String,
    val name: String,
    val branch: String?,
)

/** A Gradle subproject; [application] when it applies an application plugin. */
data class StructureModuleResponse(
    val path: String,
    val name: String,
    val dir: String,
    val application: Boolean = false,
)

/** A project's build panel at a revision. */
data class StructureTreeResponse(
    val id: String,
    val revision: String,
    val nodes: List<BuildPanelNodeResponse>,
)

/** One dependency graph of a project as a tree; empty when the graph is not there. */
data class DependencyTreeResponse(
    val id: String,
    val graph: String,
    val nodes: List<BuildPanelNodeResponse> = emptyList(),
    val libraries: Int? = null,
)

/** The language server syncs of one project and language. */
data class ServerSyncHistoryResponse(
    val project: String,
    val language: String,
    val runs: List<ServerSyncResponse>,
)

/** One finished language server sync. */
data class ServerSyncResponse(
    val kind: String,
    val startedAt: Long,
    val endedAt: Long,
    val millis: Long,
    val task: String?,
    val outcome: String,
)
