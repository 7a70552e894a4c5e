package com.altatix.projectmodel.xcode

import org.w3c.dom.Element

/** An Xcode workspace, read from its `contents.xcworkspacedata`. */
class XcodeWorkspace(private val locations: List<String>) {

    /** True when a file reference, in a group or not, names [name] (e.g. "App.xcodeproj") as its last segment. */
    fun lists(name: String): Boolean = locations.any { location ->
        location.substringAfter(':').trimEnd('/').substringAfterLast('/') == name
    }

    companion object {
        /** True only for a top-level `<Name>.xcworkspace/contents.xcworkspacedata` (not one nested or inside a project). */
        fun isContents(path: String): Boolean {
            val parts = path.split('/')
            return parts.size == 2 && parts[0].endsWith(".xcworkspace") && parts[0].length > ".xcworkspace".length &&
                parts[1] == "contents.xcworkspacedata"
        }

        /** The workspace's file references, or null when the text is not workspace XML. */
        fun read(text: String): XcodeWorkspace? {
            val root = XcodeXml.parse(text)?.documentElement ?: return null
            if (root.tagName != "Workspace") return null
            val locations = ArrayList<String>()
            fun visit(element: Element) {
                for (child in XcodeXml.children(element, "FileRef")) locations += child.getAttribute("location")
                for (group in XcodeXml.children(element, "Group")) visit(group)
            }
            visit(root)
            return XcodeWorkspace(locations)
        }
    }
}
