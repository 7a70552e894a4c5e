package com.altatix.projectmodel.maven

/** A dependency or plugin as a pom.xml declares it, at the line of its element. */
data class MavenDeclared(
    val groupId: String?,
    val artifactId: String,
    val version: String?,
    val scope: String = "compile",
    val line: Int,
) {
    val name: String get() = "$groupId:$artifactId"
}
