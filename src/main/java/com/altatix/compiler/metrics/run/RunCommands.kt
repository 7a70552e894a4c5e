/*
 * Derives a run's tool and command label from its launch words. The first word's program name
 * picks a branch, and later words supply Gradle task names, a cargo or go subcommand, or a tsc
 * call behind a package runner. Otherwise the configuration's name is the label.
 */
package com.altatix.compiler.metrics.run

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.compiler.metrics.CommandWords

object RunCommands {
    private val GRADLE = setOf("gradlew", "gradle", "gradlew.bat", "gradle.bat")
    private val PYRIGHT = setOf("pyright", "basedpyright")
    private val RUNNERS = setOf("npx", "bunx", "pnpx", "pnpm", "yarn")
    private val PACKAGES = RUNNERS + setOf("npm", "bun", "deno")
    /**
     * These Gradle flags take the next argument as their value, so tasks drops that argument too.
     */
    private val GRADLE_VALUED = setOf(
        "-x", "--exclude-task", "-p", "--project-dir", "-c", "--settings-file",
        "-b", "--build-file", "-I", "--init-script", "-g", "--gradle-user-home",
        "--console", "--warning-mode", "--max-workers", "--include-build",
        "--priority", "--project-cache-dir", "-D", "-P", "--system-prop", "--project-prop",
        "-M", "--write-verification-metadata", "--dependency-verification", "-F", "--update-locks", "--problems-report",
    )

    fun of(definition: RunConfigurationRequest): RunCommand {
        // A launch that cannot be split into words gives no tool and the configuration's name.
        val words = CommandWords.of(definition.launch)
            ?: return RunCommand(tool = null, label = definition.name)
        val arg0 = CommandWords.program(words.first())
        val rest = words.drop(1)
        return when {
            arg0 in GRADLE -> RunCommand(
                tool = "gradle",
                label = tasks(rest).joinToString(" ").ifEmpty { definition.name },
            )
            arg0 == "cargo" -> RunCommand(tool = "cargo", label = subcommand("cargo", rest) ?: definition.name)
            arg0 == "go" -> RunCommand(tool = "go", label = subcommand("go", rest) ?: definition.name)
            arg0 == "tsc" -> RunCommand(tool = "typescript", label = "tsc")
            arg0 in PYRIGHT -> RunCommand(tool = "python", label = arg0)
            arg0 in RUNNERS && starts(rest, "tsc") -> RunCommand(tool = "typescript", label = "tsc")
            // Other package managers keep up to three words, each passed through
            // CommandWords.program.
            arg0 in PACKAGES -> RunCommand(tool = null, label = words.take(3).joinToString(" ") { CommandWords.program(it) })
            else -> RunCommand(tool = null, label = definition.name)
        }
    }

    /** The task names a Gradle launch runs: its arguments minus flag values and the flags themselves. */
    fun tasks(args: List<String>) = buildList {
        var skip = false
        for (arg in args) {
            when {
                // Only a GRADLE_VALUED flag sets skip, which drops the one word after it.
                skip -> skip = false
                arg.startsWith("-") -> skip = arg in GRADLE_VALUED
                else -> add(arg)
            }
        }
    }

    private fun subcommand(program: String, args: List<String>): String? {
        val index = CommandWords.subcommand(args)
        return if (index < 0) null else "$program ${args[index]}"
    }

    private fun starts(args: List<String>, program: String): Boolean {
        val words = args.dropWhile { it.startsWith("-") }
        val first = words.firstOrNull() ?: return false
        // True when the first non-flag word is the program, or is exec, dlx or x followed by it,
        // as in pnpm dlx tsc.
        return first == program || first in setOf("exec", "dlx", "x") && words.getOrNull(1) == program
    }
}
