package com.altatix.projectmodel.environment

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.EnvironmentCheckResponse
import com.altatix.client.response.EnvironmentChoiceResponse
import com.altatix.client.response.EnvironmentChosenResponse
import com.altatix.client.response.EnvironmentFixResponse
import com.altatix.client.response.EnvironmentResponse
import com.altatix.projectmodel.JsonLines
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.jvm.BuildWrappers
import com.altatix.projectmodel.node.NodeManagers
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Reads what a project's build needs from this machine: one check per toolchain or program its
 * build runs (looked for on PATH and in the usual install folders), the homes found for its main
 * toolchain with the one used (the stored choice when it is a usable home), and a fix where a
 * command can make a check ready.
 *
 * [machine] is the environment the lookups read (PATH, HOME, JAVA_HOME, GOROOT, CARGO_HOME).
 */
class EnvironmentReader(private val machine: Map<String, String> = System.getenv()) {

    /** A toolchain with a home: [marker] is the program in its bin folder that makes a folder a home. */
    private class Toolchain(val kind: String, val label: String, val marker: String, val variable: String?, val folders: List<String>)

    private val homes = ConcurrentHashMap<String, List<String>>()
    private val programs = ConcurrentHashMap<String, Path>()
    private val missing: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Drops the homes and programs found so far, so the next read looks again. */
    fun forget() {
        homes.clear()
        programs.clear()
        missing.clear()
    }

    /** The environment of [project], or null for a kind of build this reader knows nothing of. */
    fun read(root: Path, files: List<String>, project: EnvProject, chosen: Map<String, String>): EnvironmentResponse? {
        val disk = ProjectFiles(root, files)
        val toolchain = TOOLCHAINS[MAIN[project.kind]]
        val found = toolchain?.let { homes(it, disk, project.dir) }.orEmpty()
        val stored = toolchain?.let { chosen[it.kind] }
        val used = toolchain?.let { t -> stored?.takeIf { t.isHome(it) } } ?: found.firstOrNull()
        val bins = listOfNotNull(used?.let { Path.of(it, "bin") })
        val checks = mutableListOf<EnvironmentCheckResponse>()
        if (toolchain != null) checks += toolchainCheck(toolchain, stored, used)
        when (project.kind) {
            "gradle" -> checks += BuildWrappers.gradleWrapper(project.dir, disk)
                ?.let { EnvironmentCheckResponse("gradle", "Gradle", true, it) }
                ?: program("gradle", "Gradle", bins)
            "maven" -> checks += BuildWrappers.maven(project.dir, disk).takeIf { it != "mvn" }
                ?.let { EnvironmentCheckResponse("mvn", "Maven", true, it) }
                ?: program("mvn", "Maven", bins)
            "typescript", "node" -> checks += node(disk, project, bins)
            "python" -> checks += pyright(disk, project, used)
            "cargo" -> checks += program("rustc", "Rust compiler", bins)
            "cmake" -> checks += listOf(program("cmake", "CMake", bins), program("make", "Make", bins), compiler(bins))
            "make" -> checks += program("make", "Make", bins)
            "swift" -> checks += program("swift", "Swift", bins)
            "xcode" -> checks += program("xcodebuild", "Xcode", bins)
            "bazel" -> checks += program(listOf("bazel", "bazelisk"), "bazel", "Bazel", bins)
            else -> if (toolchain == null) return null
        }
        return EnvironmentResponse(
            project = project.id,
            checks = checks,
            choice = toolchain?.let {
                EnvironmentChoiceResponse(it.kind, (found + listOfNotNull(used)).distinct(), stored, used)
            },
            chosen = chosen.map { (kind, value) -> EnvironmentChosenResponse(kind, value) },
        )
    }

    private fun toolchainCheck(toolchain: Toolchain, stored: String?, used: String?): EnvironmentCheckResponse {
        val detail = when {
            used == null -> "No ${toolchain.label} found on PATH or in ${toolchain.folders.joinToString(", ")}."
            stored != null && stored != used -> "The chosen $stored has no bin/${toolchain.marker}; using $used."
            else -> used
        }
        val fix = if (used == null) EnvironmentFixResponse("Install ${toolchain.label}, then read again.") else null
        return EnvironmentCheckResponse(toolchain.kind, toolchain.label, used != null, detail, fix)
    }

