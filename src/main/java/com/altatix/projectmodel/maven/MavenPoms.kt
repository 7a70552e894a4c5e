package com.altatix.projectmodel.maven

import com.altatix.projectmodel.ProjectFiles

/** The pom.xml files of one folder, each parsed once, with what they inherit from each other. */
class MavenPoms(private val files: ProjectFiles) {
    private val parsed = HashMap<String, MavenPom?>()

    /** The POM at [path], or null when it is missing, unreadable or not XML. */
    fun pom(path: String): MavenPom? = parsed.getOrPut(path) {
        files.read(path)?.let { MavenPom.parse(path, it) }
    }

    /** The POM path a `<module>` [name] of [pom] points at, when it exists in the folder. */
    fun modulePath(pom: MavenPom, name: String): String? {
        val joined = normalize(ProjectFiles.join(ProjectFiles.parent(pom.path), name.trim().trimEnd('/'))) ?: return null
        val path = if (joined.endsWith(".xml")) joined else ProjectFiles.join(joined, "pom.xml")
        return path.takeIf(files::exists)
    }

    /** The module POMs of [pom] that exist, in declared order. */
    fun modules(pom: MavenPom): List<MavenPom> = pom.modules.mapNotNull { name -> modulePath(pom, name)?.let(::pom) }

    /** [pom] first, then its modules and theirs, depth first, each once. */
    fun reactor(pom: MavenPom): List<MavenPom> {
        val seen = LinkedHashMap<String, MavenPom>()
        fun visit(at: MavenPom) {
            if (seen.putIfAbsent(at.path, at) != null) return
            modules(at).forEach(::visit)
        }
        visit(pom)
        return seen.values.toList()
    }

    /**
     * The version of [dependency] as [pom] builds it: the written one, else the one managed by
     * this POM or its parents in the folder, with properties resolved where the folder sets them.
     */
    fun version(pom: MavenPom, dependency: MavenDeclared): String? {
        dependency.version?.let { return resolve(pom, it) }
        val key = resolve(pom, dependency.groupId.orEmpty()) to resolve(pom, dependency.artifactId)
        return chain(pom).firstNotNullOfOrNull { at ->
            at.managed.firstOrNull {
                it.version != null && it.scope != "import" &&
                    (resolve(pom, it.groupId.orEmpty()) to resolve(pom, it.artifactId)) == key
            }?.version
        }?.let { resolve(pom, it) }
    }

    /**
     * The "groupId:artifactId" of the POMs outside the folder that can manage [pom]'s versions,
     * nearest first: the first parent not found in the folder, then the imported BOMs.
     */
    fun managedBy(pom: MavenPom): List<String> {
        val chain = chain(pom)
        val outside = chain.last().parent?.let { "${it.groupId}:${it.artifactId}" }
        val boms = chain.flatMap { at ->
            at.managed.filter { it.scope == "import" }.map { "${resolve(pom, it.groupId.orEmpty())}:${resolve(pom, it.artifactId)}" }
        }
        return (listOfNotNull(outside) + boms).distinct()
    }

    // [pom], then each parent found in the folder.
    private fun chain(pom: MavenPom): List<MavenPom> {
        val chain = mutableListOf(pom)
        while (chain.size < MAX_PARENTS) {
            val next = parentOf(chain.last()) ?: break
            if (chain.any { it.path == next.path }) break
            chain += next
        }
        return chain
    }

    private fun parentOf(pom: MavenPom): MavenPom? {
        val parent = pom.parent ?: return null
        val relative = parent.relativePath ?: "../pom.xml"
        if (relative.isBlank()) return null
        val joined = normalize(ProjectFiles.join(ProjectFiles.parent(pom.path), relative.trim().trimEnd('/'))) ?: return null
        val path = if (joined.endsWith(".xml")) joined else ProjectFiles.join(joined, "pom.xml")
        // The POM found there is the parent only when it is the one named.
        return pom(path)?.takeIf { it.artifactId == parent.artifactId }
    }

    // ${…} placeholders replaced from the properties of the chain and the project's coordinates.
    private fun resolve(pom: MavenPom, text: String): String {
        if (!text.contains("\${")) return text
        val chain = chain(pom)
        val values = HashMap<String, String>()
        chain.asReversed().forEach { values.putAll(it.properties) }
        val version = pom.version ?: pom.parent?.version
        val groupId = pom.groupId ?: pom.parent?.groupId
        version?.let { values["project.version"] = it; values["pom.version"] = it; values["version"] = it }
        groupId?.let { values["project.groupId"] = it; values["pom.groupId"] = it }
        pom.artifactId?.let { values["project.artifactId"] = it }
        pom.parent?.version?.let { values["project.parent.version"] = it }
        pom.parent?.groupId?.let { values["project.parent.groupId"] = it }
        var out = text
        repeat(MAX_ROUNDS) {
            val next = PLACEHOLDER.replace(out) { match -> values[match.groupValues[1]] ?: match.value }
            if (next == out) return out
            out = next
        }
        return out
    }

    private companion object {
        const val MAX_PARENTS = 16
        const val MAX_ROUNDS = 8
        val PLACEHOLDER = Regex("""\$\{([^}]+)}""")

        // A project path with "." and ".." folded; null when it leaves the root.
        fun normalize(path: String): String? {
            val parts = ArrayList<String>()
            for (part in path.split('/')) {
                when (part) {
                    "", "." -> {}
                    ".." -> if (parts.isEmpty()) return null else parts.removeAt(parts.size - 1)
                    else -> parts += part
                }
            }
            return parts.joinToString("/")
        }
    }
}
