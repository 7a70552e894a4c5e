package com.altatix.compiler.structure.panel

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.compiler.structure.dependency.DependencyTrees
import com.altatix.compiler.structure.dependency.MavenDependencyTree
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.jvm.BuildWrappers
import com.altatix.projectmodel.maven.MavenPoms

/**
 * Syncs a Maven project by running `dependency:tree` over its reactor: one resolved graph per
 * module, keyed by artifactId. `-Dverbose` keeps the conflict and management notes the tree's
 * reader turns into moved versions; `--fail-at-end` lets the other modules print their trees when
 * one cannot resolve; `-B` keeps colours out of the `[INFO]` prefix.
 */
class MavenDependencySync(
    private val reader: MavenPanelReader = MavenPanelReader(),
) : BuildPanelSync {
    override val kinds = setOf(MavenPanelReader.TOOLCHAIN)

    override fun command(project: PanelProject, files: ProjectFiles): RunConfigurationRequest =
        PanelNodes.run(
            "Sync ${project.name}",
            project.dir,
            listOf(BuildWrappers.maven(project.dir, files), "dependency:tree", "-Dverbose", "--fail-at-end", "-B"),
            MavenPanelReader.TOOLCHAIN,
        )

    /** Every POM of the reactor; with none parsed, the project's own manifest. */
    override fun manifests(project: PanelProject, files: ProjectFiles): List<String> =
        reader.reactor(project, MavenPoms(files)).map { it.second.path }.ifEmpty { listOf(project.manifest) }

    override fun layout(project: PanelProject, files: ProjectFiles): List<String> = reader.layout(project, files)

    override fun read(project: PanelProject, files: ProjectFiles, output: String): List<BuildPanelNodeResponse> {
        val graphs = MavenDependencyTree.parse(output)
        val poms = reader.reactor(project, MavenPoms(files)).associate { (_, pom) -> (pom.artifactId ?: "") to pom.path }
        return listOfNotNull(
            PanelNodes.section(
                "dependencies",
                "Dependencies",
                graphs.map { (artifactId, graph) ->
                    BuildPanelNodeResponse(
                        id = "classpath:$artifactId",
                        label = artifactId,
                        kind = "configuration",
                        detail = DependencyTrees.summary(graph),
                        file = poms[artifactId],
                        source = "sync",
                        dependencyKey = artifactId,
                    )
                },
                source = "sync",
            ),
        )
    }

    override fun graphs(project: PanelProject, files: ProjectFiles, output: String): Map<String, DependencyGraph> =
        MavenDependencyTree.parse(output)

    /** The module's graph, each top-level row linked to where its POM declares it. */
    override fun tree(project: PanelProject, files: ProjectFiles, key: String, graph: DependencyGraph): List<BuildPanelNodeResponse> {
        val pom = reader.reactor(project, MavenPoms(files)).map { it.second }.firstOrNull { it.artifactId == key }
            ?: return DependencyTrees.expand(graph, key)
        val lines = pom.dependencies.associate { it.name to it.line }
        return DependencyTrees.expand(graph, key) { name -> lines[name]?.let { DependencyTrees.Declared(pom.path, it) } }
    }
}
