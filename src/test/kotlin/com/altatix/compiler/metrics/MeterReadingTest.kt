/*
 * Checks how each build tool's meter rewrites a launch and turns the tool's output lines and
 * report files into steps, outcomes and phases. Most tests go through the measure helper.
 * BuildMetering.instrument wraps a BuildCheck, the test writes files into a fresh report folder,
 * output lines go to the metering's reader one by one, and measure reads everything for a span and
 * a state. Files and lines must be in place before measure is called, because measure reads them.
 * The last test drives RunMetrics instead: a probed run forwards its output and hands its measure
 * to RunMeasures.keep when it ends.
 */
package com.altatix.compiler.metrics

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.BuildMeasureResponse
import com.altatix.client.response.RunResponse
import com.altatix.compiler.BuildCheck
import com.altatix.compiler.BuildTools
import com.altatix.compiler.BuildUnit
import com.altatix.compiler.Project
import com.altatix.compiler.metrics.run.RunCommands
import com.altatix.compiler.metrics.run.RunMeasures
import com.altatix.compiler.metrics.run.RunMetrics
import com.altatix.compiler.tool.CargoBuildTool
import com.altatix.compiler.tool.GoBuildTool
import com.altatix.compiler.tool.TypeScriptBuildTool
import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.DiagnosticReader
import com.altatix.projectmodel.ProjectFiles
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The meters' reading rules, on output made here. */
class MeterReadingTest {
    /**
     * Yields no diagnostics for any line, so the wrapped check's own reader finds nothing and the
     * output reaches only the metering's reader.
     */
    private val none = object : DiagnosticReader {
        override fun line(text: String): List<Diagnostic> = emptyList()
    }

    /** Instruments [launch] with [meter], feeds [lines], writes [files] into the report folder, and measures. */
    private fun measure(
        meter: BuildMeter?,
        launch: RunLaunch,
        lines: List<String> = emptyList(),
        span: BuildSpan = BuildSpan(1_000, 2_000),
        files: (Path) -> Unit = {},
    ): Pair<BuildCheck, BuildMeasureResponse> {
        // Each call gets a new temporary folder, so one measure's report files never reach
        // another, including the second measure made in the Gradle and pyright tests.
        val folder = Files.createTempDirectory("meter")
        val metering = BuildMetering(BuildUnit("t", "", "m", "t"), meter, folder)
        // Exit codes 0 and 1 both count as passing; the cargo and pyright tests assert that
        // instrument keeps this set.
        val check = metering.instrument(BuildCheck(launch, { none }, passing = setOf(0, 1)))
        // Runs after instrument, so it can read what instrument wrote, as the Gradle test does
        // with its init script, and can write reports for the meter's reading to find.
        files(folder)
        // Each line goes through reader() on its own, the way a run's output would arrive.
        lines.forEach { metering.reader().line(it) }
        // When the meter cannot read anything, the span alone gives the wall time, as the
        // failing-meter test shows; the default 1_000 to 2_000 span would give 1_000 ms.
        return check to metering.measure("id", span, "passed")
    }

    @Test
    fun `cargo steps count outcomes and reuse, slowest first, timed from the report`() {
        // The report sits in its own temporary folder. That folder's path is also the project root
        // given to the Cargo meter, and the last output line names the report.
        val report = Files.createTempDirectory("cargo").resolve("cargo-timing-1.html")
        Files.writeString(
            report,
            "<script>\nconst UNIT_DATA = [\n{\"name\":\"util\",\"version\":\"0.3.0\",\"start\":0.5,\"duration\":1.5},\n" +
                "{\"name\":\"demo\",\"version\":\"0.1.0\",\"start\":2.0,\"duration\":0.25},\n" +
                "{\"name\":\"late\",\"version\":\"1.0.0\",\"start\":0.1,\"duration\":3.0}\n];\n</script>",
        )
        // Dirty gives demo a reason, Compiling and Fresh name crates, the error line fails demo,
        // and the last line points at the HTML timing report.
        val (check, measure) = measure(
            CargoBuildTool().meter(BuildUnit("cargo", "", "Cargo.toml", "demo"), ProjectFiles(report.parent, emptyList())),
            RunLaunch(executable = "cargo", args = listOf("check", "--message-format=short")),
            listOf(
                "       Dirty demo v0.1.0 (/p): the file `src/main.rs` has changed",
                "   Compiling demo v0.1.0 (/p)",
                "       Fresh dep v1.0.0",
                "       Fresh other v2.0.0",
                "   Compiling util v0.3.0",
                "error: could not compile `demo` (bin \"demo\") due to 1 previous error",
                "      Timing report saved to $report",
            ),
        )
        // instrument puts --timings and -v right after the subcommand, ahead of the arguments the
        // launch already had.
        assertEquals(listOf("cargo", "check", "--timings", "-v", "--message-format=short"), listOf(check.launch.executable) + check.launch.args)
        assertEquals(setOf(0, 1), check.passing)
        // Durations come from the report's UNIT_DATA seconds, so late's 3.0 becomes 3000 ms. Steps
        // run slowest first. The Fresh crates are not in the report and follow with null
        // durations, while late, which appears only in the report, still becomes a step.
        assertEquals(
            listOf("late v1.0.0" to 3000L, "util v0.3.0" to 1500L, "demo v0.1.0" to 250L, "dep v1.0.0" to null, "other v2.0.0" to null),
            measure.steps.map { it.name to it.durationMs },
        )
        val demo = measure.steps.single { it.module == "demo" }
        // demo was compiled, but the error line makes it failed, and the text after the Dirty
        // line's colon becomes its reason.
        assertEquals("failed" to "the file `src/main.rs` has changed", demo.outcome to demo.reason)
        // built counts util and late, and up-to-date counts the two Fresh crates.
        assertEquals(mapOf("built" to 2, "failed" to 1, "up-to-date" to 2), measure.outcomes)
        // The share is 0.5 although two of the five steps are up-to-date, so it is not taken over
        // all five steps.
        assertEquals(0.5, measure.reused)
        // util starts 0.5 s into the report's timeline, which gives 500 ms.
        assertEquals(500L, measure.steps[1].startOffsetMs)
        // After measuring, the timing report is gone from disk.
        assertFalse(Files.exists(report))
    }

