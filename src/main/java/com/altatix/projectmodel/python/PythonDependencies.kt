package com.altatix.projectmodel.python

/** Python package names. */
object PythonDependencies {
    private val SEPARATORS = Regex("[-_.]+")

    /** The PEP 503 form of [name]: lowercase, each run of '-', '_' and '.' turned into one '-'. */
    fun normalize(name: String): String = name.trim().lowercase().replace(SEPARATORS, "-")
}
