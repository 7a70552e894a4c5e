package com.altatix.projectmodel.nativebuild

import com.altatix.projectmodel.ProjectFiles
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * The CMake project in [dir] (a project path), built in its `build` folder and read through the
 * CMake File API (codemodel v2) that [configure] asks for.
 */
class CMakeProject(val dir: String) {
    /** The build folder, a project path. Commands run in [dir] name it "build". */
    val build: String = ProjectFiles.join(dir, "build")
    val reply: String = "$build/.cmake/api/v1/reply"

    /** A target of one configuration; [artifacts] are project paths (absolute when outside the tree). */
    data class Target(
        val name: String,
        val type: String,
        val configuration: String,
        val file: String?,
        val line: Int?,
        val artifacts: List<String> = emptyList(),
    ) {
        fun buildArgs(build: String): List<String> =
            listOf("--build", build, "--target", name) +
                if (configuration.isBlank()) emptyList() else listOf("--config", configuration)
    }

    fun configured(files: ProjectFiles): Boolean = files.exists("$build/CMakeCache.txt")

    /**
     * The commands, run with cwd [dir], that write the codemodel query and configure `build`. The
     * first configure also exports compile_commands.json for clangd and picks the Debug build type.
     */
    fun configure(cmake: String, initial: Boolean): List<List<String>> {
        val query = "build/.cmake/api/v1/query"
        val first = if (initial) listOf("-DCMAKE_EXPORT_COMPILE_COMMANDS=ON", "-DCMAKE_BUILD_TYPE=Debug") else emptyList()
        return listOf(
            listOf(cmake, "-E", "make_directory", query),
            listOf(cmake, "-E", "touch", "$query/codemodel-v2"),
            listOf(cmake, "-S", ".", "-B", "build") + first,
        )
    }

    /** The reply index files on disk, oldest first (their names carry the time they were written). */
    fun indexes(files: ProjectFiles): List<String> {
        val folder = files.root.resolve(reply)
        if (!Files.isDirectory(folder)) return emptyList()
        return runCatching {
            Files.list(folder).use { entries ->
                entries.map { it.name }.filter { it.startsWith("index-") && it.endsWith(".json") }.sorted().toList()
            }
        }.getOrDefault(emptyList())
    }

    /** The targets of every configuration the newest codemodel reply describes; empty until configured. */
    fun targets(files: ProjectFiles): List<Target> {
        val index = indexes(files).lastOrNull() ?: return emptyList()
        val folder = files.root.resolve(reply)
        val model = read(folder.resolve(index))?.let { codemodel(it) }?.let { read(folder.resolve(it)) } ?: return emptyList()
        val source = model.path("paths").path("source").asString().ifEmpty { null }?.let { Path.of(it) }
            ?: files.root.resolve(dir)
        val out = ArrayList<Target>()
        for (configuration in model.path("configurations")) {
            val name = configuration.path("name").asString()
            for (entry in configuration.path("targets")) {
                val json = entry.path("jsonFile").asString().ifEmpty { null }
                val target = json?.let { read(folder.resolve(it)) }
                val (file, line) = target?.let { origin(it, source, files.root) } ?: (null to null)
                val artifacts = target?.path("artifacts")?.mapNotNull { artifact ->
                    artifact.path("path").asString().ifEmpty { null }?.let { path ->
                        if (Path.of(path).isAbsolute) project(Path.of(path), files.root) ?: path else "$build/$path"
                    }
                }.orEmpty()
                out += Target(
                    entry.path("name").asString(),
                    target?.path("type")?.asString().orEmpty(),
                    name,
                    file,
                    line,
                    artifacts,
                )
            }
        }
        return out
    }

    /** The codemodel reply file an index names: `reply["codemodel-v2"]`, else the `objects` entry. */
    private fun codemodel(index: JsonNode): String? =
        index.path("reply").path("codemodel-v2").path("jsonFile").asString().ifEmpty { null }
            ?: index.path("objects").firstOrNull {
                it.path("kind").asString() == "codemodel" && it.path("version").path("major").asInt() == 2
            }?.path("jsonFile")?.asString()?.ifEmpty { null }

    /** The file and line of the command that created the target, as a project path. */
    private fun origin(target: JsonNode, source: Path, root: Path): Pair<String?, Int?>? {
        val graph = target.path("backtraceGraph")
        val at = target.path("backtrace").takeIf { it.isNumber }?.asInt() ?: return null
        val node = graph.path("nodes").path(at)
        val name = graph.path("files").path(node.path("file").asInt(-1)).asString().ifEmpty { null } ?: return null
        val path = project(source.resolve(name), root) ?: return null
        return path to node.path("line").takeIf { it.isNumber }?.asInt()
    }

    /** [path] relative to [root] with '/', or null when it lies outside. */
    private fun project(path: Path, root: Path): String? {
        val normal = path.normalize()
        // CMake reports real paths, so a root reached through a link is compared in both forms.
        val bases = listOfNotNull(root.toAbsolutePath().normalize(), runCatching { root.toRealPath() }.getOrNull())
        val base = bases.firstOrNull { normal.startsWith(it) } ?: return null
        return base.relativize(normal).joinToString("/")
    }

    private fun read(file: Path): JsonNode? = runCatching { JSON.readTree(Files.readString(file)) }.getOrNull()

    companion object {
        private val JSON: JsonMapper = JsonMapper.builder().build()

        /**
         * True when [manifest] starts a project of its own: no folder above it holds a
         * CMakeLists.txt, which rules out `add_subdirectory` children and fetched `_deps`.
         */
        fun owns(manifest: String, project: ProjectFiles): Boolean =
            project.upwards(ProjectFiles.parent(manifest)).drop(1)
                .none { project.exists(ProjectFiles.join(it, "CMakeLists.txt")) }
    }
}