    // The package manager, the installed packages (with their install as the fix) and, for a
    // TypeScript build, tsc.
    private fun node(disk: ProjectFiles, project: EnvProject, bins: List<Path>): List<EnvironmentCheckResponse> {
        val checks = mutableListOf<EnvironmentCheckResponse>()
        val manifest = disk.upwards(project.dir).map { ProjectFiles.join(it, "package.json") }.firstOrNull(disk::exists)
        var install: EnvironmentFixResponse? = null
        var declaresTsc = false
        if (manifest != null) {
            val manager = NodeManagers.manager(manifest, disk)
            val managerCheck = program(manager, manager, bins)
            checks += managerCheck
            val pkg = disk.read(manifest)?.let { runCatching { JsonLines.JSONC.readTree(it) }.getOrNull() }
            val declared = DEPENDENCIES.flatMap { field -> pkg?.path(field)?.propertyNames().orEmpty() }
            declaresTsc = "typescript" in declared
            if (declared.isNotEmpty()) {
                val dir = NodeManagers.installDir(manifest, disk)
                install = EnvironmentFixResponse(
                    "$manager install",
                    RunConfigurationRequest(
                        name = "$manager install",
                        launch = RunLaunch(executable = managerCheck.detail?.takeIf { managerCheck.ok } ?: manager, args = listOf("install")),
                        cwd = ProjectFiles.cwd(dir),
                        toolchain = "node",
                    ),
                )
                val installed = disk.exists(ProjectFiles.join(dir, "node_modules"))
                checks += EnvironmentCheckResponse(
                    "packages", "Packages installed", installed,
                    if (installed) ProjectFiles.join(dir, "node_modules") else "No node_modules in ${ProjectFiles.cwd(dir)}.",
                    install.takeUnless { installed },
                )
            }
        }
        if (project.kind == "typescript") {
            val local = local(disk, project.dir, "node_modules/.bin/tsc")
            checks += local?.let { EnvironmentCheckResponse("tsc", "TypeScript compiler", true, it) }
                ?: program("tsc", "TypeScript compiler", bins).let { check ->
                    if (check.ok || !declaresTsc) check else check.copy(fix = install)
                }
        }
        return checks
    }

    // pyright, from the project's own environment or the machine; installed with the used Python.
    private fun pyright(disk: ProjectFiles, project: EnvProject, python: String?): EnvironmentCheckResponse {
        (local(disk, project.dir, ".venv/bin/pyright") ?: local(disk, project.dir, "node_modules/.bin/pyright"))
            ?.let { return EnvironmentCheckResponse("pyright", "pyright", true, it) }
        val check = program(listOf("pyright", "basedpyright"), "pyright", "pyright", listOfNotNull(python?.let { Path.of(it, "bin") }))
        if (check.ok) return check
        val run = python?.let {
            RunConfigurationRequest(
                name = "Install pyright",
                launch = RunLaunch(executable = Path.of(it, "bin", "python3").toString(), args = listOf("-m", "pip", "install", "pyright")),
                cwd = ProjectFiles.cwd(project.dir),
                toolchain = "python",
            )
        }
        return check.copy(fix = EnvironmentFixResponse("pip install pyright", run))
    }

    private fun compiler(bins: List<Path>) = program(listOf("cc", "gcc", "clang"), "cc", "C compiler", bins)

    private fun program(name: String, label: String, bins: List<Path>) = program(listOf(name), name, label, bins)

    // The first of [names] found in [bins], on PATH or in the usual bin folders.
    private fun program(names: List<String>, key: String, label: String, bins: List<Path>): EnvironmentCheckResponse {
        val found = names.firstNotNullOfOrNull { name -> bins.map { it.resolve(name) }.firstOrNull(::runnable) ?: find(name) }
        return if (found != null) {
            EnvironmentCheckResponse(key, label, true, found.toString())
        } else {
            EnvironmentCheckResponse(key, label, false, "${names.first()} is not on PATH.", EnvironmentFixResponse("Install ${names.first()}, then read again."))
        }
    }

    // The nearest [path] at or above [dir], as an absolute path.
    private fun local(disk: ProjectFiles, dir: String, path: String): String? =
        disk.upwards(dir).map { ProjectFiles.join(it, path) }.firstOrNull(disk::exists)
            ?.let { disk.root.resolve(it).toAbsolutePath().normalize().toString() }

    private fun find(name: String): Path? {
        programs[name]?.let { return it }
        if (name in missing) return null
        val found = (path() + USUAL_BINS.mapNotNull(::expand).flatten()).map { it.resolve(name) }.firstOrNull(::runnable)
        if (found == null) missing += name else programs[name] = found
        return found
    }

