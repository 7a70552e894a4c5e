/*
 * Tests MavenPoms over a two-module reactor written to a temporary folder. The root pom has a
 * Spring Boot parent, a property, two modules of which only core exists, managed versions, an
 * imported BOM and a build plugin, while core inherits from the root. MavenPoms reads poms through
 * ProjectFiles, follows modules to build the reactor, resolves versions through properties and
 * dependency management, and reports which parents and BOMs manage a pom from outside.
 * BuildWrappers is checked against the same listing.
 */
package com.altatix.projectmodel.maven

import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.jvm.BuildWrappers
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class MavenPomsTest {

    @Test
    fun `a reactor's modules, versions from properties and managed parents, and what manages them from outside`() {
        val root = Files.createTempDirectory("maven").toRealPath()
        // Writes a file under root after creating its folders.
        fun write(path: String, text: String) = root.resolve(path).also { Files.createDirectories(it.parent) }.let { Files.writeString(it, text) }
        write(
            "pom.xml",
            """
            <project>
              <parent><groupId>org.springframework.boot</groupId><artifactId>starter-parent</artifactId><version>3</version></parent>
              <groupId>g</groupId><artifactId>root</artifactId><version>1.0</version>
              <properties><junit.version>5.9</junit.version></properties>
              <modules>
                <module>core</module>
                <module>gone</module>
              </modules>
              <dependencyManagement><dependencies>
                <dependency><groupId>x</groupId><artifactId>managed</artifactId><version>${'$'}{junit.version}</version></dependency>
                <dependency><groupId>b</groupId><artifactId>bom</artifactId><version>1</version><scope>import</scope></dependency>
              </dependencies></dependencyManagement>
              <build><plugins><plugin>
                <artifactId>maven-compiler-plugin</artifactId>
                <dependencies><dependency><groupId>z</groupId><artifactId>inner</artifactId></dependency></dependencies>
              </plugin></plugins></build>
            </project>
            """.trimIndent(),
        )
        write(
            "core/pom.xml",
            """
            <project>
              <parent><groupId>g</groupId><artifactId>root</artifactId><version>1.0</version></parent>
              <artifactId>core</artifactId>
              <dependencies>
                <dependency><groupId>x</groupId><artifactId>managed</artifactId></dependency>
                <dependency><groupId>y</groupId><artifactId>own</artifactId><version>${'$'}{project.version}</version><scope>test</scope></dependency>
                <dependency><groupId>y</groupId><artifactId>open</artifactId><version>${'$'}{elsewhere}</version></dependency>
              </dependencies>
            </project>
            """.trimIndent(),
        )
        write("mvnw", "")
        // mvnw sits only at the root, so core must reach it one folder up.
        val files = ProjectFiles(root, listOf("pom.xml", "core/pom.xml", "mvnw"))
        val poms = MavenPoms(files)
        val top = poms.pom("pom.xml")!!
        val core = poms.pom("core/pom.xml")!!

        // moduleLines keeps each declared module with its line, even one whose folder has no pom.
        assertEquals(mapOf("core" to 6, "gone" to 7), top.moduleLines)
        // The reactor lists the root first, followed by the modules that have a pom.
        assertEquals(listOf("pom.xml", "core/pom.xml"), poms.reactor(top).map { it.path })
        // gone is declared but has no pom, so no path is given.
        assertNull(poms.modulePath(top, "gone"))
        // A plugin without a groupId gets org.apache.maven.plugins.
        assertEquals(listOf("org.apache.maven.plugins:maven-compiler-plugin" to 13), top.plugins.map { it.name to it.line })
        // managed takes its version from the root's dependencyManagement, where the junit.version
        // property gives 5.9; project.version gives core's inherited 1.0; an unknown property
        // stays as written.
        assertEquals(
            listOf("x:managed" to "5.9", "y:own" to "1.0", "y:open" to "\${elsewhere}"),
            core.dependencies.map { it.name to poms.version(core, it) },
        )
        assertEquals("test", core.dependencies[1].scope)
        // The outside managers are the root's parent, which lies outside the reactor, and the BOM
        // brought in with scope import.
        assertEquals(listOf("org.springframework.boot:starter-parent", "b:bom"), poms.managedBy(core))
        assertNull(poms.pom("nothing.xml"))
        // The wrapper path is given relative to the module folder.
        assertEquals("../mvnw", BuildWrappers.maven("core", files))
    }
}
