package com.altatix.projectmodel.nativebuild

import com.altatix.projectmodel.ProjectFiles
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class NativeBuildTest {

    private fun write(root: Path, vararg files: Pair<String, String>): ProjectFiles {
        for ((path, text) in files) root.resolve(path).also { it.parent.createDirectories() }.writeText(text)
        return ProjectFiles(root, files.map { it.first })
    }

    @Test
    fun `cmake configure then targets from the file API`(@TempDir root: Path) {
        val files = write(
            root,
            "native/CMakeLists.txt" to "cmake_minimum_required(VERSION 3.10)\nproject(demo C)\nadd_subdirectory(lib)\n\nadd_executable(app main.c)\ntarget_link_libraries(app util)\n",
            "native/main.c" to "int util(void);\nint main(void) { return util(); }\n",
            "native/lib/CMakeLists.txt" to "add_library(util STATIC util.c)\n",
            "native/lib/util.c" to "int util(void) { return 0; }\n",
        )
        assertTrue(CMakeProject.owns("native/CMakeLists.txt", files))
        assertFalse(CMakeProject.owns("native/lib/CMakeLists.txt", files), "an add_subdirectory child is not a project")

        val cmake = CMakeProject("native")
        assertEquals("native/build", cmake.build)
        assertFalse(cmake.configured(files))
        assertEquals(emptyList(), cmake.targets(files))
        for (command in cmake.configure("cmake", initial = true)) {
            val process = ProcessBuilder(command).directory(root.resolve("native").toFile()).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            assertEquals(0, process.waitFor(), output)
        }
        assertTrue(cmake.configured(files))
        assertEquals(1, cmake.indexes(files).size)

        val targets = cmake.targets(files).associateBy { it.name }
        val app = targets.getValue("app")
        assertEquals("EXECUTABLE", app.type)
        assertEquals("Debug", app.configuration)
        assertEquals("native/CMakeLists.txt" to 5, app.file to app.line)
        assertEquals(listOf("native/build/app"), app.artifacts)
        assertTrue(Files.exists(root.resolve("native/build/compile_commands.json")))
        val util = targets.getValue("util")
        assertEquals("STATIC_LIBRARY" to "native/lib/CMakeLists.txt", util.type to util.file)
        assertEquals(listOf("--build", "build", "--target", "util", "--config", "Debug"), util.buildArgs("build"))
        assertEquals(listOf("--build", "b", "--target", "x"), CMakeProject.Target("x", "UTILITY", "", null, null).buildArgs("b"))
    }

    @Test
    fun `make owns only the hand-written makefile make would pick`(@TempDir root: Path) {
        val files = write(
            root,
            "Makefile" to "all:\n\techo hi\n",
            "both/GNUmakefile" to "all:\n",
            "both/Makefile" to "all:\n",
            "cmake/Makefile" to "# CMAKE generated file: DO NOT EDIT!\nall:\n",
            "auto/Makefile" to "all:\n",
            "auto/config.status" to "#!/bin/sh\n",
        )
        assertEquals(listOf("GNUmakefile", "makefile", "Makefile"), MakeProject.manifests.toList())
        assertTrue(MakeProject.owns("Makefile", files))
        assertTrue(MakeProject.owns("both/GNUmakefile", files))
        assertFalse(MakeProject.owns("both/Makefile", files))
        assertFalse(MakeProject.owns("cmake/Makefile", files))
        assertFalse(MakeProject.owns("auto/Makefile", files))
    }
}
