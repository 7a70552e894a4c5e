/*
 * Suggests runs for an Xcode project by parsing the `project.pbxproj` inside a `.xcodeproj` bundle
 * as an ASCII property list. Each native target whose product type is an application or a
 * command-line tool becomes a suggestion holding its build, run, test and clean actions, with the
 * target name used as the scheme. The SDKROOT of the target, else of the project, chooses between
 * the Mac and the iOS simulator. Results are sorted by run name.
 */
package com.altatix.runner.toolchain

import com.altatix.projectmodel.ProjectFiles
import com.dd.plist.ASCIIPropertyListParser
import com.dd.plist.NSDictionary
import com.dd.plist.NSString

/** Xcode projects: each app or command-line tool target runs through its scheme, read from `project.pbxproj`. */
class XcodeToolchain : RunToolchain {
    override val id = "xcode"

    override fun suggest(manifest: String, files: ProjectFiles): List<RunSuggestion> {
        // For example, `ios/Demo.xcodeproj/project.pbxproj` gives base Demo and runs from `ios`;
        // any other manifest place gives nothing.
        val bundle = ProjectFiles.parent(manifest).takeIf { it.endsWith(".xcodeproj") } ?: return emptyList()
        val base = bundle.substringAfterLast('/').removeSuffix(".xcodeproj")
        val text = files.read(manifest) ?: return emptyList()
        val plist = ASCIIPropertyListParser.parse(text.toByteArray()) as? NSDictionary ?: return emptyList()
        val objects = plist["objects"] as? NSDictionary ?: return emptyList()
        val root = objects[(plist["rootObject"] as? NSString)?.content] as? NSDictionary
        val dir = ProjectFiles.parent(bundle)
        val derived = XcodeDerivedData.of(base, files.root.resolve(bundle).toString())
        return objects.values.mapNotNull { it as? NSDictionary }
            .filter { it.string("isa") == "PBXNativeTarget" && it.string("productType") in RUNNABLE }
            .mapNotNull { target ->
                val name = target.string("name") ?: return@mapNotNull null
                // If neither the target nor the project names an SDK, `sdk` is null and the target
                // counts as iOS simulator.
                val sdk = sdk(objects, target) ?: root?.let { sdk(objects, it) }
                val simulator = sdk != "macosx"
                val app = XcodeActions.of(base, name, listOf("-project", bundle.substringAfterLast('/')), dir, simulator, derived)
                // A command-line tool is a plain program, run where Xcode puts it.
                val actions = if (target.string("productType") != TOOL) app else app + ("run" to app.getValue("run").let { run ->
                    val build = app.getValue("build").launch.let { listOf(it.executable!!) + it.args }
                    run.copy(launch = Shell.commands(listOf(build, listOf("$derived/Build/Products/Debug/$name"))))
                })
                RunSuggestion(actions.getValue("run").copy(name = "$base: $name (${if (simulator) "iOS" else "macOS"})"), actions = actions)
            }
            .sortedBy { it.definition.name }
    }

    /** The SDKROOT the first build configuration of [owner] (a target or the project) names. */
    private fun sdk(objects: NSDictionary, owner: NSDictionary): String? {
        // Each link is an object id looked up in `objects`; a missing id or a value of another
        // type gives null.
        val list = objects[owner.string("buildConfigurationList")] as? NSDictionary ?: return null
        val configurations = list["buildConfigurations"] as? com.dd.plist.NSArray ?: return null
        return configurations.array.asSequence()
            .mapNotNull { objects[(it as? NSString)?.content] as? NSDictionary }
            .mapNotNull { (it["buildSettings"] as? NSDictionary)?.string("SDKROOT") }
            .firstOrNull()
    }

    private fun NSDictionary.string(key: String): String? = (this[key] as? NSString)?.content

    private companion object {
        const val TOOL = "com.apple.product-type.tool"
        val RUNNABLE = setOf("com.apple.product-type.application", TOOL)
    }
}
