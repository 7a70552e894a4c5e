/*
 * Builds the list of Gradle tasks to show for one project from the set of plugin ids it applies.
 * The fixed task groups below are built once, when the object is first accessed, by the private
 * group helper. The tasks method picks among them with membership checks on the plugin ids. Each
 * call fills its own map, so calls share only the read-only catalog lists and can be made in any
 * order; the result depends only on the three arguments.
 */
package com.altatix.compiler.structure.panel

/**
 * A static catalog of well-known Gradle tasks, chosen by the plugins a project applies:
 * lifecycle, build setup, help, and the task families of a set of common plugins.
 */
object GradleTaskCatalog {
    /** Plugins that make the lifecycle tasks applicable even without a JVM plugin. */
    private val BASE = setOf(
        "base",
        "distribution",
        "com.android.application",
        "com.android.library",
        "org.jetbrains.kotlin.multiplatform"
    )

    /** Plugins that bring the Java tasks, and with them the lifecycle tasks. */
    private val JVM = setOf(
        "java",
        "java-library",
        "java-platform",
        "groovy",
        "scala",
        "org.jetbrains.kotlin.jvm",
        "org.jetbrains.kotlin.kapt",
        "org.springframework.boot",
        "io.quarkus",
        "java-gradle-plugin",
        "kotlin-dsl",
        "org.gradle.kotlin.kotlin-dsl"
    )

    /** Plugins whose tasks run the produced application; they also count as JVM plugins. */
    private val APPLICATIONS = setOf(
        "application",
        "io.ktor.plugin",
        "io.micronaut.application",
        "org.jetbrains.compose"
    )

    /** The group Gradle assigns the built-in `help` plugin tasks to. */
    private const val HELP_GROUP = "help"

    /**
     * Offered only when tasks is called with root set; every entry here lands under the group name
     * "build setup".
     */
    private val BUILD_SETUP = group(
        "build setup",
        "init" to "Initializes a new Gradle build.",
        "updateDaemonJvm" to "Generates or updates the Gradle Daemon JVM criteria.",
        "wrapper" to "Generates Gradle wrapper files."
    )

    /**
     * Always added, whatever plugins are applied, so even an empty plugin set yields these eleven
     * tasks.
     */
    private val HELP = group(
        HELP_GROUP,
        "artifactTransforms" to "Displays the Artifact Transforms that can be executed in this project.",
        "buildEnvironment" to "Displays all buildscript dependencies declared in this project.",
        "dependencies" to "Displays all dependencies declared in this project.",
        "dependencyInsight" to "Displays the insight into a specific dependency in this project.",
        "help" to "Displays a help message.",
        "javaToolchains" to "Displays the detected java toolchains.",
        "outgoingVariants" to "Displays the outgoing variants of this project.",
        "projects" to "Displays the sub-projects of this project.",
        "properties" to "Displays the properties of this project.",
        "resolvableConfigurations" to "Displays the configurations that can be resolved in this project.",
        "tasks" to "Displays the tasks runnable from this project."
    )

    /**
     * Joins two groups with +, so one list holds tasks under both "build" and "verification"; the
     * group field of each task, not the list it came from, decides where it sorts.
     */
    private val LIFECYCLE = group(
        "build",
        "assemble" to "Assembles the outputs of this project.",
        "build" to "Assembles and tests this project.",
        "clean" to "Deletes the build directory."
    ) + group(
        "verification",
        "check" to "Runs all checks."
    )

    /**
     * Added for any plugin in JVM or APPLICATIONS, so a project applying only "application" still
     * gets compileJava and jar.
     */
    private val JAVA = group(
        "build",
        "buildDependents" to "Assembles and tests this project and all projects that depend on it.",
        "buildNeeded" to "Assembles and tests this project and all projects it depends on.",
        "classes" to "Assembles main classes.",
        "jar" to "Assembles a jar archive containing the classes of the 'main' feature.",
        "testClasses" to "Assembles test classes."
    ) + group(
        "documentation",
        "javadoc" to "Generates Javadoc API documentation for the 'main' feature."
    ) + group(
        "verification",
        "test" to "Runs the test suite."
    ) + group(
        "other",
        "compileJava" to "Compiles main Java source.",
        "compileTestJava" to "Compiles test Java source.",
        "processResources" to "Processes main resources.",
        "processTestResources" to "Processes test resources."
    )

    /**
     * Added only for "org.jetbrains.kotlin.jvm"; the multiplatform and kapt ids do not bring these
     * tasks.
     */
    private val KOTLIN = group(
        "other",
        "compileKotlin" to "Compiles the compilation 'main' in target ''.",
        "compileTestKotlin" to "Compiles the compilation 'test' in target ''."
    )

    /**
     * Added only when "groovy" is applied; "scala" gets the JAVA tasks but no Scala-specific ones.
     */
    private val GROOVY = group(
        "documentation",
        "groovydoc" to "Generates Groovydoc API documentation for the main source code."
    ) + group(
        "other",
        "compileGroovy" to "Compiles the main Groovy source.",
        "compileTestGroovy" to "Compiles the test Groovy source."
    )