    @Test
    fun `a meter that fails leaves the build its wall time`() {
        // instrument returns the check unchanged, and the reading throws as soon as result is
        // asked for.
        val broken = object : BuildMeter {
            override fun instrument(check: BuildCheck, folder: Path) = check
            override fun reading(folder: Path) = object : BuildReading {
                override fun result(span: BuildSpan): BuildMeasurement = error("unreadable report")
            }
        }
        // 4_500 minus 1_000 gives the 3_500 ms asserted next.
        val (_, measure) = measure(broken, RunLaunch(executable = "make"), span = BuildSpan(1_000, 4_500))
        assertEquals(3_500L, measure.durationMs)
        // measured is false, and the measure reports no steps and no reuse share.
        assertFalse(measure.measured)
        assertTrue(measure.steps.isEmpty())
        assertNull(measure.reused)
    }

    @Test
    fun `go actions read as built, cached, failed and skipped packages of their module`() {
        // The go.mod names the module and one requirement, so packages can be assigned to either.
        val project = Project("go.mod" to "module example.com/demo\n\nrequire golang.org/x/text v0.3.0\n")
        // The span starts at the same second as the action graph, so a TimeStart of 01.250 gives a
        // 250 ms offset.
        val start = Instant.parse("2026-01-01T00:00:01Z").toEpochMilli()
        // A shell launch with a compound command, so the meter has to find the go build inside the
        // command string.
        val (check, measure) = measure(
            GoBuildTool().meter(BuildUnit("go", "", "go.mod", "demo"), ProjectFiles(project.root, project.files)),
            RunLaunch("shell", executable = "/bin/sh", command = "go build ./... && go vet ./..."),
            span = BuildSpan(start, start + 1_000),
        ) { folder ->
            Files.writeString(
                folder.resolve("actiongraph.json"),
                """[{"Mode":"build","Package":"example.com/demo/sub","Cmd":["compile"],"BuildID":"a",
                    "TimeStart":"2026-01-01T00:00:01.250Z","TimeDone":"2026-01-01T00:00:01.600Z"},
                   {"Mode":"build","Package":"golang.org/x/text/unicode","BuildID":"b","TimeStart":"2026-01-01T00:00:01.300Z","TimeDone":"2026-01-01T00:00:01.400Z"},
                   {"Mode":"build","Package":"example.com/demo","Cmd":["compile"],"BuildID":"c","Failed":true},
                   {"Mode":"link","Package":"example.com/demo"},
                   {"Mode":"vet","Package":"example.com/demo"}]""",
            )
        }
        // Only the start of the command is checked: go build gains a quoted -debug-actiongraph=
        // flag.
        assertTrue(check.launch.command!!.startsWith("go build '-debug-actiongraph="), check.launch.command)
        // Keying by kind and name keeps the compile of example.com/demo apart from its link.
        val steps = measure.steps.associateBy { it.kind + " " + it.name }
        // Five actions give four steps, and the vet action is not among them.
        assertEquals(4, steps.size)
        val built = steps.getValue("package example.com/demo/sub")
        // 01.600 minus 01.250 gives 350 ms, and the sub package falls under the example.com/demo
        // module by its path prefix.
        assertEquals(listOf("built", "example.com/demo", 350L, 250L), listOf(built.outcome, built.module, built.durationMs, built.startOffsetMs))
        val cached = steps.getValue("package golang.org/x/text/unicode")
        // This action differs from the built one by lacking Cmd. It reads as cached with no
        // duration even though it has times, and its module is the required golang.org/x/text.
        assertEquals(listOf("cached", "golang.org/x/text", null), listOf(cached.outcome, cached.module, cached.durationMs))
        // Failed: true makes the package failed even though Cmd is present.
        assertEquals("failed", steps.getValue("package example.com/demo").outcome)
        // The link action has no BuildID, times or Cmd, and reads as skipped.
        assertEquals("skipped", steps.getValue("link example.com/demo").outcome)
    }

