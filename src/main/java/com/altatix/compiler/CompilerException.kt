/*
 * Runtime error that carries an integer status along with its message.
 */
package com.altatix.compiler

class CompilerException(
  val status: Int,
  override val message: String,
) : RuntimeException(message)
