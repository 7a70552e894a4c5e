/*
 * Parses one pom.xml with a streaming XML reader into what it writes itself: coordinates, parent,
 * properties, modules, plugins and dependencies, with nothing inherited or resolved. The reader
 * keeps a stack of element names and matches their slash-joined path at each element's start and
 * end. Text is gathered between those events and trimmed when the element closes. A plugin or
 * dependency element opens a field map that collects its direct children and becomes a
 * MavenDeclared when it ends, at the line where it started.
 */
package com.altatix.projectmodel.maven

import java.io.StringReader
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants

/** One pom.xml as written (nothing inherited or resolved), with the lines of what it declares. */
class MavenPom(
    val path: String,
    val groupId: String?,
    val artifactId: String?,
    val version: String?,
    val parent: Parent?,
    val properties: Map<String, String>,
    val modules: List<String>,
    val moduleLines: Map<String, Int>,
    val plugins: List<MavenDeclared>,
    val dependencies: List<MavenDeclared>,
    val managed: List<MavenDeclared>,
) {
    /** The `<parent>` element; a null [relativePath] means the default "../pom.xml". */
    data class Parent(val groupId: String?, val artifactId: String?, val version: String?, val relativePath: String?)

    companion object {
        /**
         * One factory is shared by every parse; with DTD support and external entities switched
         * off, a DOCTYPE's declarations and references to outside entity files are not processed.
         */
        private val FACTORY: XMLInputFactory = XMLInputFactory.newInstance().apply {
            setProperty(XMLInputFactory.SUPPORT_DTD, false)
            setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
        }

        /** The POM at project path [path] read from [text], or null when it is not a POM's XML. */
        fun parse(path: String, text: String): MavenPom? = runCatching { read(path, text) }.getOrNull()

        private fun read(path: String, text: String): MavenPom? {
            val reader = FACTORY.createXMLStreamReader(StringReader(text))
            val stack = ArrayList<String>()
            val own = HashMap<String, String>()
            val parent = HashMap<String, String>()
            val properties = LinkedHashMap<String, String>()
            val modules = ArrayList<String>()
            val moduleLines = LinkedHashMap<String, Int>()
            val plugins = ArrayList<MavenDeclared>()
            val dependencies = ArrayList<MavenDeclared>()
            val managed = ArrayList<MavenDeclared>()
            // element is the field map of the open plugin or dependency, and elementDepth is the
            // stack size at its start; only children one level below it are recorded, so deeper
            // names such as an exclusion's artifactId are ignored.
            var element: HashMap<String, String>? = null
            var elementLine = 0
            var elementDepth = 0
            var moduleLine = 0
            val textOf = StringBuilder()
            try {
                while (reader.hasNext()) {
                    when (reader.next()) {
                        XMLStreamConstants.START_ELEMENT -> {
                            stack += reader.localName
                            // Text is cleared at every start and end, so a container such as
                            // parent closes holding only the whitespace after its last child,
                            // which trims to empty.
                            textOf.setLength(0)
                            val at = stack.joinToString("/")
                            if (at == "project/build/plugins/plugin" || at == "project/dependencies/dependency" ||
                                at == "project/dependencyManagement/dependencies/dependency"
                            ) {
                                element = HashMap()
                                elementLine = reader.location.lineNumber
                                elementDepth = stack.size
                            }
                            // A module's line is taken from its start tag, because its name is
                            // known only when it ends.
                            if (at == "project/modules/module") moduleLine = reader.location.lineNumber
                        }
                        XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA -> textOf.append(reader.text)
                        XMLStreamConstants.END_ELEMENT -> {
                            val at = stack.joinToString("/")
                            val value = textOf.toString().trim()
                            when {
                                // Every direct child of project lands here, containers included,
                                // so own["parent"] exists (empty) exactly when a parent element
                                // was written; that is how the parent is detected below.
                                stack.size == 2 && stack[0] == "project" -> own[stack[1]] = value
                                at.startsWith("project/parent/") && stack.size == 3 -> parent[stack[2]] = value
                                at.startsWith("project/properties/") && stack.size == 3 -> properties[stack[2]] = value
                                at == "project/modules/module" && value.isNotEmpty() -> {
                                    modules += value
                                    // A module listed twice appears twice in modules but keeps the
                                    // line of its first mention.
                                    moduleLines.putIfAbsent(value, moduleLine)
                                }
                                at == "project/build/plugins/plugin" -> element?.let { fields ->
                                    fields["artifactId"]?.let {
                                        // A plugin without an artifactId is dropped, and a missing
                                        // groupId takes Maven's default plugin group.
                                        plugins += MavenDeclared(fields["groupId"] ?: "org.apache.maven.plugins", it, fields["version"], line = elementLine)
                                    }
                                    element = null
                                }
                                at == "project/dependencies/dependency" || at == "project/dependencyManagement/dependencies/dependency" ->
                                    element?.let { fields ->
                                        fields["artifactId"]?.let {
                                            val declared = MavenDeclared(
                                                fields["groupId"], it, fields["version"],
                                                fields["scope"]?.takeIf(String::isNotEmpty) ?: "compile", elementLine,
                                            )
                                            if (at == "project/dependencies/dependency") dependencies += declared else managed += declared
                                        }
                                        element = null
                                    }
                                // This case is checked last. Example: in dependency (stack size
                                // 3), groupId "g" and artifactId "a" end at size 4 and are stored;
                                // an empty scope then gives MavenDeclared("g", "a", null,
                                // "compile", start line) when dependency ends.
                                element != null && stack.size == elementDepth + 1 -> element?.put(stack.last(), value)
                            }
                            stack.removeAt(stack.size - 1)
                            textOf.setLength(0)
                        }
                    }
                }
            } finally {
                // The reader is closed even when malformed XML throws midway; parse turns that
                // exception into null.
                reader.close()
            }
            // Null when no element under project was read, for example when the root element is
            // something else.
            if (own.isEmpty() && parent.isEmpty() && modules.isEmpty()) return null
            return MavenPom(
                path = path,
                groupId = own["groupId"]?.takeIf(String::isNotEmpty),
                artifactId = own["artifactId"]?.takeIf(String::isNotEmpty),
                version = own["version"]?.takeIf(String::isNotEmpty),
                parent = if (own.containsKey("parent")) {
                    Parent(parent["groupId"], parent["artifactId"], parent["version"], parent["relativePath"])
                } else {
                    null
                },
                properties = properties,
                modules = modules,
                moduleLines = moduleLines,
                plugins = plugins,
                dependencies = dependencies,
                managed = managed,
            )
        }
    }
}
