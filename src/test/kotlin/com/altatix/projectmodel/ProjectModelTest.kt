/*
 * Tests the project model's text and path helpers: ProjectFiles reads and probes files only inside
 * its root and walks its listing, ManifestIndex picks manifests out of a listing, and TomlLines,
 * TomlTree, JsonLines and PropertiesFile locate keys and values in file text. Each test builds its
 * input inline or in a temporary folder and checks the results directly, with lines counted from
 * one.
 */
package com.altatix.projectmodel

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ProjectModelTest {

    @Test
    fun `project files read and probe the disk inside the root only, and walk the listing`() {
        val root = Files.createTempDirectory("files").toRealPath()
        Files.createDirectories(root.resolve("a/b"))
        Files.writeString(root.resolve("a/b/c.txt"), "hello")
        Files.writeString(root.resolve("unlisted.txt"), "x")
        // This file sits beside the root and can be reached only by climbing out with .., to show
        // that paths leaving the root are refused.
        Files.writeString(root.parent.resolve("${root.fileName}-outside.txt"), "secret")
        // The listing names a/d.txt, which is not on disk, and omits unlisted.txt, which is; read
        // and exists go to the disk, while under goes to the listing.
        val files = ProjectFiles(root, listOf("a/b/c.txt", "a/d.txt", "ab/e.txt"))

        // The second argument caps how much is read, here to the first 2 characters of hello.
        assertEquals("he", files.read("a/b/c.txt", 2))
        // A folder reads as null, and so does a path that leaves the root.
        assertNull(files.read("a"))
        assertNull(files.read("../${root.fileName}-outside.txt"))
        assertTrue(files.exists("unlisted.txt"))
        assertFalse(files.exists("../${root.fileName}-outside.txt"))
        // ab/e.txt starts with a but lies in another folder, so under matches whole path segments
        // and returns paths relative to the folder.
        assertEquals(listOf("b/c.txt", "d.txt"), files.under("a"))
        // upwards lists a folder and each ancestor up to the root, which is written as the empty
        // string; a lone dot stands for the root.
        assertEquals(listOf("a/b", "a", ""), files.upwards("a/b"))
        assertEquals(listOf(""), files.upwards("."))
        assertEquals("App/App.xcodeproj", ProjectFiles.parent("App/App.xcodeproj/project.pbxproj"))
        // A top-level file's parent is the empty string, and joining onto the empty string adds no
        // slash.
        assertEquals("" to "x", ProjectFiles.parent("x") to ProjectFiles.join("", "x"))
    }

    @Test
    fun `manifests are found outside skipped folders, shallowest first and in the order of the names`() {
        val index = ManifestIndex(listOf("b/Makefile", "node_modules/x/Makefile", "Makefile", "a/GNUmakefile", "a/Makefile", "build/Makefile"))
        // Manifests under node_modules and build are dropped; the rest come shallowest first, then
        // within a folder in the order of the name set, so a/GNUmakefile precedes a/Makefile.
        assertEquals(listOf("Makefile", "a/GNUmakefile", "a/Makefile", "b/Makefile"), index.named(linkedSetOf("GNUmakefile", "Makefile")))
        // Only folders are judged: a file named like a skipped folder is kept.
        assertFalse(SkippedFolders.skipped("src/target"))
        // A .venv folder is skipped wherever it appears in the path.
        assertTrue(SkippedFolders.skipped("app/.venv/lib/x.py"))
    }

    @Test
    fun `toml lines find keys in their table, headers below it, quoted and dotted keys, and skip continued values`() {
        val lines = """
            [package]
            name = "demo" # the crate
            features.extra = []

            [features]
            default = ["a",
              "b = 1"]
            "quoted-f" = []

            [target.'cfg(unix)'.dependencies]
            libc = "0.2"
            [dependencies.serde]
            version = "1"
        """.trimIndent().lines()
        // default's value runs over two lines, so the key is found on the line where it starts.
        assertEquals(6, TomlLines.lineOf(lines, listOf("features"), "default"))
        assertEquals(8, TomlLines.lineOf(lines, listOf("features"), "quoted-f"))
        // The dotted key features.extra counts as key features of the package table.
        assertEquals(3, TomlLines.lineOf(lines, listOf("package"), "features"))
        // Quoted parts of a header are compared without their quotes.
        assertEquals(11, TomlLines.lineOf(lines, listOf("target", "cfg(unix)", "dependencies"), "libc"))
        // The header dependencies.serde counts as key serde of the dependencies table, found on
        // the header's own line.
        assertEquals(12, TomlLines.lineOf(lines, listOf("dependencies"), "serde"))
        // b = 1 sits inside default's continued array, so it is not taken for a key.
        assertNull(TomlLines.lineOf(lines, listOf("features"), "b"))

        val tree = TomlTree.parse(lines.joinToString("\n"))!!
        assertEquals(TomlTree.Table(1, 4), tree.table(listOf("package")))
        // Entries keep dotted keys split into parts and values as raw text, quotes included.
        assertEquals(
            listOf(TomlTree.Entry(listOf("name"), "\"demo\"", 2), TomlTree.Entry(listOf("features", "extra"), "[]", 3)),
            tree.entriesOf(listOf("package")),
        )
        // An unclosed header makes the whole parse null.
        assertNull(TomlTree.parse("[package\nname = 1"))
    }

    @Test
    fun `json lines walk nested keys through comments and trailing commas`() {
        // JSON with a line comment and trailing commas, as tsconfig files allow.
        val text = "{\n  // options\n  \"compilerOptions\": {\"strict\": true,},\n  \"scripts\": {\n    \"a\": [1, {\"b\": 2}],\n    \"b\": \"x\",\n  },\n}"
        // The b nested in the array under a is skipped, so scripts.b resolves to the line where b
        // is a direct key of scripts.
        assertEquals(6, JsonLines.lineOf(text, listOf("scripts", "b")))
        assertNull(JsonLines.lineOf(text, listOf("compilerOptions", "b")))
        // Truncated JSON yields null rather than an error.
        assertNull(JsonLines.lineOf("{\"a\": ", listOf("b")))
    }

    @Test
    fun `the wrapper's distribution is read from its escaped url`() {
        val text = "distributionUrl=https\\://services.gradle.org/distributions/gradle-8.5-bin.zip\n"
        // The backslash before the colon is a properties escape; the value after the prefix in the
        // file name is returned without .zip.
        assertEquals("8.5-bin", PropertiesFile.distribution(text, "gradle-"))
        assertNull(PropertiesFile.distribution(text, "maven-"))
        assertNull(PropertiesFile.distribution("zipStorePath=x\n", "gradle-"))
    }
}
