/*
 * Turns an Xcode project, whether its manifest is a `.xcodeproj`'s `pbxproj`, an xcodegen
 * `project.yml` or a Tuist `Project.swift`, into panel sections for schemes, targets and matching
 * runners. `read` gathers toolchain run suggestions, parses the `pbxproj` into targets,
 * configuration names and a scheme-to-target map, and lists shared schemes. Each scheme node runs
 * a matching suggestion or falls back to an `xcodebuild` build command. Most helpers start from
 * `bundle`, which locates the `.xcodeproj`; without one, `pbx`, `container` and `shared` come back
 * null or empty, and the sections that need them are dropped. Nothing is cached, so `suggestions`,
 * `pbx` and `shared` are recomputed on every call that needs them.
 */
package com.altatix.compiler.structure.panel

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.xcode.XcodeScheme
import com.altatix.projectmodel.xcode.XcodeWorkspace
import com.altatix.runner.toolchain.RunSuggestion
import com.altatix.runner.toolchain.RunToolchain
import com.altatix.runner.toolchain.TuistToolchain
import com.altatix.runner.toolchain.XcodeActions
import com.altatix.runner.toolchain.XcodeDerivedData
import com.altatix.runner.toolchain.XcodeGenToolchain
import com.altatix.runner.toolchain.XcodeToolchain
import com.dd.plist.ASCIIPropertyListParser
import com.dd.plist.NSArray
import com.dd.plist.NSDictionary
import com.dd.plist.NSObject

/** Builds the Xcode panel, staying read-only — no `xcodebuild`, Xcode, or the simulator. */
class XcodePanelReader : BuildPanelReader {
    /**
     * Only projects whose kind is `KIND` are handed to this reader.
     */
    override val kinds = setOf(KIND)

    override fun read(
        project: PanelProject,
        files: ProjectFiles,
        runners: List<RunConfigurationResponse>,
    ): List<BuildPanelNodeResponse> {
        val suggestions = suggestions(project, files)
        val pbx = pbx(project, files)
        val shared = shared(project, files)
        // Shared schemes win; otherwise names come from suggestions with the platform tag stripped
        // and duplicates removed, so `Demo: MyApp (iOS)` and `Demo: MyApp (macOS)` yield one
        // `MyApp`.
        val names =
            if (shared.isNotEmpty()) {
                shared
            } else {
                suggestions.map { scheme(it.definition.name) }.distinct()
            }
        // `listOfNotNull` drops any section that comes back null, so the targets section only
        // appears when the `pbxproj` parsed; the runner predicate matches runners whose words
        // include `xcodebuild`, `xcodegen` or `tuist`.
        return listOfNotNull(
            schemes(project, files, names, pbx?.configurations.orEmpty(), "files"),
            pbx?.let { targets(project, files, it, suggestions) },
            PanelNodes.runners(project.dir, runners) { words ->
                words.any { it == "xcodebuild" || it == "xcodegen" || it == "tuist" }
            },
        )
    }

    /**
     * Takes the names and configuration labels from the caller but recomputes suggestions and the
     * parsed `pbxproj` itself; each distinct name becomes one scheme node.
     */
    internal fun schemes(
        project: PanelProject,
        files: ProjectFiles,
        names: List<String>,
        configurations: List<String>,
        source: String,
    ): BuildPanelNodeResponse? {
        val suggestions = suggestions(project, files)
        val pbx = pbx(project, files)
        val children =
            names.distinct().map { name ->
                val suggestion = suggestions.firstOrNull { scheme(it.definition.name) == name }
                // Without a parsed `pbxproj` every scheme is treated as iOS.
                val platform = pbx?.platformOf(name) ?: IOS
                val id = "scheme:${project.manifest}:$name"
                // The run is the suggestion's definition when one matches, else a generic build,
                // which needs both a parsed `pbxproj` and a container; `file` is the shared
                // `.xcscheme` path, or null for names known only from suggestions.
                BuildPanelNodeResponse(
                    id = id,
                    label = name,
                    kind = "scheme",
                    detail = suggestion?.let { "runs the app" },
                    run = suggestion?.definition ?: pbx?.let { build(project, files, name, platform) },
                    file =
                        shared(project, files, paths = true).firstOrNull {
                            it.substringAfterLast('/').removeSuffix(".xcscheme") == name
                        },
                    source = source,
                    actions =
                        (
                            suggestion?.actions ?: container(project, files)?.let {
                                // A suggestion's own actions take precedence; otherwise actions
                                // are derived from the base name, container, directory, an iOS
                                // flag and the derived-data path, and with no container there are
                                // none. Every action is then stamped with the suggestion's
                                // toolchain or `TOOLCHAIN`.
                                XcodeActions.of(
                                    base(project, files),
                                    name,
                                    it,
                                    project.dir,
                                    platform == IOS,
                                    derived(project, files),
                                )
                            } ?: emptyMap()
                        ).mapValues { (_, action) ->
                            action.copy(toolchain = suggestion?.definition?.toolchain ?: TOOLCHAIN)
                        },
                )
            }
        // The section detail joins configuration names, e.g. `["Debug", "Release"]` becomes `Debug
        // · Release`; an empty list gives no detail.
        return PanelNodes.section(
            "schemes",
            "Schemes",
            children,
            configurations.takeIf { it.isNotEmpty() }?.joinToString(" · "),
            source = source,
        )
    }

