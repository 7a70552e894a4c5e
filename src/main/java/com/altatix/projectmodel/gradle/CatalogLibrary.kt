package com.altatix.projectmodel.gradle

/** A `[libraries]` entry of a version catalog: its alias, "group:name" module and resolved version. */
data class CatalogLibrary(val alias: String, val module: String?, val version: String?)
