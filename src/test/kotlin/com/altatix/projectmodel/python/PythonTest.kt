/*
 * Checks the Python project model: Requirements turns requirements text and PEP 508 specs into a
 * name, specifier, extras and line, PythonDependencies normalizes names, and PythonTasks.of
 * derives tasks from a project's tool configuration. The task test writes files into a temporary
 * folder, wraps them in a PythonView and a ResolvedPython, and compares each task's command,
 * source line, missing message and needs.
 */
package com.altatix.projectmodel.python

import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.python.task.PythonTasks
import com.altatix.projectmodel.python.task.PythonView
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PythonTest {

    /**
     * Writes each file under root, creating its folders, and returns a ProjectFiles of only the
     * paths given in this call, so the second call below yields a view of just the lib files
     * although svc stays on disk.
     */
    private fun write(root: Path, vararg files: Pair<String, String>): ProjectFiles {
        for ((path, text) in files) root.resolve(path).also { it.parent.createDirectories() }.writeText(text)
        return ProjectFiles(root, files.map { it.first })
    }

    @Test
    fun `requirements files and PEP 508 specs`() {
        val text = """
            |# comment
            |-r base.txt
            |--index-url https://example.org/simple
            |Django>=4.2, <5  # pinned range
            |requests[socks, Security]==2.31.0 \
            |    --hash=sha256:abc
            |uvicorn ; python_version >= "3.8"
            |mypkg @ https://example.org/mypkg.zip
            |-e ./local
            |./wheels/thing.whl
            |""".trimMargin()
        assertEquals(
            listOf(
                Requirements.Requirement("Django", ">=4.2,<5", line = 4),
                Requirements.Requirement("requests", "==2.31.0", setOf("socks", "security"), 5),
                Requirements.Requirement("uvicorn", null, line = 7),
                Requirements.Requirement("mypkg", null, line = 8),
            ),
            Requirements.parse(text),
        )
        assertEquals(Requirements.Requirement("numpy", ">=1.26"), Requirements.of("numpy (>=1.26)"))
        assertNull(Requirements.of("numpy is great"))
        assertNull(Requirements.of(""))
        // Case is lowered and the run ".__" collapses to a single hyphen.
        assertEquals("zope-interface", PythonDependencies.normalize("Zope.__Interface"))
    }

    @Test
    fun `tasks from the project's tool configuration`(@TempDir root: Path) {
        val files = write(
            root,
            "svc/pyproject.toml" to """
                |[project]
                |name = "svc"
                |dependencies = ["fastapi"]
                |
                |[build-system]
                |requires = ["maturin>=1.0"]
                |build-backend = "maturin"
                |
                |[tool.pytest.ini_options]
                |addopts = "-q"
                |
                |[tool.mypy]
                |files = ["src"]
                |""".trimMargin(),
            "svc/setup.cfg" to "[metadata]\nname = svc\n\n[flake8]\nmax-line-length = 100\n",
            "svc/tests/test_api.py" to "def test_ok():\n    assert True\n",
            // The environment has pytest but neither flake8, mypy nor build.
            "svc/.venv/lib/python3.12/site-packages/pytest/__init__.py" to "",
        )
        // Only pytest exists in this environment's site-packages, which decides the missing
        // messages below.
        val python = ResolvedPython(root.resolve("svc/.venv/bin/python"), root.resolve("svc/.venv"))
        val tasks = PythonTasks.of(PythonView("svc", files), python, files.under("svc")).associateBy { it.id }
        // associateBy keeps list order, so this checks the order PythonTasks.of returns.
        assertEquals(listOf("pytest", "flake8", "mypy", "build"), tasks.keys.toList())

        val exe = python.interpreter.toString()
        val pytest = tasks.getValue("pytest")
        assertEquals(listOf(exe, "-m", "pytest"), pytest.command)
        assertEquals(Triple("test", "svc/pyproject.toml", 9), Triple(pytest.label, pytest.file, pytest.line))
        assertNull(pytest.missing)
        assertEquals("svc/setup.cfg" to 4, tasks.getValue("flake8").let { it.file to it.line })
        assertEquals("flake8 is not installed in .venv.", tasks.getValue("flake8").missing)
        // Files the configuration names are checked instead of the folder.
        assertEquals(listOf(exe, "-m", "mypy"), tasks.getValue("mypy").command)
        assertEquals(mapOf("cargo" to "builds"), tasks.getValue("build").needs)
        assertEquals(5, tasks.getValue("build").line)

        // Without configuration, test files mean unittest; a Python outside any environment is not looked into.
        val bare = write(root, "lib/tests/test_x.py" to "", "lib/setup.py" to "from setuptools import setup, Extension\nsetup(ext_modules=[Extension(\"x\", [\"x.c\"])])\n")
        // A ResolvedPython without an environment gets no installed check, so the build task's
        // missing stays null. The tests folder with test_ files yields unittest discovery rooted
        // at the project, and the Extension in setup.py makes the build need cc.
        val found = PythonTasks.of(PythonView("lib", bare), ResolvedPython(Path.of("/usr/bin/python3")), bare.under("lib"))
        assertEquals(
            listOf(listOf("/usr/bin/python3", "-m", "unittest", "discover", "-s", "tests", "-t", "."), listOf("/usr/bin/python3", "-m", "build")),
            found.map { it.command },
        )
        assertEquals(mapOf("cc" to "builds"), found.last().needs)
        assertNull(found.last().missing)
    }
}
