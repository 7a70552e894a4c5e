/*
 * Builds the Maven section of the build panel from parsed POMs without running Maven. It produces
 * lifecycle phase tasks run through the wrapper, a module tree, the plugins of the module's own
 * POM, dependencies grouped by scope for each module, and the run configurations that invoke mvn
 * or mvnw. read creates one MavenPoms and passes it to helpers that recurse through module POMs,
 * with each recursion capped by MAX_DEPTH. Sections that come back null are dropped by
 * listOfNotNull.
 */
package com.altatix.compiler.structure.panel

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.DependencyNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.jvm.BuildWrappers
import com.altatix.projectmodel.maven.MavenDeclared
import com.altatix.projectmodel.maven.MavenPom
import com.altatix.projectmodel.maven.MavenPoms

/**
 * The Maven build panel: POM modules, plus the lifecycle, plugins and scoped dependencies,
 * read from the parsed POMs without running Maven.
 */
class MavenPanelReader : BuildPanelReader {
    override val kinds = setOf(TOOLCHAIN)

    /** Maven wrapper scripts in this folder or any folder above it. */
    override fun layout(project: PanelProject, files: ProjectFiles): List<String> =
        files.upwards(project.dir).map { ProjectFiles.join(it, "mvnw") }.filter(files::exists)

    /** The module's manifest plus every `pom.xml` under its folder that isn't inside a `target` directory. */
    override fun inputs(project: PanelProject, files: ProjectFiles): List<String> {
        // dropLast(1) removes the file name, so only folder names are tested: "a/target/pom.xml"
        // is skipped but "target-x/pom.xml" is kept. A bare "pom.xml" has no leading slash and
        // does not match, so the module's own POM enters only through project.manifest.
        val poms =
            files
                .under(project.dir)
                .filter { it.endsWith("/pom.xml") && it.split('/').dropLast(1).none { part -> part == "target" } }
                .map { ProjectFiles.join(project.dir, it) }
        return listOf(project.manifest) + poms
    }

    override fun read(
        project: PanelProject,
        files: ProjectFiles,
        runners: List<RunConfigurationResponse>,
    ): List<BuildPanelNodeResponse> {
        // The wrapper command comes first in every phase run, ahead of the phase name.
        val maven = BuildWrappers.maven(project.dir, files)
        val poms = MavenPoms(files)
        val pom = poms.pom(project.manifest)
        return listOfNotNull(
            PanelNodes.section(
                "lifecycle",
                "Lifecycle",
                PHASES.map {
                    // For example, "compile" becomes id "phase:compile" and runs [maven,
                    // "compile"] in the project folder.
                    BuildPanelNodeResponse(
                        id = "phase:$it",
                        label = it,
                        kind = "task",
                        run = PanelNodes.run("${project.name}: $it", project.dir, listOf(maven, it), TOOLCHAIN),
                    )
                },
            ),
            PanelNodes.section(
                "modules",
                "Modules",
                modules(project.dir, pom, poms, depth = 0),
            ),
            PanelNodes.section(
                "plugins",
                "Plugins",
                pom
                    ?.plugins
                    ?.map {
                        // The id uses the plugin's name, the label shows only its artifactId with
                        // groupId as detail, and the line points into the module's manifest.
                        BuildPanelNodeResponse(
                            id = "plugin:${it.name}",
                            label = it.artifactId,
                            kind = "package",
                            detail = it.groupId,
                            file = project.manifest,
                            line = it.line,
                        )
                    }.orEmpty(),
            ),
            dependencies(project, poms),
            PanelNodes.runners(project.dir, runners) { it.firstOrNull() == "mvn" || it.any { arg -> arg == "mvnw" } },
        )
    }

    /**
     * Walks the modules sections of the POMs into a tree, resolving each entry to a manifest and
     * recursing into that manifest's POM.
     */
    private fun modules(
        dir: String,
        pom: MavenPom?,
        poms: MavenPoms,
        depth: Int,
    ): List<BuildPanelNodeResponse> {
        // Recursion stops once depth passes MAX_DEPTH, so levels 0 through 8 are shown, and a
        // missing POM gives no children.
        if (pom == null || depth > MAX_DEPTH) return emptyList()
        return pom.modules.mapNotNull { name ->
            val manifest = poms.modulePath(pom, name) ?: return@mapNotNull null
            val moduleDir = ProjectFiles.parent(manifest)
            BuildPanelNodeResponse(
                id = "module:$moduleDir",
                label = name.removeSuffix("/pom.xml").substringAfterLast('/'),
                kind = "module",
                detail = moduleDir,
                file = manifest,
                line = pom.moduleLines[name],
                children = modules(moduleDir, poms.pom(manifest), poms, depth + 1),
            )
        }
    }

