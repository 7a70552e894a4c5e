/*
 * Tests DefaultProjectEnvironments with real files and a real Runner: reading a unit's tool
 * checks, storing a chosen toolchain home, running a check's install as a fix, starting a command
 * with the chosen toolchain, and building through DefaultCompiler with those toolchains. A unit is
 * described by an EnvironmentProjectRequest. Choices are stored per root and unit id, so later
 * reads, runs and builds on the same root see them. Refusals come back as a CompilerException
 * carrying an HTTP-style status.
 */
package com.altatix.compiler.environment

import com.altatix.client.request.EnvironmentChoiceRequest
import com.altatix.client.request.EnvironmentFixRequest
import com.altatix.client.request.EnvironmentProjectRequest
import com.altatix.client.request.EnvironmentRunRequest
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.compiler.CompilerException
import com.altatix.compiler.DefaultCompiler
import com.altatix.compiler.Project
import com.altatix.compiler.reach
import com.altatix.projectmodel.environment.EnvironmentReader
import com.altatix.runner.Runner
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class DefaultProjectEnvironmentsTest {
    /**
     * The same runner is handed to the environments under test and used by ended(), so runs
     * started by fix or run can be followed here.
     */
    private val runner = Runner()

    /** A folder holding an executable bin/javac, which makes it a JDK home. */
    private val jdk: String = Files.createTempDirectory("jdk").toRealPath().also {
        val javac = Files.createDirectories(it.resolve("bin")).resolve("javac")
        Files.writeString(javac, "#!/bin/sh\n")
        javac.toFile().setExecutable(true)
    }.toString()

    /**
     * A Gradle unit at the project root, where the empty third argument is its folder; several
     * tests reuse it.
     */
    private val gradle = EnvironmentProjectRequest("gradle:.", "gradle", "", "build.gradle")

    /**
     * Collects every event text of the run until its follow flow completes, so a return means the
     * run has ended. The 120-second timeout keeps a hung run from blocking the test.
     */
    private suspend fun ended(id: String): String = withTimeout(120_000) {
        runner.follow(id).toList().flatMap { page -> page.events.map { it.text } }.joinToString("")
    }

    @Test
    fun `environment reads the checks and choice, and again reads the machine afresh`() = runBlocking {
        val project = Project("Makefile" to "all:\n\ttrue\n")
        val bin = Files.createDirectories(project.root.resolve("bin"))
        // PATH holds only the empty bin folder, so the make check starts out failing.
        val environments = DefaultProjectEnvironments(EnvironmentReader(mapOf("PATH" to bin.toString())), runner)
        val make = EnvironmentProjectRequest("make:.", "make", "", "Makefile")
        assertFalse(environments.environment(project.root, project.files, make).checks.single { it.key == "make" }.ok)
        Files.writeString(bin.resolve("make"), "#!/bin/sh\n")
        bin.resolve("make").toFile().setExecutable(true)
        // make now exists, yet a plain read still reports it missing, so the test expects the
        // earlier reading of the machine to be reused.
        assertFalse(environments.environment(project.root, project.files, make).checks.single().ok)
        val again = environments.environment(project.root, project.files, make, again = true).checks.single()
        // With again = true the machine is read afresh, and the check's detail is the path where
        // make was found.
        assertEquals(true to bin.resolve("make").toString(), again.ok to again.detail)

        // The test expects a Gradle unit to have a java check before its gradle check, and a java
        // choice whose used home is filled in while nothing is chosen yet.
        val java = environments.environment(project.root, project.files, gradle)
        assertEquals(listOf("java", "gradle"), java.checks.map { it.key })
        assertEquals("java", java.choice?.kind)
        assertTrue(java.choice?.used != null && java.chosen.isEmpty())
    }

    @Test
    fun `choose stores a home that the read then uses, a blank kind is refused, and null clears it`() = runBlocking {
        val project = Project("build.gradle" to "")
        val environments = DefaultProjectEnvironments(EnvironmentReader(), runner)
        val chosen = environments.choose(project.root, project.files, EnvironmentChoiceRequest(gradle, "java", jdk))
        // Choosing jdk for the kind java makes it both the chosen home and the used home.
        assertEquals(jdk to jdk, chosen.choice?.chosen to chosen.choice?.used)
        assertEquals(mapOf("java" to jdk), environments.chosen(project.root, "gradle:."))
        // toolchains turns the stored java choice into a JAVA_HOME entry.
        assertEquals(jdk, environments.toolchains(project.root, "gradle:.")["JAVA_HOME"])

        val blank = assertFailsWith<CompilerException> {
            // The kind " " is blank, so it is refused with status 400 instead of being stored.
            environments.choose(project.root, project.files, EnvironmentChoiceRequest(gradle, " ", jdk))
        }
        assertEquals(400, blank.status)

        // A null home removes the java choice; afterwards the used home is no longer jdk and the
        // stored map is empty.
        val cleared = environments.choose(project.root, project.files, EnvironmentChoiceRequest(gradle, "java", null))
        assertTrue(cleared.chosen.isEmpty() && cleared.choice?.used != jdk)
        assertEquals(emptyMap(), environments.chosen(project.root, "gradle:."))
    }

    @Test
    fun `fix runs a check's install in the runner, a gone key is 404 and a ready check 400`() = runBlocking {
        val project = Project(
            "package.json" to """{"name":"app","dependencies":{"local":"file:./local"}}""",
            "local/package.json" to """{"name":"local","version":"1.0.0"}""",
        )
        val environments = DefaultProjectEnvironments(EnvironmentReader(), runner)
        val node = EnvironmentProjectRequest("node:.", "node", "", "package.json")
        assertFalse(environments.environment(project.root, project.files, node).checks.single { it.key == "packages" }.ok)

        // fix starts the packages check's install as a runner run, and ended waits for it. After
        // that, node_modules/local must exist and the check must pass.
        val run = environments.fix(project.root, project.files, EnvironmentFixRequest(node, "packages"))
        ended(run.id)
        assertTrue(Files.isDirectory(project.root.resolve("node_modules/local")))
        assertTrue(environments.environment(project.root, project.files, node).checks.single { it.key == "packages" }.ok)

        // An unknown check key gives 404. The node check is already ok, so asking to fix it gives
        // 400.
        val gone = assertFailsWith<CompilerException> { environments.fix(project.root, project.files, EnvironmentFixRequest(node, "nope")) }
        val ready = assertFailsWith<CompilerException> { environments.fix(project.root, project.files, EnvironmentFixRequest(node, "node")) }
        assertEquals(404 to 400, gone.status to ready.status)
    }

    @Test
    fun `run starts a command under the chosen toolchain's environment`() = runBlocking {
        val project = Project("build.gradle" to "")
        val environments = DefaultProjectEnvironments(EnvironmentReader(), runner)
        environments.choose(project.root, project.files, EnvironmentChoiceRequest(gradle, "java", jdk))
        // The backslash keeps Kotlin from filling in $JAVA_HOME, so the shell expands it when the
        // run starts.
        val definition = RunConfigurationRequest("show", RunLaunch("shell", "/bin/sh", command = "echo \"home=\$JAVA_HOME\""), ".")
        val run = environments.run(project.root, project.files, EnvironmentRunRequest(gradle, definition, "show"))
        // This passes only if the run received JAVA_HOME from the java choice made above.
        assertTrue("home=$jdk" in ended(run.id))
    }

    @Test
    fun `the compiler builds with the toolchains chosen for the unit`() = runBlocking {
        // In the file, $$ is written, which make turns into a single $ for the shell, so the
        // recipe succeeds only when JAVA_HOME equals jdk.
        val project = Project("m/Makefile" to "all:\n\ttest \"\$\$JAVA_HOME\" = \"$jdk\"\n")
        val environments = DefaultProjectEnvironments(EnvironmentReader(), runner)
        val unit = EnvironmentProjectRequest("make:m", "make", "m", "m/Makefile")
        environments.choose(project.root, project.files, EnvironmentChoiceRequest(unit, "java", jdk))
        // environments::toolchains hands the compiler the choices stored for make:m, so the build
        // sees JAVA_HOME. use closes the compiler afterwards.
        DefaultCompiler(runner, meterRoot = Files.createTempDirectory("meters"), toolchains = environments::toolchains).use { compiler ->
            compiler.build(project.root, project.files, listOf("make:m"))
            assertEquals("passed", compiler.reach(project.root, "make:m").state)
        }
    }
}
