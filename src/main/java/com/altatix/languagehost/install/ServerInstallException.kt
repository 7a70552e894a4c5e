package com.altatix.languagehost.install

/** An install refused or failed; [status] is HTTP-like: 404 no installer, 409 already running, 502/503 the installer failed. */
class ServerInstallException(val status: Int, override val message: String) : Exception(message)