    /**
     * Groups the native targets by kind into one group node per kind, each holding one node per
     * target that points at the manifest.
     */
    private fun targets(
        project: PanelProject,
        files: ProjectFiles,
        pbx: Pbx,
        suggestions: List<RunSuggestion>,
    ): BuildPanelNodeResponse? {
        // Groups are ordered by position in `KINDS`, so apps come before tools, frameworks and
        // tests; `kindOf` only returns members of `KINDS`, so no index is -1 and `LABELS.getValue`
        // finds every key.
        val groups = pbx.targets.groupBy { it.kind }.toSortedMap(compareBy { KINDS.indexOf(it) })
        val children =
            groups.map { (kind, targets) ->
                BuildPanelNodeResponse(
                    id = "targets/${project.manifest}/$kind",
                    label = LABELS.getValue(kind),
                    kind = "group",
                    children =
                        targets.map { target ->
                            BuildPanelNodeResponse(
                                id = "target:${project.manifest}:${target.name}",
                                label = target.name,
                                kind = "target",
                                detail = LABELS.getValue(kind),
                                run =
                                    when (kind) {
                                        // Extensions, libraries and frameworks get a generic build
                                        // for their own platform; apps and tools only run through
                                        // a suggestion whose stripped name equals the target name,
                                        // and test and other targets get no run.
                                        EXTENSION, LIBRARY, FRAMEWORK ->
                                            build(project, files, target.name, target.platform)
                                        APP, TOOL ->
                                            suggestions
                                                .firstOrNull { scheme(it.definition.name) == target.name }
                                                ?.definition
                                        else -> null
                                    },
                                file = project.manifest,
                            )
                        },
                )
            }
        return PanelNodes.section("targets", "Targets", children)
    }

    /**
     * Builds a scheme for a generic destination of the given platform; null when the project has
     * no container to build in.
     */
    private fun build(
        project: PanelProject,
        files: ProjectFiles,
        scheme: String,
        platform: String,
    ): RunConfigurationRequest? =
        container(project, files)?.let { container ->
            PanelNodes.run(
                "${project.name}: build $scheme",
                project.dir,
                listOf("xcodebuild") + container +
                    listOf("-scheme", scheme, "-destination", "generic/platform=$platform", "build"),
                TOOLCHAIN,
            )
        }

    /** The project's base name: the `.xcodeproj`'s name, else the project's own name. */
    private fun base(project: PanelProject, files: ProjectFiles): String =
        bundle(project, files)?.substringAfterLast('/')?.removeSuffix(".xcodeproj") ?: project.name

    /**
     * Derived-data location from the base name and the absolute path of the bundle, or of the
     * manifest when there is no bundle, resolved against the files' root.
     */
    private fun derived(project: PanelProject, files: ProjectFiles): String =
        XcodeDerivedData.of(
            base(project, files),
            files.root.resolve(bundle(project, files) ?: project.manifest).toString(),
        )

