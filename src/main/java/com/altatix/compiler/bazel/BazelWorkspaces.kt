package com.altatix.compiler.bazel

import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.SkippedFolders

/**
 * Finders for Bazel workspaces (workspace marker files) and packages
 * (BUILD/BUILD.bazel files).
 */
object BazelWorkspaces {
  // Precedence order: an earlier marker wins over a later one in the same directory.
  val MARKERS = listOf("MODULE.bazel", "WORKSPACE.bazel", "WORKSPACE", "REPO.bazel")

  // Precedence order: BUILD.bazel wins over BUILD in the same directory.
  val BUILD_FILES = listOf("BUILD.bazel", "BUILD")

  /**
   * Workspace marker files, one per directory, the earliest in [MARKERS]
   * winning. Hidden and `bazel-*` trees are ignored. Sorted by depth, then path.
   */
  fun roots(files: List<String>): List<String> =
    files
      .asSequence()
      .filter { visible(it) && MARKERS.contains(it.substringAfterLast('/')) }
      .groupBy { ProjectFiles.parent(it) }
      .map { (_, markers) -> markers.minBy { MARKERS.indexOf(it.substringAfterLast('/')) } }
      .sortedWith(compareBy({ it.count { c -> c == '/' } }, { it }))

  /**
   * Bazel packages under [under] as (directory, BUILD file) pairs, minus
   * subtrees belonging to a nested workspace and skipped, hidden or `bazel-*`
   * trees. One file per package, the earliest in [BUILD_FILES] winning.
   */
  fun packages(under: List<String>): List<Pair<String, String>> {
    // Markers with no '/' sit at the top of the list and are not nested, so the top-level
    // workspace keeps its own packages. For example, "sub/WORKSPACE" excludes everything under
    // "sub".
    val nested = under.filter { it.contains('/') && visible(it) && MARKERS.contains(it.substringAfterLast('/')) }.map { ProjectFiles.parent(it) }.toSet()
    return under
      .asSequence()
      .filter { visible(it) && BUILD_FILES.contains(it.substringAfterLast('/')) }
      // Drop packages inside a nested workspace root (the root directory included).
      .filter { file -> val dir = ProjectFiles.parent(file); nested.none { dir == it || dir.startsWith("$it/") } }
      .groupBy { ProjectFiles.parent(it) }
      .map { (dir, builds) -> dir to builds.minBy { BUILD_FILES.indexOf(it.substringAfterLast('/')) } }
      .sortedWith(compareBy({ it.first.count { c -> c == '/' } }, { it.first }))
      .toList()
  }

  /**
   * Only directory segments are checked, not the file name, so "bazel-out/x/BUILD" and
   * ".git/BUILD" are excluded but a top-level BUILD is kept.
   */
  private fun visible(path: String): Boolean =
    // Not a skipped folder, and no parent directory segment starts with `bazel-` or `.`.
    !SkippedFolders.skipped(path) && path.split('/').dropLast(1).none { it.startsWith("bazel-") || it.startsWith('.') }

  /**
   * For example, label("a/b", "lib") gives "//a/b:lib".
   */
  fun label(pkg: String, name: String): String = "//$pkg:$name"
}
