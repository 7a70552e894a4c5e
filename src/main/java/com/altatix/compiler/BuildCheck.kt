/*
 * Bundles what a check needs: a launch, a reader factory, environment, optional note and passing
 * codes.
 */
package com.altatix.compiler

import com.altatix.client.request.RunLaunch
import com.altatix.diagnostic.DiagnosticReader

class BuildCheck(
  val launch: RunLaunch,
  val readers: () -> DiagnosticReader,
  val env: Map<String, String> = emptyMap(),
  val note: String? = null,
  val passing: Set<Int> = setOf(0),
)
