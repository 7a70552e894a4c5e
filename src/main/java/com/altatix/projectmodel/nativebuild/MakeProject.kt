package com.altatix.projectmodel.nativebuild

import com.altatix.projectmodel.ProjectFiles

/** GNU make projects: the makefile names and which makefile is a project of its own. */
object MakeProject {
    /** The names GNU make looks for, in its order. */
    val manifests: LinkedHashSet<String> = linkedSetOf("GNUmakefile", "makefile", "Makefile")

    /**
     * True when [manifest] is the file make picks in its folder (the first name of [manifests] in
     * the listing) and was written by hand: no CMakeCache.txt or config.status beside it, and no
     * "# CMAKE generated file" first line.
     */
    fun owns(manifest: String, project: ProjectFiles): Boolean {
        val name = manifest.substringAfterLast('/')
        if (name !in manifests) return false
        val dir = ProjectFiles.parent(manifest)
        // The listing, not the disk, is asked: a case-insensitive disk would find "makefile" for "Makefile".
        if (manifests.takeWhile { it != name }.any { ProjectFiles.join(dir, it) in project.files }) return false
        if (GENERATED_BESIDE.any { project.exists(ProjectFiles.join(dir, it)) }) return false
        val first = project.read(manifest, 1024)?.lineSequence()?.firstOrNull() ?: return false
        return !first.startsWith("# CMAKE generated file")
    }

    private val GENERATED_BESIDE = listOf("CMakeCache.txt", "config.status")
}
