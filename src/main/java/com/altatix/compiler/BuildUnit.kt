/*
 * Names one buildable directory; id joins tool and dir, using "." for the root.
 */
package com.altatix.compiler

data class BuildUnit(
  val tool: String,
  val dir: String,
  val manifest: String,
  val name: String,
) {
  val id: String get() = "$tool:${dir.ifEmpty { "." }}"
}
