package com.altatix.projectmodel.xcode

/** An Xcode scheme (`.xcscheme`): the targets its build action builds. */
class XcodeScheme(
    /** The `BlueprintName`s of the build action's entries, in order. */
    val builds: List<String>,
) {
    companion object {
        /** The scheme, or null when the text is not scheme XML. */
        fun read(text: String): XcodeScheme? {
            val root = XcodeXml.parse(text)?.documentElement ?: return null
            if (root.tagName != "Scheme") return null
            val builds = XcodeXml.children(root, "BuildAction")
                .flatMap { XcodeXml.children(it, "BuildActionEntries") }
                .flatMap { XcodeXml.children(it, "BuildActionEntry") }
                .flatMap { XcodeXml.children(it, "BuildableReference") }
                .mapNotNull { it.getAttribute("BlueprintName").ifEmpty { null } }
            return XcodeScheme(builds)
        }
    }
}
