/*
 * Holds a setup step's reason, command text, launch and directory.
 */
package com.altatix.compiler

import com.altatix.client.request.RunLaunch

class BuildSetup(
  val reason: String,
  val command: String,
  val launch: RunLaunch,
  val dir: String,
)
