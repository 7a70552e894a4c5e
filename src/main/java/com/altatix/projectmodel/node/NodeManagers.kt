package com.altatix.projectmodel.node

import com.altatix.projectmodel.ProjectFiles
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/** Which package manager installs a package.json, and from which folder. */
object NodeManagers {
    private val JSON: JsonMapper = JsonMapper.builder().build()
    private val MANAGERS = setOf("npm", "pnpm", "yarn", "bun")

    /**
     * The program ("npm", "pnpm", "yarn" or "bun") for the package.json at [manifest]: the
     * `packageManager` field of the manifest or of its workspace root, else the nearest lockfile
     * at or above it, else a pnpm workspace file, else npm.
     */
    fun manager(manifest: String, project: ProjectFiles): String {
        val dir = ProjectFiles.parent(manifest)
        val root = installDir(manifest, project)
        listOf(manifest, ProjectFiles.join(root, "package.json")).forEach { path ->
            declared(path, project)?.let { return it }
        }
        for (at in project.upwards(dir)) {
            NodeLockfiles.NAMES.firstOrNull { project.exists(ProjectFiles.join(at, it)) }
                ?.let { return NodeLockfiles.manager(it)!! }
            if (project.exists(ProjectFiles.join(at, "pnpm-workspace.yaml"))) return "pnpm"
        }
        return "npm"
    }

    /**
     * The folder to install from: the nearest one at or above the manifest holding a lockfile, a
     * `pnpm-workspace.yaml` or a package.json with "workspaces"; else the manifest's own folder.
     */
    fun installDir(manifest: String, project: ProjectFiles): String {
        val dir = ProjectFiles.parent(manifest)
        return project.upwards(dir).firstOrNull { at ->
            NodeLockfiles.NAMES.any { project.exists(ProjectFiles.join(at, it)) } ||
                project.exists(ProjectFiles.join(at, "pnpm-workspace.yaml")) ||
                json(ProjectFiles.join(at, "package.json"), project)?.has("workspaces") == true
        } ?: dir
    }

    /** The manager a package.json names in `packageManager` ("pnpm@9.1.0+sha…" gives "pnpm"). */
    private fun declared(path: String, project: ProjectFiles): String? =
        json(path, project)?.path("packageManager")?.asString()?.substringBefore('@')?.trim()?.takeIf { it in MANAGERS }

    private fun json(path: String, project: ProjectFiles): JsonNode? =
        project.read(path)?.let { runCatching { JSON.readTree(it) }.getOrNull() }
}
