/*
 * Checks three rules of the compiler against throwaway Project folders: how diagnostics are placed
 * on project files, how a tool executable is found, and how a Python unit is named and checked.
 * Each case asserts an exact list, so the expected values also fix the order and the merging of
 * repeats.
 */
package com.altatix.compiler

import com.altatix.compiler.tool.PythonBuildTool
import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Diagnostic.Severity.ERROR
import com.altatix.projectmodel.ProjectFiles
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import kotlin.test.Test
import kotlin.test.assertEquals

class RulesTest {

    @Test
    fun `placement resolves paths from the unit, merges repeats, drops outside files and puts path-less problems on the manifest`() {
        val project = Project("app/src/a.c" to "", "app/Makefile" to "")
        val unit = BuildUnit("make", "app", "app/Makefile", "app")
        // The first three diagnostics name one file three ways: relative to the unit folder,
        // through ./ and .. segments, and absolute. The second message differs only by surrounding
        // spaces, so all three are expected to merge into one. The stdio.h diagnostic lies outside
        // the root and is expected to be dropped. The null-path diagnostic is expected to land on
        // the unit's manifest, app/Makefile.
        val placed = Placement.place(project.root, unit, listOf(
            Diagnostic("src/a.c", 3, 4, ERROR, "boom"),
            Diagnostic("./src/../src/a.c", 3, 4, ERROR, "  boom "),
            Diagnostic(project.root.resolve("app/src/a.c").toString(), 3, 4, ERROR, "boom"),
            Diagnostic("/usr/include/stdio.h", 1, 1, ERROR, "outside"),
            Diagnostic(null, 1, null, ERROR, "linker"),
        ))
        assertEquals(listOf("app/src/a.c" to "boom", "app/Makefile" to "linker"), placed.map { it.path to it.message })
    }

    @Test
    fun `the tool finder looks near first, then on the PATH, and takes only executables`() {
        val project = Project("near/tool" to "", "path/tool" to "", "path/other" to "")
        val run = PosixFilePermissions.fromString("rwxr-xr-x")
        listOf("path/tool", "path/other").forEach { Files.setPosixFilePermissions(project.root.resolve(it), run) }
        val finder = LocalToolFinder(path = project.root.resolve("path").toString(), home = project.root, environment = emptyMap())
        // near/tool is not executable yet, so the finder is expected to skip it and fall through
        // to the PATH folder.
        assertEquals(project.root.resolve("path/tool"), finder.find("tool", listOf(project.root.resolve("near"))))
        Files.setPosixFilePermissions(project.root.resolve("near/tool"), run)
        // Now that near/tool is executable, it wins for the names [other, tool], even though
        // path/other is executable and comes first in the name list; the near folders outrank name
        // order.
        assertEquals(project.root.resolve("near/tool"), finder.find(listOf("other", "tool"), listOf(project.root.resolve("near"))))
    }

    @Test
    fun `a Python unit is named by its pyproject and checked by the nearest pyright`() {
        val project = Project(
            "svc/pyproject.toml" to "[project]\nname = \"billing\"\n", "lib/pyrightconfig.json" to "{}",
            ".venv/bin/pyright" to "",
        )
        val files = ProjectFiles(project.root, project.files)
        val tool = PythonBuildTool()
        val units = tool.units("svc/pyproject.toml", files) + tool.units("lib/pyrightconfig.json", files)
        // The pyproject unit takes its name from the project name field, and the pyrightconfig
        // unit falls back to its folder name, lib.
        assertEquals(listOf("python:svc" to "billing", "python:lib" to "lib"), units.map { it.id to it.name })
        // PATH is empty, so the executable the test expects comes from .venv/bin under the root.
        val check = tool.check(units[0], files, LocalToolFinder(path = "", home = project.root, environment = emptyMap()))
        assertEquals(project.root.resolve(".venv/bin/pyright").toString(), check.launch.executable)
        assertEquals(setOf(0, 1), check.passing)
    }
}
