/*
 * Describes one build system: which manifest names it recognizes, how it turns one manifest into
 * build units, and which check each unit runs. thorough falls back to the plain check unless
 * overridden, and setup and meter return null unless a tool supplies them.
 */
package com.altatix.compiler

import com.altatix.compiler.metrics.BuildMeter
import com.altatix.projectmodel.ProjectFiles

interface BuildTool {
  val id: String
  val label: String
  val icon: String
  val manifests: Set<String>
  val install: String

  fun units(
    manifest: String,
    project: ProjectFiles,
  ): List<BuildUnit>

  fun check(
    unit: BuildUnit,
    project: ProjectFiles,
    tools: ToolFinder,
  ): BuildCheck

  fun thorough(
    unit: BuildUnit,
    project: ProjectFiles,
    tools: ToolFinder,
  ): BuildCheck = check(unit, project, tools)

  fun setup(
    unit: BuildUnit,
    project: ProjectFiles,
    tools: ToolFinder,
  ): BuildSetup? = null

  fun meter(
    unit: BuildUnit,
    project: ProjectFiles,
  ): BuildMeter? = null
}