    /**
     * The `xcodebuild` container arguments: the workspace that lists this project's `.xcodeproj`
     * if there is one, else the `.xcodeproj` itself.
     */
    internal fun container(project: PanelProject, files: ProjectFiles): List<String>? {
        // Without a `.xcodeproj` there is nothing to pass to `xcodebuild`, so no build run or
        // derived actions are offered.
        val bundle = bundle(project, files) ?: return null
        val name = bundle.substringAfterLast('/')
        // Only a workspace that lists this project's `.xcodeproj` counts.
        val workspace =
            files.under(project.dir)
                .filter { XcodeWorkspace.isContents(it) }
                .firstOrNull { file ->
                    files.read(ProjectFiles.join(project.dir, file))
                        ?.let { XcodeWorkspace.read(it)?.lists(name) } == true
                }
                ?.substringBefore('/')
        // The workspace is the first path segment of its contents file, e.g.
        // `App.xcworkspace/contents.xcworkspacedata` gives `-workspace App.xcworkspace`; otherwise
        // `-project App.xcodeproj`.
        return workspace?.let { listOf("-workspace", it) } ?: listOf("-project", name)
    }

    /**
     * The `.xcodeproj` this reads — the one holding the manifest itself, or the bundle xcodegen
     * generates from it.
     */
    private fun bundle(project: PanelProject, files: ProjectFiles): String? {
        // A manifest such as `ios/App.xcodeproj/project.pbxproj` has `ios/App.xcodeproj` as its
        // parent and is used directly.
        val parent = ProjectFiles.parent(project.manifest)
        if (parent.endsWith(".xcodeproj")) return parent
        // Otherwise only an xcodegen spec whose generated `pbxproj` exists can supply a bundle.
        return generated(project, files)?.let { ProjectFiles.parent(it) }
    }

    /**
     * The generated bundle's `pbxproj`, derived from the xcodegen spec's project name; null unless
     * the manifest is `project.yml` and that file exists.
     */
    private fun generated(project: PanelProject, files: ProjectFiles): String? {
        if (project.manifest.substringAfterLast('/') != "project.yml") return null
        val name = files.read(project.manifest)?.let { XcodeGenToolchain.projectName(it) } ?: return null
        // A spec naming `Demo` points at `<dir>/Demo.xcodeproj/project.pbxproj`; the existence
        // check means a spec not yet generated yields no bundle.
        val pbxproj = ProjectFiles.join(project.dir, "$name.xcodeproj/project.pbxproj")
        return pbxproj.takeIf { files.exists(it) }
    }

    /**
     * The files the panel depends on: the manifest, plus for an xcodegen spec the `pbxproj` it
     * would generate, listed without checking that it exists.
     */
    override fun inputs(project: PanelProject, files: ProjectFiles): List<String> {
        // Any manifest other than `project.yml`, or a spec whose project name can't be read,
        // depends only on itself.
        if (project.manifest.substringAfterLast('/') != "project.yml") return listOf(project.manifest)
        return files.read(project.manifest)
            ?.let { XcodeGenToolchain.projectName(it) }
            ?.let { listOf(project.manifest, ProjectFiles.join(project.dir, "$it.xcodeproj/project.pbxproj")) }
            ?: listOf(project.manifest)
    }

    /**
     * The shared schemes of this project's `.xcodeproj` and of workspaces beside it, sorted, as
     * scheme names or, with [paths], as paths joined to the project directory.
     */
    internal fun shared(project: PanelProject, files: ProjectFiles, paths: Boolean = false): List<String> {
        // Only the bundle's file name is kept, because it is compared with the first segment of
        // paths under the project directory.
        val bundle = bundle(project, files)?.substringAfterLast('/') ?: return emptyList()
        return files.under(project.dir)
            // the leading slash lets a top-level `xcshareddata` folder match too
            .filter { "/${it}".contains("/xcshareddata/xcschemes/") && it.endsWith(".xcscheme") }
            .filter { it.substringBefore('/').let { at -> at == bundle || at.endsWith(".xcworkspace") } }
            .sorted()
            .map { if (paths) ProjectFiles.join(project.dir, it) else it.substringAfterLast('/').removeSuffix(".xcscheme") }
    }

