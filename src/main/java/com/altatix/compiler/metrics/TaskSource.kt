/*
 * Turns a unit string of the form "ecosystem:dir", a task name and a file into a build file, a
 * line and a block of text around it. locate picks the file, replacing a settings script with the
 * build script in the same directory. Gradle units then go to gradle, which asks GradleTaskOrigin
 * to search the parsed scripts, version-catalog plugin aliases and buildSrc convention scripts.
 * All other units go to manifest, which marks a TOML section, a go.mod module line or a JSON key.
 * Both paths end in excerpt, and every file is loaded through read.
 */
package com.altatix.compiler.metrics

import com.altatix.client.response.BuildTaskSourceResponse
import com.altatix.projectmodel.JsonLines
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.TomlTree
import com.altatix.projectmodel.go.GoMod
import com.altatix.projectmodel.gradle.GradleScript
import com.altatix.projectmodel.gradle.GradleScripts
import com.altatix.projectmodel.gradle.GradleVersionCatalog
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

/** Finds the build file, and the lines in it, that define a build task. */
object TaskSource {
  /**
   * 256 * 1024 = 262144 bytes; read yields null for anything larger, so locate returns null for an
   * oversized target.
   */
  const val MAX_BYTES: Long = 256 * 1024

  private val BUILD = listOf("build.gradle.kts", "build.gradle")
  private val CONVENTIONS = listOf(
    "buildSrc/src/main/kotlin/{id}.gradle.kts",
    "buildSrc/src/main/groovy/{id}.gradle",
  )

  fun locate(root: Path, unit: String, name: String, file: String?): BuildTaskSourceResponse? {
    val ecosystem = unit.substringBefore(':')
    // "gradle:sub" gives "sub", while "gradle:." and a unit with no colon both give "".
    val dir = unit.substringAfter(':', "").let { if (it == ".") "" else it }
    // A TypeScript node named after a .json file is read from that file.
    val asked = if (ecosystem == "typescript" && name.endsWith(".json")) name
    else file?.takeIf { it.isNotBlank() } ?: return null
    // A settings script declares no tasks, so the build script beside it is read instead; if none
    // exists, locate returns null.
    val target = if (asked.substringAfterLast('/').startsWith("settings.gradle"))
      build(root, ProjectFiles.parent(asked)) ?: return null
    else asked
    val text = read(root, target) ?: return null
    // For Gradle only the last segment of the name is searched, so ":app:compileKotlin" becomes
    // "compileKotlin".
    return if (ecosystem == "gradle") gradle(root, dir, target, text, name.substringAfterLast(':'))
    else manifest(target, text, name)
  }

  /** Looks the task up in the unit's build script, the top-level build script and buildSrc convention plugins. */
  private fun gradle(root: Path, dir: String, path: String, text: String, task: String): BuildTaskSourceResponse {
    val topLevel = build(root, dir)
    // The directory's build script is read only when it differs from the asked file, so one script
    // is never passed as both inner and outer.
    val outer = if (topLevel != null && topLevel != path) read(root, topLevel) else null
    val catalog = read(root, ProjectFiles.join(dir, "gradle/libs.versions.toml"))
    val aliases = GradleVersionCatalog.plugins(catalog)

    // For id "x" this tries buildSrc/src/main/kotlin/x.gradle.kts and then the Groovy script, both
    // under dir, and returns the first one that reads.
    val convention: (String) -> GradleScript? = { id ->
      CONVENTIONS.map { ProjectFiles.join(dir, it.replace("{id}", id)) }
        .firstNotNullOfOrNull { c -> read(root, c)?.let { GradleScripts.parse(c, it) } }
    }
    val origin = GradleTaskOrigin.find(task,
      GradleScripts.parse(path, text),
      outer?.let { GradleScripts.parse(topLevel!!, it) },
      aliases,
      convention,
    ) ?: return BuildTaskSourceResponse(
      path,
      "Nothing in its build files registers $task or applies a plugin known to bring it: a plugin applied by code, or Gradle itself, adds it.",
    )

    // origin.top selects the outer script's path and text; otherwise the asked file is used.
    val (file, body) = if (origin.top) topLevel!! to outer!! else path to text
    // With no enclosing block found, the excerpt is just the matched line.
    val block = GradleScripts.blockAt(file, body, origin.line) ?: (origin.line..origin.line)
    return excerpt(file, origin.why, body, origin.line, block)
  }

  internal fun manifest(path: String, text: String, name: String): BuildTaskSourceResponse {
    val lines = text.lines()
    val leaf = path.substringAfterLast('/')
    val section = when (leaf) { "Cargo.toml" -> "package"; "pyproject.toml" -> "project"; else -> null }
    val toml = section?.let { TomlTree.parse(text) }
    if (section != null && toml != null) toml.table(listOf(section))?.let { table ->
      val lastLine = (table.end downTo table.line).first { line ->
        line == table.line || lines.getOrNull(line - 1)?.isNotBlank() == true
      }
      // Point at the line naming the crate or project when there is one, else at the section heading.
      val crate = name.substringBefore(' ')
      // Matches name = "serde" or 'serde' against "serde 1.0", whose first word is "serde".
      val named = toml.entriesOf(listOf(section)).firstOrNull {
        it.key == listOf("name") && it.value.trim().removeSurrounding("\"").removeSurrounding("'") == crate
      }
      return excerpt(path, "The [$section] section of $leaf declares it.", text, named?.line ?: table.line, table.line..lastLine)
    }
    val marker = when {
      leaf == "go.mod" -> GoMod(text).all("module").firstOrNull()?.line
      leaf.endsWith(".json") -> JsonLines.lineOf(text, listOf("compilerOptions"))
        ?: JsonLines.lineOf(text, listOf("references"))
      else -> null
    }
    // indexOfLast gives -1 on blank text, and the coercion makes the block 1..1.
    val last = lines.indexOfLast { it.isNotBlank() }.coerceAtLeast(0)
    return excerpt(path, "$leaf builds it.", text, marker ?: 1, 1..(last + 1))
  }

  private fun excerpt(file: String, why: String, text: String, line: Int, block: IntRange): BuildTaskSourceResponse {
    val lines = text.lines()
    val shown = lines.subList((block.first - 1).coerceIn(0, lines.size), block.last.coerceIn(0, lines.size))
    return BuildTaskSourceResponse(file, why, line, block.first, block.first + shown.size - 1, shown.joinToString("\n"))
  }

  /**
   * build.gradle.kts wins over build.gradle when both exist.
   */
  private fun build(root: Path, dir: String): String? =
    BUILD.map { ProjectFiles.join(dir, it) }.firstOrNull { read(root, it) != null }

  internal fun read(root: Path, relative: String): String? {
    val base = root.toAbsolutePath().normalize()
    // normalize folds ".." segments before the startsWith check, so a relative path resolving
    // outside root yields null.
    val file = base.resolve(relative).normalize()
    return if (file.startsWith(base) && Files.isRegularFile(file) && Files.size(file) <= MAX_BYTES) Files.readString(file, StandardCharsets.UTF_8) else null
  }
}
