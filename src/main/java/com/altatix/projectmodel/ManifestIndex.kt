package com.altatix.projectmodel

/** The listed files indexed by file name, outside skipped folders. */
class ManifestIndex(files: List<String>) {
    private val byName: Map<String, List<String>> = files
        .filterNot(SkippedFolders::skipped)
        .groupBy { it.substringAfterLast('/') }

    /** The paths whose file name is one of [names]: shallowest first, then by folder, then in the order of [names]. */
    fun named(names: Set<String>): List<String> {
        val order = names.withIndex().associate { it.value to it.index }
        return names.flatMap { byName[it].orEmpty() }
            .sortedWith(
                compareBy<String> { path -> path.count { it == '/' } }
                    .thenBy { ProjectFiles.parent(it) }
                    .thenBy { order[it.substringAfterLast('/')] },
            )
    }
}
