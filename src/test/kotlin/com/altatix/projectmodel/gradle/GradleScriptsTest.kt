/*
 * Tests the Gradle text readers: GradleScripts parses build scripts in both the Kotlin and Groovy
 * dialects into plugins, tasks and statement blocks, GradleSettings reads include statements,
 * GradleVersionCatalog reads a TOML catalog, and GradleDependencyStatements lists dependency
 * declarations. None of them runs Gradle; each works on the script text alone, with the dialect
 * told apart by the file name passed in, and lines count from one.
 */
package com.altatix.projectmodel.gradle

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class GradleScriptsTest {

    @Test
    fun `kotlin DSL plugins, tasks and blocks`() {
        // Covers each plugin syntax, plus register calls in a line comment and in a string literal
        // that must not be read as tasks.
        val text = """
            |plugins {
            |    id("org.jetbrains.kotlin.jvm") version "2.0.0"
            |    kotlin("plugin.serialization")
            |    `java-library`
            |    application
            |    alias(libs.plugins.spring.boot)
            |    id("com.android.library") apply false; id("x.y").version("1").apply(false)
            |}
            |// tasks.register("commented") { }
            |val text = "tasks.register(\"inString\") { ${'$'}{x} }"
            |tasks.register<Copy>("copyDocs") {
            |    group = "docs"
            |    description = "Copies the docs"
            |}
            |tasks {
            |    register("inside") { group = "other" }
            |}
            |val generate by tasks.registering(Exec::class)
            |allprojects { apply(plugin = "idea") }
            |subprojects {
            |    apply(plugin = "java")
            |    pluginManager.apply("maven-publish")
            |}
            """.trimMargin()
        val script = GradleScripts.parse("app/build.gradle.kts", text)
        // kotlin(...) gains the org.jetbrains.kotlin prefix, backquoted and bare names are plugin
        // ids, and an alias keeps its catalog accessor with alias set; both plugins declared with
        // apply false are left out.
        assertEquals(
            listOf(
                GradlePlugin("org.jetbrains.kotlin.jvm", 2),
                GradlePlugin("org.jetbrains.kotlin.plugin.serialization", 3),
                GradlePlugin("java-library", 4),
                GradlePlugin("application", 5),
                GradlePlugin("spring.boot", 6, alias = true),
            ),
            script.plugins,
        )
        // apply(plugin = ...) inside allprojects lands in forAll, and inside subprojects in
        // forSubprojects, where pluginManager.apply counts too.
        assertEquals(listOf(GradlePlugin("idea", 19)), script.forAll)
        assertEquals(listOf("java", "maven-publish"), script.forSubprojects.map { it.id })
        // Register calls are read at top level and inside a tasks block, as are registering
        // delegates; group and description come from the body when set, and the commented and
        // string-held calls are skipped.
        assertEquals(
            listOf(
                GradleScript.Task("copyDocs", 11, "docs", "Copies the docs"),
                GradleScript.Task("inside", 16, "other"),
                GradleScript.Task("generate", 18),
            ),
            script.tasks,
        )
        assertTrue(script.runs(emptyMap()))
        // An alias is judged by the plugin id the map gives it: java does not make runs true,
        // while org.springframework.boot does.
        assertFalse(GradleScript(plugins = listOf(GradlePlugin("boot", 1, alias = true))).runs(mapOf("boot" to "java")))
        assertTrue(GradleScript(plugins = listOf(GradlePlugin("boot", 1, alias = true))).runs(mapOf("boot" to "org.springframework.boot")))

        // The top-level statement through its closing brace; inside tasks {} the inner statement.
        assertEquals(1..8, GradleScripts.blockAt("build.gradle.kts", text, 6))
        // The block at a task registration spans through its closing brace.
        assertEquals(11..14, GradleScripts.blockAt("build.gradle.kts", text, 11))
        // Inside tasks {}, only the one-line register statement is returned.
        assertEquals(16..16, GradleScripts.blockAt("build.gradle.kts", text, 16))
        assertEquals(20..23, GradleScripts.blockAt("build.gradle.kts", text, 20))
        // A comment line belongs to no block.
        assertNull(GradleScripts.blockAt("build.gradle.kts", text, 9))
        // A line past the end of the text gives null.
        assertNull(GradleScripts.blockAt("build.gradle.kts", text, 99))
    }

    @Test
    fun `groovy DSL plugins and tasks`() {
        // Adds a brace inside a string, a triple-quoted string and a block comment, none of which
        // may count as code.
        val text = """
            |plugins {
            |    id 'java'
            |    id "org.springframework.boot" version '3.2.0' apply false
            |}
            |apply plugin: 'application'
            |task hello(type: Exec, group: 'demo') {
            |    description 'Says hello { not a brace'
            |}
            |task('quoted') { group = "q" }
            |tasks.register('later', Copy) {
            |    it.description = '''multi
            |line'''
            |}
            |/* task ignored {} */
            |subprojects { apply plugin: 'jacoco' }
            """.trimMargin()
        val script = GradleScripts.parse("build.gradle", text)
        // The plugin with apply false is skipped, and a top-level apply plugin: counts as a plugin
        // of this script.
        assertEquals(listOf(GradlePlugin("java", 2), GradlePlugin("application", 5)), script.plugins)
        assertEquals(listOf(GradlePlugin("jacoco", 15)), script.forSubprojects)
        // task name(type:, group:) takes its group from the arguments; the description keeps its
        // brace, and the triple-quoted string keeps its line break.
        assertEquals(
            listOf(
                GradleScript.Task("hello", 6, "demo", "Says hello { not a brace"),
                GradleScript.Task("quoted", 9, "q"),
                GradleScript.Task("later", 10, null, "multi\nline"),
            ),
            script.tasks,
        )
        assertEquals(6..8, GradleScripts.blockAt("build.gradle", text, 7))
        // Unfinished text gives an empty GradleScript rather than an error.
        assertEquals(GradleScript(), GradleScripts.parse("build.gradle", "plugins { id("))
    }

    @Test
    fun `settings include forms`() {
        // A Kotlin include() whose arguments span several lines with a trailing comma, plus
        // includeFlat.
        val kotlin = GradleSettings.parse(
            "settings.gradle.kts",
            """
            |rootProject.name = "demo"
            |include(
            |    ":app:core",
            |    "lib",
            |)
            |includeFlat("flat")
            """.trimMargin(),
        )
        assertEquals("demo", kotlin.rootProjectName)
        // includes accepts a project path with or without the leading colon.
        assertTrue(kotlin.includes("app:core"))
        assertTrue(kotlin.includes("app"), "an ancestor of an included project exists too")
        assertTrue(kotlin.includes(":lib"))
        assertTrue(kotlin.includes("flat"))
        // Paths are matched by whole segments, so a prefix of core is not included.
        assertFalse(kotlin.includes("app:co"))
        assertFalse(kotlin.includes("other"))

        // The Groovy include continues on the next line after the comma.
        val groovy = GradleSettings.parse("settings.gradle", "rootProject.name = 'g'\ninclude 'a',\n        ':b:c'\n")
        assertEquals("g", groovy.rootProjectName)
        assertTrue(groovy.includes("b:c") && groovy.includes("a"))
        // c is only the last segment of :b:c, not a project of its own.
        assertFalse(groovy.includes("c"))

        // An include that is not a literal may include anything.
        val dynamic = GradleSettings.parse("settings.gradle.kts", "listOf(\"a\", \"b\").forEach { include(it) }")
        assertTrue(dynamic.includes("anything"))
        // Empty settings include nothing.
        assertFalse(GradleSettings().includes("app"))
    }

    @Test
    fun `version catalog forms`() {
        // A catalog with plain strings, inline tables, version refs, rich versions and a library
        // without a version.
        val text = """
            |[versions]
            |kotlin = "2.0.0"
            |guava = { strictly = "[32,33[", prefer = "32.1.0-jre" }
            |[libraries]
            |androidx-core_ktx = "androidx.core:core-ktx:1.12.0"
            |kotlin-stdlib = { module = "org.jetbrains.kotlin:kotlin-stdlib", version.ref = "kotlin" }
            |guava = { group = "com.google.guava", name = "guava", version.ref = "guava" }
            |junit = { module = "junit:junit", version = { require = "4.13.2" } }
            |bom = { module = "g:bom" }
            |[plugins]
            |kotlin-jvm = { id = "org.jetbrains.kotlin.jvm", version.ref = "kotlin" }
            |springBoot = "org.springframework.boot:3.2.0"
            """.trimMargin()
        // Plugin keys become accessors with dashes turned to dots, and a string value loses the
        // version after its colon.
        assertEquals(
            mapOf("kotlin.jvm" to "org.jetbrains.kotlin.jvm", "springBoot" to "org.springframework.boot"),
            GradleVersionCatalog.plugins(text),
        )
        val libraries = GradleVersionCatalog.librariesOrEmpty(text)
        // version.ref resolves through the versions table; for a rich version the strictly bound
        // wins over prefer, a nested require is taken, and a library without a version gets null.
        assertEquals(
            listOf(
                CatalogLibrary("androidx-core_ktx", "androidx.core:core-ktx", "1.12.0"),
                CatalogLibrary("kotlin-stdlib", "org.jetbrains.kotlin:kotlin-stdlib", "2.0.0"),
                CatalogLibrary("guava", "com.google.guava:guava", "[32,33["),
                CatalogLibrary("junit", "junit:junit", "4.13.2"),
                CatalogLibrary("bom", "g:bom", null),
            ),
            libraries,
        )
        // Accessors split the key on dashes and underscores, so androidx-core_ktx becomes
        // androidx.core.ktx.
        assertEquals("androidx.core:core-ktx", GradleVersionCatalog.byAccessor(libraries)["androidx.core.ktx"]?.module)
        // Broken TOML yields an empty list, and a missing catalog an empty map.
        assertEquals(emptyList(), GradleVersionCatalog.librariesOrEmpty("not = [toml"))
        assertEquals(emptyMap(), GradleVersionCatalog.plugins(null))
    }

    @Test
    fun `dependency statements in both dialects`() {
        // Covers string, project, platform, kotlin() and named-argument forms, a quoted
        // configuration, a files dependency, and blocks whose declarations must be skipped.
        val kotlin = """
            |buildscript { dependencies { classpath("x:plugin:1") } }
            |dependencies {
            |    implementation("com.google.guava:guava:32.1.0-jre")
            |    api(project(":core"))
            |    implementation(platform(libs.spring.bom))
            |    testImplementation(kotlin("test"))
            |    "kapt"("com.google.dagger:dagger-compiler:${'$'}dagger")
            |    implementation(group = "org.slf4j", name = "slf4j-api", version = "2.0.9")
            |    runtimeOnly(files("libs/a.jar"))
            |    implementation(libs.okhttp) { because("http") }
            |    constraints { implementation("not:read:1") }
            |}
            |kotlin { sourceSets { commonMain.dependencies { implementation(libs.kotlinx.coroutines.core) } } }
            """.trimMargin()
        // The buildscript classpath and the constraints block are not read, but the sourceSets
        // dependencies block is; platform(...) gives its inner accessor, a templated version gives
        // none, and files(...) is kept whole as unread text.
        assertEquals(
            listOf(
                GradleDependencyStatements.Statement("implementation", 3, "com.google.guava:guava", "32.1.0-jre"),
                GradleDependencyStatements.Statement("api", 4, project = ":core"),
                GradleDependencyStatements.Statement("implementation", 5, accessor = "spring.bom"),
                GradleDependencyStatements.Statement("testImplementation", 6, "org.jetbrains.kotlin:kotlin-test"),
                GradleDependencyStatements.Statement("kapt", 7, "com.google.dagger:dagger-compiler"),
                GradleDependencyStatements.Statement("implementation", 8, "org.slf4j:slf4j-api", "2.0.9"),
                GradleDependencyStatements.Statement("runtimeOnly", 9, unread = "runtimeOnly(files(\"libs/a.jar\"))"),
                GradleDependencyStatements.Statement("implementation", 10, accessor = "okhttp"),
                GradleDependencyStatements.Statement("implementation", 13, accessor = "kotlinx.coroutines.core"),
            ),
            GradleDependencyStatements.read("build.gradle.kts", kotlin),
        )

        // Groovy forms: two coordinates in one statement, named arguments, project(path:), a
        // catalog accessor and a fileTree.
        val groovy = """
            |dependencies {
            |    implementation 'org.a:one:1.0', 'org.b:two:2.0@aar'
            |    testImplementation group: 'junit', name: 'junit', version: '4.13.2'
            |    implementation project(path: ':lib')
            |    implementation libs.guava
            |    compileOnly fileTree(dir: 'libs', include: ['*.jar'])
            |}
            """.trimMargin()
        // Each comma-separated coordinate becomes its own statement on the same line, and the @aar
        // suffix is dropped from the version.
        assertEquals(
            listOf(
                GradleDependencyStatements.Statement("implementation", 2, "org.a:one", "1.0"),
                GradleDependencyStatements.Statement("implementation", 2, "org.b:two", "2.0"),
                GradleDependencyStatements.Statement("testImplementation", 3, "junit:junit", "4.13.2"),
                GradleDependencyStatements.Statement("implementation", 4, project = ":lib"),
                GradleDependencyStatements.Statement("implementation", 5, accessor = "guava"),
                GradleDependencyStatements.Statement("compileOnly", 6, unread = "compileOnly fileTree(dir: 'libs', include: ['*.jar'])"),
            ),
            GradleDependencyStatements.read("build.gradle", groovy),
        )
    }
}