    /**
     * Puts the root POM's scope groups first, then one node for each child module, starting below
     * the root at depth 1.
     */
    private fun dependencies(
        project: PanelProject,
        poms: MavenPoms,
    ): BuildPanelNodeResponse? {
        val pom = poms.pom(project.manifest) ?: return null
        val own = scopes(poms, pom)
        val inside =
            children(pom, poms).mapNotNull { (dir, child) -> module(poms, dir, child, depth = 1) }
        return PanelNodes.section("dependencies", "Dependencies", own + inside)
    }

    private fun module(
        poms: MavenPoms,
        dir: String,
        pom: MavenPom,
        depth: Int,
    ): BuildPanelNodeResponse? {
        // This check uses >=, so with MAX_DEPTH 8 the dependency tree reaches depth 8 but does not
        // expand below it.
        val below =
            if (depth >= MAX_DEPTH) {
                emptyList()
            } else {
                children(pom, poms).mapNotNull { (childDir, child) -> module(poms, childDir, child, depth + 1) }
            }
        val own = scopes(poms, pom)
        // A module with no dependencies and no descendants that have any is pruned. A parent still
        // appears when only a deeper module declares dependencies.
        if (own.isEmpty() && below.isEmpty()) return null
        return BuildPanelNodeResponse(
            id = "dependencies/$dir",
            label = pom.artifactId ?: dir.substringAfterLast('/'),
            kind = "module",
            detail = dir,
            file = pom.path,
            children = own + below,
        )
    }

    /**
     * Groups one POM's declared dependencies by scope and orders the groups with SCOPES; each
     * group's detail is its count.
     */
    private fun scopes(
        poms: MavenPoms,
        pom: MavenPom,
    ): List<BuildPanelNodeResponse> =
        pom.dependencies
            .groupBy { it.scope }
            .toSortedMap(SCOPES)
            .map { (scope, declared) ->
                BuildPanelNodeResponse(
                    id = "dependencies/${pom.path}/$scope",
                    label = scope,
                    kind = "group",
                    detail = declared.size.toString(),
                    children = declared.map { row(pom, it, poms) },
                )
            }

    /** The POMs of this POM's modules, each paired with its folder. */
    private fun children(
        pom: MavenPom,
        poms: MavenPoms,
    ) = poms.modules(pom).map { ProjectFiles.parent(it.path) to it }

    private fun row(
        pom: MavenPom,
        dependency: MavenDeclared,
        poms: MavenPoms,
    ): BuildPanelNodeResponse {
        // The version is shown as-is, as a placeholder note, or, when it is null, by naming where
        // it is managed.
        val version = poms.version(pom, dependency)
        val source =
            when {
                // For example, "1.2" is shown as "1.2", while "${lib.version}" becomes
                // "${lib.version} (not set in this folder)".
                version != null && !version.contains("\${") -> version
                // The version still holds a property placeholder that isn't resolved here.
                version != null -> "$version (not set in this folder)"
                // Managed version, named after the first POM that manages it.
                poms.managedBy(pom).isNotEmpty() -> "from ${poms.managedBy(pom).first().substringAfter(':')}"
                else -> "managed outside this folder"
            }
        // Placeholder versions are passed to DependencyNodeResponse as null, so only literal
        // versions reach the dependency model.
        return BuildPanelNodeResponse(
            id = "dependency:${pom.path}:${dependency.line}:${dependency.name}",
            label = dependency.name,
            kind = "dependency",
            detail = source,
            file = pom.path,
            line = dependency.line,
            dependency =
                DependencyNodeResponse(
                    dependency.name,
                    "library",
                    version?.takeUnless { it.contains("\${") },
                    scope = dependency.scope,
                ),
        )
    }

    /** Each POM of this module's reactor, paired with its folder. */
    fun reactor(
        project: PanelProject,
        poms: MavenPoms,
    ): List<Pair<String, MavenPom>> {
        // Without a parsed POM for the manifest there is no reactor, so the result is empty.
        val pom = poms.pom(project.manifest) ?: return emptyList()
        return poms.reactor(pom).map { ProjectFiles.parent(it.path) to it }
    }

    companion object {
        const val TOOLCHAIN = "maven"
        /**
         * Shared depth cap for the module tree and the dependency tree.
         */
        private const val MAX_DEPTH = 8

        /** Lifecycle phases offered as tasks, in panel order. */
        val PHASES =
            listOf(
                "clean",
                "validate",
                "compile",
                "test",
                "package",
                "verify",
                "install",
                "site",
                "deploy",
            )

        /**
         * Known scopes come first in listed order, and unknown ones sort after them
         * alphabetically, so test, custom, compile, import orders as compile, test, custom,
         * import.
         */
        val SCOPES =
            compareBy<String> { listOf("compile", "provided", "runtime", "test", "system").indexOf(it).let { i -> if (i < 0) Int.MAX_VALUE else i } }
                .thenBy { it }
    }
}
