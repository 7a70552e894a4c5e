/*
 * Tests EnvironmentReader, which works out a project's toolchain checks and the tool home it will
 * use from PATH and HOME passed in as a map, and ToolchainEnvironment, which turns chosen homes
 * into process environment variables. Programs are stub shell scripts marked executable in a
 * temporary root, so the reader finds them only by their paths.
 */
package com.altatix.projectmodel.environment

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class EnvironmentReaderTest {
    private val root: Path = Files.createTempDirectory("env").toRealPath()

    /**
     * Creates an executable stub at a path under root, making its folders first.
     */
    private fun program(path: String): Path = root.resolve(path).also {
        Files.createDirectories(it.parent)
        Files.writeString(it, "#!/bin/sh\n")
        it.toFile().setExecutable(true)
    }

    @Test
    fun `the home on PATH is used unless a stored choice is a home, and a project's own venv is offered`() {
        program("jdk-path/bin/javac")
        program("jdk-other/bin/javac")
        program("app/.venv/bin/python3")
        // bin/javac is a symbolic link into jdk-path, so the home in use is found by following the
        // link from PATH to its JDK folder.
        Files.createSymbolicLink(Files.createDirectories(root.resolve("bin")).resolve("javac"), root.resolve("jdk-path/bin/javac"))
        val reader = EnvironmentReader(mapOf("PATH" to root.resolve("bin").toString(), "HOME" to root.toString()))
        val gradle = EnvProject("gradle:.", "gradle", "", "build.gradle")

        val plain = reader.read(root, emptyList(), gradle, emptyMap())!!
        assertEquals(root.resolve("jdk-path").toString(), plain.choice?.used)
        val other = root.resolve("jdk-other").toString()
        // A stored java choice that is a JDK home is both chosen and used.
        val chosen = reader.read(root, emptyList(), gradle, mapOf("java" to other))!!
        assertEquals(other to other, chosen.choice?.chosen to chosen.choice?.used)
        // A stored choice that does not exist falls back to the home on PATH and yields a java
        // check whose detail starts with The chosen.
        val gone = reader.read(root, emptyList(), gradle, mapOf("java" to root.resolve("nope").toString()))!!
        assertEquals(root.resolve("jdk-path").toString(), gone.choice?.used)
        assertTrue(gone.checks.single { it.key == "java" }.detail!!.startsWith("The chosen"))

        // For a Python project in app, the .venv inside app is used without any stored choice.
        val python = reader.read(root, listOf("app/pyproject.toml"), EnvProject("python:app", "python", "app", "app/pyproject.toml"), emptyMap())!!
        assertEquals(root.resolve("app/.venv").toString(), python.choice?.used)
        // An unknown project kind reads as null.
        assertNull(reader.read(root, emptyList(), EnvProject("x:.", "unknown", "", "x"), emptyMap()))
    }

    @Test
    fun `a node project whose packages are missing gets its manager's install as the fix`() {
        // package.json declares typescript, but no packages are installed, so the packages check
        // fails.
        Files.writeString(root.resolve("package.json"), """{"devDependencies":{"typescript":"^5"}}""")
        val reader = EnvironmentReader(mapOf("PATH" to root.resolve("bin").toString(), "HOME" to root.toString()))
        val read = reader.read(root, listOf("package.json", "tsconfig.json"), EnvProject("typescript:.", "typescript", "", "tsconfig.json"), emptyMap())!!
        val packages = read.checks.single { it.key == "packages" }
        assertFalse(packages.ok)
        // The fix runs the manager with the single argument install, in the project folder written
        // as a dot.
        assertEquals(listOf("install"), packages.fix?.run?.launch?.args)
        assertEquals(".", packages.fix?.run?.cwd)
        // tsc is not on this PATH but the package declares it, so the same install makes it ready.
        assertEquals(packages.fix, read.checks.single { it.key == "tsc" }.fix)
    }

    @Test
    fun `chosen homes become JAVA_HOME and PATH ahead of the inherited one, other kinds ignored`() {
        // android-variant is not a home, so it adds no variable.
        val env = ToolchainEnvironment.of(mapOf("java" to "/opt/jdk", "android-variant" to "debug", "node" to "/opt/node"))
        assertEquals("/opt/jdk", env["JAVA_HOME"])
        // Each home's bin goes ahead of the inherited PATH, in the order of the map.
        assertEquals(listOf("/opt/jdk/bin", "/opt/node/bin"), env.getValue("PATH").split(File.pathSeparator).take(2))
        assertEquals(setOf("JAVA_HOME", "PATH"), env.keys)
        // With no homes, no variable is set, not even PATH.
        assertEquals(emptyMap(), ToolchainEnvironment.of(mapOf("android-variant" to "debug")))
    }
}
