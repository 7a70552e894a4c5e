package com.altatix.projectmodel.environment

/** The project whose environment is read: its id, build kind, folder and manifest (project paths). */
data class EnvProject(val id: String, val kind: String, val dir: String, val manifest: String)