    /**
     * Any id in APPLICATIONS brings these; for example "org.jetbrains.compose" adds run and the
     * distribution tasks.
     */
    private val APPLICATION = group(
        "application",
        "run" to "Runs this project as a JVM application"
    ) + group(
        "distribution",
        "assembleDist" to "Assembles the main distributions",
        "distTar" to "Bundles the project as a distribution.",
        "distZip" to "Bundles the project as a distribution.",
        "installDist" to "Installs the project as a distribution as-is."
    ) + group(
        "other",
        "startScripts" to "Creates OS specific scripts to run the project as a JVM application."
    )

    /**
     * Added only for "org.springframework.boot", on top of JAVA, since that id is also in JVM.
     */
    private val SPRING_BOOT = group(
        "application",
        "bootRun" to "Runs this project as a Spring Boot application.",
        "bootTestRun" to "Runs this project as a Spring Boot application using the test runtime classpath."
    ) + group(
        "build",
        "bootBuildImage" to "Builds an OCI image of the application using the output of the bootJar task",
        "bootJar" to "Assembles an executable jar archive containing the main classes and their dependencies."
    )

    /**
     * Only "io.ktor.plugin" brings this group, while the other APPLICATIONS ids get only the plain
     * run task.
     */
    private val KTOR = group(
        "ktor",
        "buildFatJar" to "Builds a combined JAR of project and runtime dependencies.",
        "runFatJar" to "Builds the fat JAR and runs it."
    )

    /**
     * Keyed on "maven-publish", which is in none of the sets above, so a project applying only
     * that plugin gets no lifecycle tasks.
     */
    private val PUBLISHING = group(
        "publishing",
        "publish" to "Publishes all publications produced by this project.",
        "publishToMavenLocal" to "Publishes all Maven publications produced by this project to the local Maven cache."
    )

    /**
     * Shared by both Android plugin ids; they are also in BASE, so assemble, build, clean and
     * check come along.
     */
    private val ANDROID = group(
        "build",
        "assembleDebug" to "Assembles main outputs for the debug variant.",
        "assembleRelease" to "Assembles main outputs for the release variant."
    ) + group(
        "verification",
        "lint" to "Runs lint on the default variant.",
        "connectedAndroidTest" to "Installs and runs instrumentation tests for all flavors on connected devices."
    )

    private val ANDROID_INSTALL = group(
        "install",
        "installDebug" to "Installs the Debug build.",
        "uninstallAll" to "Uninstall all applications."
    )

    /**
     * The tasks the applied [plugins] make available, sorted by group and then name. The build
     * setup tasks are listed only for the [root] project, `kotlinDslAccessorsReport` only when
     * [kotlinDsl] is set. A task name already listed keeps its first entry.
     */
    fun tasks(plugins: Set<String>, root: Boolean, kotlinDsl: Boolean): List<GradleTask> {
        // A linked map keyed by task name; the first add of a name wins, so the order of the add
        // calls below decides which entry is kept if two groups reuse a name.
        val found = linkedMapOf<String, GradleTask>()
        // Closes over found, so each call of tasks builds its own result and nothing is kept
        // between calls.
        fun add(tasks: List<GradleTask>) = tasks.forEach { found.putIfAbsent(it.name, it) }

        if (root) {
            add(BUILD_SETUP)
        }
        add(HELP)
        if (kotlinDsl) {
            add(
                listOf(
                    GradleTask(
                        "kotlinDslAccessorsReport",
                        HELP_GROUP,
                        "Prints the Kotlin code for accessing the currently available project extensions."
                    )
                )
            )
        }

        // Example: {"application"} makes jvm true through APPLICATIONS, so LIFECYCLE, JAVA and
        // APPLICATION are all added, while {"base"} leaves it false and adds only LIFECYCLE
        // besides HELP.
        val jvm = plugins.any { it in JVM } || plugins.any { it in APPLICATIONS }
        // Lifecycle tasks come with any JVM plugin or any of the base-like plugins.
        if (jvm || plugins.any { it in BASE }) {
            add(LIFECYCLE)
        }
        if (jvm) {
            add(JAVA)
        }
        if ("org.jetbrains.kotlin.jvm" in plugins) {
            add(KOTLIN)
        }
        if ("groovy" in plugins) {
            add(GROOVY)
        }
        if (plugins.any { it in APPLICATIONS }) {
            add(APPLICATION)
        }
        if ("org.springframework.boot" in plugins) {
            add(SPRING_BOOT)
        }
        if ("io.ktor.plugin" in plugins) {
            add(KTOR)
        }
        if ("maven-publish" in plugins) {
            add(PUBLISHING)
        }
        if ("com.android.application" in plugins || "com.android.library" in plugins) {
            add(ANDROID)
        }
        // The install tasks are listed only for `com.android.application`.
        if ("com.android.application" in plugins) {
            add(ANDROID_INSTALL)
        }

        // Sorting uses plain String order, which is case-sensitive and puts a prefix first. Group
        // "build" comes before "build setup", and in "other" compileGroovy precedes compileJava
        // and compileKotlin. The insertion order of found is therefore not kept in the result.
        return found.values.sortedWith(compareBy({ it.group }, { it.name }))
    }

    /** Pairs task names and descriptions under [name], a compact way to spell the catalog. **/
    private fun group(name: String, vararg tasks: Pair<String, String>): List<GradleTask> =
        tasks.map { (task, description) -> GradleTask(task, name, description) }
}