    @Test
    fun `gradle task lines become steps and phases, without tasks that did no work`() {
        // Paths in task reasons are shown relative to this root.
        val root = Path.of("/work/app")
        val (check, measure) = measure(
            GradleMeter(root),
            RunLaunch(executable = "gradle", args = listOf("classes")),
        ) { folder ->
            assertTrue(Files.readString(folder.resolve(GradleMeter.SCRIPT)).contains("'${folder.resolve("tasks.jsonl")}'"))
            // Written at the path the init script names, one JSON task event per line.
            Files.writeString(
                folder.resolve("tasks.jsonl"),
                listOf(
                    """{"event":"task","path":":app:compileJava","start":1100,"end":1600,"outcome":"built","reasons":["Output file /work/app/build/A.class has been removed."]}""",
                    """{"event":"task","path":":app:classes","start":1600,"end":1600,"outcome":"built","reasons":[]}""",
                    """{"event":"task","path":":lib:jar","start":1200,"end":1250,"outcome":"up-to-date"}""",
                    "not json",
                    """{"event":"task","path":":test","start":1600,"end":1900,"outcome":"failed","reason":"2 tests failed"}""",
                ).joinToString("\n"),
            )
        }
        // The init script flag is appended after the requested tasks.
        assertEquals(listOf("classes", "--init-script"), check.launch.args.take(2))
        // compileJava (500 ms), test (300 ms) and jar (50 ms) come slowest first. :app:classes,
        // with zero time and no reasons, is dropped, and the "not json" line is skipped. A task's
        // module is its path without the last segment, or ":" for a root task.
        assertEquals(
            listOf(":app:compileJava" to ":app", ":test" to ":", ":lib:jar" to ":lib"),
            measure.steps.map { it.name to it.module },
        )
        // The /work/app/ prefix is cut from the reason.
        assertEquals("Output file build/A.class has been removed.", measure.steps[0].reason)
        // A single reason field is read as well as a reasons list.
        assertEquals("2 tests failed", measure.steps[1].reason)
        // The span start at 1_000 to the first task start at 1_100 gives 100 ms of startup. From
        // 1_100 to the last end at 1_900 gives 800 ms of execution.
        assertEquals(listOf("Startup, configuration from its cache" to 100L, "Execution" to 800L), measure.phases.map { it.name to it.durationMs })
        // A --version launch keeps its arguments as they are.
        val (untouched, _) = measure(GradleMeter(root), RunLaunch(executable = "gradle", args = listOf("--version")))
        assertEquals(listOf("--version"), untouched.launch.args)
    }

    @Test
    fun `a tsc solution build reads each project's status, time and failure`() {
        val (check, measure) = measure(
            TypeScriptBuildTool().meter(BuildUnit("typescript", "web", "web/tsconfig.json", "web"), ProjectFiles(Path.of("/r"), emptyList())),
            RunLaunch(executable = "tsc", args = listOf("-b")),
            listOf(
                "Projects in this build: ",
                "Project 'a/tsconfig.json' is up to date because newest input 'a/x.ts' is older than output 'a/x.js'",
                "Project 'b/tsconfig.json' is out of date because output file 'b/y.js' does not exist",
                // tsc 5 names the project it builds by its absolute path.
                "Building project '/r/web/b/tsconfig.json'...",
                "b/y.ts(1,7): error TS2322: Type 'string' is not assignable to type 'number'.",
                "Files:                         10",
                "Check time:                 0.40s",
                "Total time:                 1.00s",
                "Skipping build of project 'c/tsconfig.json' because its dependency 'b/tsconfig.json' has errors",
            ),
        )
        // --extendedDiagnostics and --verbose are appended after -b.
        assertEquals(listOf("-b", "--extendedDiagnostics", "--verbose"), check.launch.args)
        // Project names are placed under the unit folder web, and the absolute /r/web/b path is
        // made relative to the root /r. b fails through its error line and is timed by its Total
        // time of 1.00 s. Its reason joins the out-of-date cause with the Files count. The timed
        // step comes first.
        assertEquals(
            listOf(
                listOf("web/b/tsconfig.json", "failed", 1000L, "output file 'b/y.js' does not exist; 10 files"),
                listOf("web/a/tsconfig.json", "up-to-date", null, null),
                listOf("web/c/tsconfig.json", "skipped", null, "its dependency 'b/tsconfig.json' has errors"),
            ),
            measure.steps.map { listOf(it.name, it.outcome, it.durationMs, it.reason) },
        )
        // Check time of 0.40 s becomes a 400 ms phase, while Total time goes to the step instead.
        assertEquals(listOf("Check" to 400L), measure.phases.map { it.name to it.durationMs })
    }

