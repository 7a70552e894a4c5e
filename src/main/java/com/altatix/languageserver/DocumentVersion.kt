package com.altatix.languageserver

/** A document as a session holds it: its address and the version last sent to the server. */
data class DocumentVersion(val uri: String, val version: Int)
