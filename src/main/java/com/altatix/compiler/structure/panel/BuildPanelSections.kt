package com.altatix.compiler.structure.panel

/** Section names shared between panel readers. */
object BuildPanelSections {
    // Commands — what you can run.
    const val COMMANDS = "commands"
    /**
     * Readers share these strings as section keys, so renaming one changes the key that every
     * reader emits.
     */
    const val SCRIPTS = "scripts"
    const val TARGETS = "targets"
    const val TASKS = "tasks"
    const val SCHEMES = "schemes"

    // Structure — modules, packages, crates, and features.
    const val MODULES = "modules"
    const val PACKAGES = "packages"
    const val CRATES = "crates"
    const val FEATURES = "features"

    // Build model — plugins, lifecycle, runners.
    const val PLUGINS = "plugins"
    const val LIFECYCLE = "lifecycle"
    const val RUNNERS = "runners"

    const val TESTS = "tests"

    /** Declared dependencies. */
    const val DEPENDENCIES = "dependencies"
}