    @Test
    fun `pyright stats give the project's time, file counts and phases`() {
        val (check, measure) = measure(
            PythonMeter("py"),
            RunLaunch(executable = "/usr/bin/pyright"),
            listOf(
                "0 errors, 1 warning, 0 informations ",
                "Completed in 1.5sec",
                "Total files parsed and bound: 5",
                "Total files checked: 2",
                "Timing stats",
                "Parse:                0.2sec",
            ),
        )
        // --stats is the only argument added to a launch that had none.
        assertEquals(listOf("--stats"), check.launch.args)
        assertEquals(setOf(0, 1), check.passing)
        val step = measure.steps.single()
        // The step takes the meter's name, its time from "Completed in 1.5sec", and a note built
        // from the two file counts.
        assertEquals(listOf("py", "built", 1500L, "5 files parsed and bound, 2 checked"), listOf(step.name, step.outcome, step.durationMs, step.note))
        // Lines after "Timing stats" become phases, so Parse at 0.2sec becomes 200 ms.
        assertEquals(listOf("Parse" to 200L), measure.phases.map { it.name to it.durationMs })
        // A --watch launch is left uninstrumented.
        val (watched, _) = measure(PythonMeter("py"), RunLaunch(executable = "pyright", args = listOf("--watch")))
        assertEquals(listOf("--watch"), watched.launch.args)
    }

    @Test
    fun `a run is metered by the unit it runs in, and only when it drives a build tool the compiler does not`() {
        // The only unit is the Cargo package in sub.
        val project = Project("sub/Cargo.toml" to "[package]\nname = \"sub\"\nversion = \"0.1.0\"\n")
        val kept = mutableListOf<BuildMeasureResponse>()
        // Reports no stored units and collects each measure passed to keep, checking that it
        // belongs to the project root.
        val measures = object : RunMeasures {
            override fun units(root: Path) = emptyList<BuildUnit>()
            override fun keep(root: Path, measure: BuildMeasureResponse) {
                assertEquals(project.root, root)
                kept += measure
            }
        }
        // The trailing lambda yields 5_000, and the kept measure's 4_000 ms is that value minus
        // the run's 1_000.
        val runs = RunMetrics(BuildTools.default(), measures, Files.createTempDirectory("runs")) { 5_000 }
        // Each request runs its first word with the remaining words as arguments, from a cwd
        // relative to the project.
        fun request(cwd: String, vararg words: String) =
            RunConfigurationRequest("Mine", RunLaunch(executable = words.first(), args = words.drop(1)), cwd = cwd)

        // A cargo build under the id build:1 is not probed.
        assertNull(runs.probe(project.root, "build:1", request("sub", "cargo", "build")))
        // echo drives no build tool, so there is nothing to meter.
        assertNull(runs.probe(project.root, "mine", request("sub", "echo", "hi")))
        // Run from sub/src, the request still belongs to the unit whose Cargo.toml is in sub, and
        // its launch gains --timings and -v.
        val probe = assertNotNull(runs.probe(project.root, "mine", request("sub/src", "cargo", "build")))
        assertEquals(listOf("build", "--timings", "-v"), probe.definition.launch.args)
        // Output arrives as text chunks tagged with their stream name, here one Compiling line.
        probe.output("stderr", "   Compiling sub v0.1.0 (/p/sub)\n")
        probe.ended(RunResponse("r1", "failed", 1_000, exitCode = 101, command = listOf("cargo", "build")))
        val measure = kept.single()
        // The unit id joins the tool and the folder, the kind is run, and the name joins the run's
        // command words.
        assertEquals(listOf("r1", "cargo:sub", "run", "cargo build", "failed", 4_000L), listOf(measure.id, measure.unit, measure.kind, measure.name, measure.state, measure.durationMs))
        assertEquals("sub v0.1.0", measure.steps.single().name)

        // A null id is probed too.
        assertNotNull(runs.probe(project.root, null, request("sub", "cargo", "test")))
            .ended(RunResponse("r2", "launch_failed", 1_000, endedAt = 1_000))
        // A run that failed to launch keeps no measure, so only r1's remains.
        assertEquals(1, kept.size)
        // The label skips flags and their values, -x test and --console plain, which leaves build.
        assertEquals("build", RunCommands.of(request(".", "./gradlew", "-x", "test", "--console", "plain", "build")).label)
    }
}