    /** Run suggestions from the toolchain matching the manifest's file name. */
    private fun suggestions(project: PanelProject, files: ProjectFiles): List<RunSuggestion> {
        // The toolchain is chosen by the manifest's file name, with the plain Xcode toolchain for
        // anything else.
        val toolchain: RunToolchain =
            when (project.manifest.substringAfterLast('/')) {
                "project.yml" -> XcodeGenToolchain()
                "Project.swift" -> TuistToolchain()
                else -> XcodeToolchain()
            }
        // A throwing toolchain yields no suggestions rather than failing the panel; the
        // toolchain's id is written into each definition so its runs and actions carry the
        // toolchain that produced them.
        return runCatching { toolchain.suggest(project.manifest, files) }
            .getOrDefault(emptyList())
            // Setup suggestions are left out.
            .filter { it.setup == null }
            .map { it.copy(definition = it.definition.copy(toolchain = toolchain.id)) }
    }

    /** `Demo: MyApp (iOS)` → `MyApp` — suggestions tag the scheme with its platform. */
    private fun scheme(runner: String): String {
        // A name without `: ` is kept whole, and at most one platform suffix is removed.
        val name = runner.substringAfter(": ")
        return PLATFORMS.firstOrNull { name.endsWith(it) }?.let { name.removeSuffix(it) } ?: name
    }

    /** Targets, configurations and scheme targets read from the project's `pbxproj`. */
    private fun pbx(project: PanelProject, files: ProjectFiles): Pbx? {
        val bundle = bundle(project, files) ?: return null
        // Reads at most `MAX_BYTES`; an unreadable file means no targets, configurations or
        // generic builds.
        val text = files.read(ProjectFiles.join(bundle, "project.pbxproj"), MAX_BYTES) ?: return null
        // A parse failure or a top level that isn't a dictionary gives null rather than an
        // exception.
        val plist =
            runCatching { ASCIIPropertyListParser.parse(text.toByteArray()) as? NSDictionary }
                .getOrNull() ?: return null
        // `objects` maps object ids to dictionaries, and `rootObject` is the id of the project
        // object inside it.
        val objects = dict(plist, "objects") ?: return null
        val root = dict(objects, string(plist, "rootObject")) ?: return null
        // The first configuration that sets SDKROOT gives the project's SDK.
        val configurationList = string(root, "buildConfigurationList")
        // Project-level configurations supply both the section's configuration names and the
        // fallback SDK.
        val configurations = configurations(objects, configurationList)
        val projectSdk =
            configurations.firstNotNullOfOrNull { dict(it, "buildSettings")?.let { s -> string(s, "SDKROOT") } }
        // Target ids from the project's `targets` list are resolved in `objects`; only
        // `PBXNativeTarget` entries with a name are kept.
        val targets =
            array(root, "targets").mapNotNull { dict(objects, it) }
                .filter { string(it, "isa") == "PBXNativeTarget" }
                .mapNotNull { target ->
                    val name = string(target, "name") ?: return@mapNotNull null
                    // A target's own SDKROOT overrides the project's; only `macosx` gives macOS,
                    // and any other or missing SDK gives iOS.
                    val targetSdk =
                        configurations(objects, string(target, "buildConfigurationList"))
                            .firstNotNullOfOrNull { dict(it, "buildSettings")?.let { s -> string(s, "SDKROOT") } }
                    Target(
                        name = name,
                        kind = kindOf(string(target, "productType")),
                        platform = if ((targetSdk ?: projectSdk) == "macosx") MACOS else IOS,
                    )
                }
        // Configuration names are deduplicated, so repeated `Debug` entries appear once.
        return Pbx(targets, configurations.mapNotNull { string(it, "name") }.distinct(), schemeTargets(project, files))
    }

    /** Maps each shared scheme to the first target it builds, or to an empty string. */
    private fun schemeTargets(project: PanelProject, files: ProjectFiles): Map<String, String> =
        shared(project, files, paths = true).associate { path ->
            path.substringAfterLast('/').removeSuffix(".xcscheme") to
                files.read(path)?.let { XcodeScheme.read(it) }?.builds?.firstOrNull().orEmpty()
        }

