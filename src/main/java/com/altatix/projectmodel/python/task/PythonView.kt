package com.altatix.projectmodel.python.task

import com.altatix.projectmodel.ProjectFiles

/** The Python project in the folder [dir] (a project path) of [files]. */
data class PythonView(val dir: String, val files: ProjectFiles) {
    /** The text of [path], given relative to [dir]. */
    fun read(path: String): String? = files.read(ProjectFiles.join(dir, path))

    /** [path], given relative to [dir], as a project path. */
    fun path(path: String): String = ProjectFiles.join(dir, path)
}
