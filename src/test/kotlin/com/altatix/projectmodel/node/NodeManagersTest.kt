package com.altatix.projectmodel.node

import com.altatix.projectmodel.ProjectFiles
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals

class NodeManagersTest {

    private fun write(root: Path, vararg files: Pair<String, String>): ProjectFiles {
        for ((path, text) in files) root.resolve(path).also { it.parent.createDirectories() }.writeText(text)
        return ProjectFiles(root, files.map { it.first })
    }

    @Test
    fun `workspace root, packageManager field and lockfiles decide`(@TempDir root: Path) {
        val files = write(
            root,
            // A yarn workspace whose root names its manager; the member has none.
            "web/package.json" to """{ "private": true, "workspaces": ["packages/*"], "packageManager": "yarn@4.1.0+sha512.abc" }""",
            "web/packages/ui/package.json" to """{ "name": "ui" }""",
            // A pnpm workspace known by its workspace file only.
            "mono/pnpm-workspace.yaml" to "packages:\n  - 'apps/*'\n",
            "mono/apps/site/package.json" to """{ "name": "site" }""",
            // A standalone package with a bun lockfile, one with nothing, one unreadable.
            "tool/package.json" to """{ "name": "tool" }""",
            "tool/bun.lock" to "{}",
            "plain/package.json" to """{ "name": "plain" }""",
            "broken/package.json" to "{ not json",
        )
        assertEquals("web", NodeManagers.installDir("web/packages/ui/package.json", files))
        assertEquals("yarn", NodeManagers.manager("web/packages/ui/package.json", files))
        assertEquals("mono", NodeManagers.installDir("mono/apps/site/package.json", files))
        assertEquals("pnpm", NodeManagers.manager("mono/apps/site/package.json", files))
        assertEquals("tool" to "bun", NodeManagers.installDir("tool/package.json", files) to NodeManagers.manager("tool/package.json", files))
        assertEquals("plain" to "npm", NodeManagers.installDir("plain/package.json", files) to NodeManagers.manager("plain/package.json", files))
        assertEquals("npm", NodeManagers.manager("broken/package.json", files))

        // A lockfile at the top of the tree makes it the install folder of every package below.
        write(root, "package-lock.json" to "{}")
        assertEquals("", NodeManagers.installDir("plain/package.json", files))
        assertEquals("npm", NodeManagers.manager("plain/package.json", files))
    }
}