    /**
     * Unknown product types that contain `extension`, such as an app extension, count as
     * extensions; null and everything else are `OTHER`.
     */
    private fun kindOf(productType: String?): String =
        when (productType) {
            "com.apple.product-type.application",
            "com.apple.product-type.application.watchapp2",
            "com.apple.product-type.application.on-demand-install-capable",
            -> APP
            "com.apple.product-type.tool" -> TOOL
            "com.apple.product-type.framework", "com.apple.product-type.framework.static" -> FRAMEWORK
            "com.apple.product-type.library.static" -> LIBRARY
            "com.apple.product-type.library.dynamic" -> LIBRARY
            "com.apple.product-type.bundle.unit-test" -> UNIT_TESTS
            "com.apple.product-type.bundle.ui-testing" -> UI_TESTS
            else -> if (productType?.contains("extension") == true) EXTENSION else OTHER
        }

    /**
     * Follows a configuration-list id to its `buildConfigurations` ids and resolves each in
     * `objects`; a missing id or list at any step gives an empty list.
     */
    private fun configurations(objects: NSDictionary, list: String?): List<NSDictionary> =
        dict(objects, list)?.let { array(it, "buildConfigurations") }?.mapNotNull { dict(objects, it) } ?: emptyList()

    /**
     * A null key or a value that isn't a dictionary gives null.
     */
    private fun dict(dictionary: NSDictionary, key: String?): NSDictionary? =
        key?.let { dictionary.objectForKey(it) as? NSDictionary }

    /**
     * Dictionaries and arrays give null so only scalar values are turned into text.
     */
    private fun string(dictionary: NSDictionary, key: String): String? =
        (dictionary.objectForKey(key) as? NSObject)?.takeUnless { it is NSDictionary || it is NSArray }?.toString()

    /**
     * Array elements become strings, which here are object ids to look up in `objects`.
     */
    private fun array(dictionary: NSDictionary, key: String): List<String> =
        (dictionary.objectForKey(key) as? NSArray)?.array?.map { it.toString() } ?: emptyList()

    /**
     * `kind` is one of `KINDS` and `platform` is `IOS` or `MACOS`, as set in `pbx`.
     */
    private data class Target(val name: String, val kind: String, val platform: String)

    private data class Pbx(
        val targets: List<Target>,
        val configurations: List<String>,
        /** `scheme` → the target it builds, from `shared`'s one pass over the schemes. */
        val schemes: Map<String, String>,
    ) {
        /** A scheme's platform: the target it builds, else the first target, else iOS. */
        fun platformOf(scheme: String): String =
            (targets.firstOrNull { it.name == (schemes[scheme] ?: scheme) } ?: targets.firstOrNull())?.platform ?: IOS
    }

    companion object {
        const val KIND = "xcode"
        const val SPEC = "project.yml"
        const val TOOLCHAIN = "xcode"

        const val APP = "app"
        const val TOOL = "tool"
        const val FRAMEWORK = "framework"
        const val LIBRARY = "library"
        const val EXTENSION = "extension"
        const val UNIT_TESTS = "unit-tests"
        const val UI_TESTS = "ui-tests"
        const val OTHER = "other"
        /**
         * Used both as the default platform and inside the generic destination, giving
         * `generic/platform=iOS Simulator`.
         */
        const val IOS = "iOS Simulator"
        const val MACOS = "macOS"
        /**
         * The order here is the order of the target groups in the panel.
         */
        val KINDS = listOf(APP, TOOL, FRAMEWORK, LIBRARY, EXTENSION, UNIT_TESTS, UI_TESTS, OTHER)
        /**
         * Every entry of `KINDS` needs a label, since target groups look labels up with
         * `getValue`.
         */
        val LABELS =
            mapOf(
                APP to "app",
                TOOL to "command-line tool",
                FRAMEWORK to "framework",
                LIBRARY to "library",
                EXTENSION to "extension",
                UNIT_TESTS to "unit tests",
                UI_TESTS to "UI tests",
                OTHER to "other",
            )

        /** The most of a `pbxproj` that is read. */
        const val MAX_BYTES = 16_777_216L

        /** Platform suffixes that suggestions append to a scheme's name. */
        val PLATFORMS = listOf(" (iOS)", " (macOS)")
    }
}
