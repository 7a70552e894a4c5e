/*
 * Covers launches built by toolchains. Shell.commands chains commands for a Runner, and
 * PythonToolchain lists scripts from pyproject.toml, tox.ini and noxfile.py and suggests runs from
 * dependencies and the environment. The XcodeGen and Tuist toolchains suggest a generate step plus
 * one run per application target. Files go under a temporary root, and files() rescans the whole
 * tree, so a call made after new writes sees them.
 */
package com.altatix.runner.toolchain

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.projectmodel.ProjectFiles
import com.altatix.runner.Runner
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class ToolchainsTest {
    @TempDir
    lateinit var root: Path

    /**
     * Text is trimIndent-ed before writing, so line numbers in the assertions count from the first
     * line of the trimmed text.
     */
    private fun write(path: String, text: String) = root.resolve(path).also { it.parent.createDirectories() }.writeText(text.trimIndent() + "\n")

    private fun files() = ProjectFiles(root, Files.walk(root).use { all -> all.filter(Files::isRegularFile).map { root.relativize(it).toString() }.toList() })

    @Test
    fun `a Shell launch runs its commands in order with their words intact, and stops at the first that fails`() = runBlocking<Unit> {
        val runner = Runner()
        // printf repeats "%s|" for each argument, so "it's|a b|$HOME|" shows that each word
        // reached printf unsplit and unexpanded. false fails, so echo never runs and the run ends
        // failed.
        val launch = Shell.commands(listOf(listOf("printf", "%s|", "it's", "a b", "\$HOME"), listOf("false"), listOf("echo", "never")))
        val run = runner.startUnsaved(root, "k", RunConfigurationRequest("shell", launch, "."))
        val text = withTimeout(20_000) { runner.follow(run.id).toList() }.flatMap { it.events }.joinToString("") { it.text }
        assertEquals("it's|a b|\$HOME|", text)
        assertEquals("failed", runner.runs.first { list -> list.any { it.id == run.id && it.endedAt != null } }.single().state)
    }

    @Test
    fun `Python scripts of each tool, with the manager that runs them`() {
        write(
            "app/pyproject.toml",
            """
            [project]
            name = "shop"
            dependencies = ["fastapi>=0.1", "uvicorn"]
            [project.optional-dependencies]
            dev = ["pytest"]
            [project.scripts]
            shop = "shop.cli:main"
            [tool.pdm.scripts]
            _ = { env_file = ".env" }
            lint = "ruff check ."
            [tool.hatch.envs.default.scripts]
            cov = "pytest --cov"
            [tool.hatch.envs.docs.scripts]
            build = ["mkdocs build", "echo ok"]
            [tool.pixi.feature.dev.tasks]
            fmt = { cmd = "ruff format" }
            """,
        )
        // uv.lock makes uv the runner of the project's own scripts.
        write("app/uv.lock", "version = 1")
        write("app/tox.ini", "[tox]\nenvlist = py311, lint\n\n[testenv:docs]\ncommands = mkdocs build")
        write("app/noxfile.py", "import nox\n\n@nox.session(python=\"3.11\")\ndef tests(session):\n    pass\n\n@nox.session(name=\"type-check\")\ndef mypy(session):\n    pass")
        write("app/main.py", "app = None")
        val toolchain = PythonToolchain()
        val files = files()
        val scripts = toolchain.scripts("app", files)
        assertEquals(
            listOf(
                "project shop shop.cli:main 7 uv run shop",
                "pdm lint ruff check . 10 pdm run lint",
                "hatch cov pytest --cov 12 hatch run cov",
                "hatch docs:build mkdocs build && echo ok 14 hatch run docs:build",
                "pixi dev:fmt ruff format 16 pixi run fmt",
                "tox py311 tox -e py311 2 tox -e py311",
                "tox lint tox -e lint 2 tox -e lint",
                "tox docs tox -e docs 4 tox -e docs",
                "nox tests nox -s tests 4 nox -s tests",
                "nox type-check nox -s type-check 8 nox -s type-check",
            ),
            scripts.map { (script, run) ->
                val label = script.group?.let { "$it:${script.name}" } ?: script.name
                "${script.source} $label ${script.detail} ${script.line} ${listOf(run.launch.executable!!).plus(run.launch.args).joinToString(" ")}"
            },
        )
        // A name is the project name, a colon and the script name, and cwd is the project folder.
        assertEquals("shop: shop", scripts.first().definition.name)
        assertEquals("app", scripts.first().definition.cwd)

        // No environment yet: uv's one-time sync comes with the commands the dependencies bring.
        val suggested = toolchain.suggest("app/pyproject.toml", files)
        assertEquals(
            listOf("shop: tests" to null, "shop: uvicorn" to null, "shop: uv sync" to "uv sync"),
            suggested.map { it.definition.name to it.setup },
        )
        // main:app points at the app variable in main.py.
        assertEquals(listOf("run", "uvicorn", "main:app", "--reload"), suggested[1].definition.launch.args)

        write("app/.venv/pyvenv.cfg", "home = /usr/bin\nversion = 3.11.7")
        write("app/.venv/bin/python", "")
        // Resolving from app/src finds the .venv of the enclosing project and takes its version
        // from pyvenv.cfg.
        val python = toolchain.resolve("app/src", files())!!
        assertEquals(root.resolve("app/.venv").toAbsolutePath(), python.environment)
        assertEquals("3.11.7", python.version)
        // Once the environment exists, only two suggestions remain.
        assertEquals(2, toolchain.suggest("app/pyproject.toml", files()).size)
    }

    @Test
    fun `XcodeGen and Tuist specs give a setup step and one run per app`() {
        write(
            "ios/project.yml",
            """
            name: "Demo"  # the project
            targets:
              Demo:
                type: application
                platform: iOS
              Tool:
                type: tool
                platform: macOS
              Mac:
                type: application
                platform: macOS
            """,
        )
        // Quotes and the trailing comment are stripped, and text with no name key gives null.
        assertEquals("Demo", XcodeGenToolchain.projectName(Files.readString(root.resolve("ios/project.yml"))))
        assertNull(XcodeGenToolchain.projectName("targets: {}"))
        val gen = XcodeGenToolchain().suggest("ios/project.yml", files())
        // Only application targets get a run, labeled with their platform, so the tool target has
        // none. The generate step comes first as the only entry with a setup command.
        assertEquals(listOf("Demo: Generate project", "Demo: Demo (iOS)", "Demo: Mac (macOS)"), gen.map { it.definition.name })
        assertEquals(listOf("xcodegen generate", null, null), gen.map { it.setup })
        assertEquals(setOf("build", "run", "test", "clean"), gen[1].actions!!.keys)

        write(
            "mac/Project.swift",
            """
            let project = Project(
                name: "Notes",
                targets: [
                    .target(name: "Notes", destinations: .macOS, product: .app, bundleId: "x.notes"),
                    .target(name: "NotesKit", destinations: .macOS, product: .framework, bundleId: "x.kit"),
                ]
            )
            """,
        )
        // Tuist likewise suggests a run only for the .app product, not for the framework.
        assertEquals(
            listOf("Notes: Generate project", "Notes: Notes (macOS)"),
            TuistToolchain().suggest("mac/Project.swift", files()).map { it.definition.name },
        )
    }
}
