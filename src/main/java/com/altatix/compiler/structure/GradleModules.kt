package com.altatix.compiler.structure

import com.altatix.client.response.StructureModuleResponse
import com.altatix.projectmodel.gradle.GradleScript
import com.altatix.projectmodel.gradle.GradleScripts
import com.altatix.projectmodel.gradle.GradleSettings
import com.altatix.projectmodel.gradle.GradleVersionCatalog
import java.nio.file.Files
import java.nio.file.Path

/**
 * Work out the Gradle modules under [dir] from the files alone:
 *  - read the included paths from `settings.gradle` and filter the module folders to those
 *  - read the plugin aliases from the version catalog
 *  - parse each module's build file for what it runs
 */
internal object GradleModules {

    private val SETTINGS = setOf("settings.gradle", "settings.gradle.kts")
    private val BUILD = setOf("build.gradle", "build.gradle.kts")
    private const val CATALOG = "gradle/libs.versions.toml"
    /**
     * The cap is taken after sorting, so the same modules are kept on every run.
     */
    private const val MAX_MODULES = 400
    private const val MAX_BYTES = 256 * 1024L

    /**
     * Modules are the folders holding a build file, without `buildSrc` and without anything
     * inside a nested build (a folder with its own settings file), kept to those the settings include.
     */
    fun of(root: Path, files: List<String>, dir: String): List<StructureModuleResponse> {
        // Paths become relative to [dir], so "sub/app/build.gradle" with dir "sub" becomes
        // "app/build.gradle".
        val paths = (if (dir.isEmpty()) files else files.filter { it.startsWith("$dir/") })
            .map { if (dir.isEmpty()) it else it.removePrefix("$dir/") }
        // A settings file below the top level marks a nested build; the top-level one has no '/'
        // and is never excluded.
        val excluded = paths.filter { it.substringAfterLast('/') in SETTINGS && it.contains('/') }
            .map { it.substringBeforeLast('/') }.toSet()
        // Only a top-level settings file matches, since the path must equal the bare name; without
        // one, default settings are used.
        val settings = paths
            .firstOrNull { it in SETTINGS }
            ?.let { path -> read(root, dir, path)?.let { GradleSettings.parse(path, it) } }
            ?: GradleSettings()
        val aliases = GradleVersionCatalog.plugins(read(root, dir, CATALOG))
        return paths
            .asSequence()
            .filter { it.substringAfterLast('/') in BUILD && it.contains('/') }
            .map { it.substringBeforeLast('/') }
            .distinct()
            // Drop `buildSrc` and every module at or inside a nested build.
            .filter { at ->
                "buildSrc" !in at.split('/') &&
                    excluded.none { foreign -> at == foreign || at.startsWith("$foreign/") }
            }
            .filter { settings.includes(it.replace('/', ':')) }
            .toList()
            .sorted()
            .take(MAX_MODULES)
            .map { path ->
                val script = BUILD.firstNotNullOfOrNull { name ->
                    read(root, dir, "$path/$name")?.let { GradleScripts.parse(name, it) }
                } ?: GradleScript()
                // For path "app/core": path ":app:core", name "core", dir
                // "sub/app/core" when dir is "sub".
                StructureModuleResponse(
                    path = ":${path.replace('/', ':')}",
                    name = path.substringAfterLast('/'),
                    dir = if (dir.isEmpty()) path else "$dir/$path",
                    application = script.runs(aliases),
                )
            }
    }

    private fun read(root: Path, dir: String, path: String): String? = try {
        val file = root.resolve(if (dir.isEmpty()) path else "$dir/$path").normalize()
        // A path that normalizes outside [root], a non-regular file, or one over 256 KiB reads as
        // absent.
        if (file.startsWith(root) && Files.isRegularFile(file) && Files.size(file) <= MAX_BYTES) {
            Files.readString(file)
        } else {
            null
        }
    } catch (e: Exception) {
        // Read failures are treated like a missing file.
        null
    }
}