    // The homes of [toolchain]: the one PATH leads to first, then its variable's, then the usual
    // folders', then the project's own (for Python, its virtual environments); each once.
    private fun homes(toolchain: Toolchain, disk: ProjectFiles, dir: String): List<String> {
        val machineWide = homes.getOrPut(toolchain.kind) {
            // A program on PATH is often a link into its home, so its home is read from the
            // program's real path.
            val onPath = path().map { it.resolve(toolchain.marker) }.filter(::runnable)
                .mapNotNull { shimmed(it) ?: real(it).parent?.parent }
            val named = listOfNotNull(toolchain.variable?.let { machine[it] }?.takeIf { it.isNotBlank() }?.let { Path.of(it) })
            val usual = toolchain.folders.mapNotNull(::expand).flatten().sorted()
            (onPath + named + usual).filter { toolchain.isHome(it.toString()) }.map { real(it).toString() }.distinct()
        }
        if (toolchain.kind != "python") return machineWide
        val venvs = disk.upwards(dir).flatMap { listOf(ProjectFiles.join(it, ".venv"), ProjectFiles.join(it, "venv")) }
            .map { disk.root.resolve(it).toAbsolutePath().normalize() }
            .filter { toolchain.isHome(it.toString()) }
            .map { it.toString() }
        return (venvs + machineWide).distinct()
    }

    // A pyenv shim runs the version named in pyenv's version file.
    private fun shimmed(program: Path): Path? {
        val shims = program.parent ?: return null
        if (shims.fileName?.toString() != "shims") return null
        val pyenv = shims.parent ?: return null
        val version = runCatching { Files.readAllLines(pyenv.resolve("version")).firstOrNull()?.trim() }.getOrNull()
        return version?.takeIf { it.isNotEmpty() && it != "system" }?.let { pyenv.resolve("versions").resolve(it) }
    }

    private fun Toolchain.isHome(home: String): Boolean = runCatching { runnable(Path.of(home, "bin", marker)) }.getOrDefault(false)

    private fun path(): List<Path> = machine["PATH"].orEmpty().split(File.pathSeparator).filter { it.isNotBlank() }
        .mapNotNull { runCatching { Path.of(it) }.getOrNull() }

    // The folders a pattern names: "~/" is the user's home, and a segment holding '*' matches
    // the folders listed there.
    private fun expand(pattern: String): List<Path>? {
        val home = machine["HOME"] ?: System.getProperty("user.home")
        val text = if (pattern.startsWith("~/")) (home ?: return null) + pattern.substring(1) else pattern
        var at = listOf(Path.of("/"))
        for (segment in text.split('/').filter { it.isNotEmpty() }) {
            at = if ('*' in segment) {
                val glob = Regex(segment.split('*').joinToString(".*") { Regex.escape(it) })
                at.flatMap { parent ->
                    runCatching { Files.list(parent).use { list -> list.filter { glob.matches(it.fileName.toString()) }.toList() } }
                        .getOrDefault(emptyList())
                }
            } else {
                at.map { it.resolve(segment) }
            }
        }
        return at.filter { Files.isDirectory(it) }
    }

    private fun runnable(path: Path): Boolean = Files.isRegularFile(path) && Files.isExecutable(path)

    private fun real(path: Path): Path = runCatching { path.toRealPath() }.getOrDefault(path)

    private companion object {
        val TOOLCHAINS: Map<String, Toolchain> = listOf(
            Toolchain(
                "java", "JDK", "javac", "JAVA_HOME",
                listOf(
                    "/usr/lib/jvm/*", "/usr/java/*", "/opt/java/*", "~/.sdkman/candidates/java/*", "~/.jdks/*",
                    "/Library/Java/JavaVirtualMachines/*/Contents/Home", "~/Library/Java/JavaVirtualMachines/*/Contents/Home",
                ),
            ),
            Toolchain(
                "node", "Node.js", "node", null,
                listOf("~/.nvm/versions/node/*", "~/.volta/tools/image/node/*", "~/.local/share/fnm/node-versions/*/installation", "/usr/local", "/opt/homebrew"),
            ),
            Toolchain("python", "Python", "python3", null, listOf("~/.pyenv/versions/*", "/usr/local", "/usr", "/opt/homebrew")),
            Toolchain("go", "Go", "go", "GOROOT", listOf("/usr/local/go", "/usr/lib/go-*", "~/sdk/go*", "/opt/homebrew/opt/go/libexec")),
            Toolchain("rust", "Rust", "cargo", "CARGO_HOME", listOf("~/.cargo", "~/.rustup/toolchains/*")),
        ).associateBy { it.kind }

        /** The toolchain whose home a project of each build kind chooses. */
        val MAIN = mapOf(
            "gradle" to "java", "maven" to "java",
            "typescript" to "node", "node" to "node",
            "python" to "python", "go" to "go", "cargo" to "rust",
        )

        val USUAL_BINS = listOf("/usr/local/bin", "/opt/homebrew/bin", "~/.local/bin", "~/bin", "~/.cargo/bin", "~/go/bin")

        val DEPENDENCIES = listOf("dependencies", "devDependencies")
    }
}
