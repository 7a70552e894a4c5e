package com.altatix.runner.toolchain

import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.node.NodeManagers

/** Node.js projects. */
class NodeToolchain {
    /** The package manager (`npm`, `pnpm`, `yarn`, `bun`) of the package.json at [manifest]. */
    fun manager(manifest: String, files: ProjectFiles): String = NodeManagers.manager(manifest, files)
}
