package com.altatix.languageserver

/** Why a language server could not answer. */
class LanguageServerFailure(val kind: Kind, message: String, cause: Throwable? = null) : Exception(message, cause) {
    enum class Kind {
        /** A place that lies outside the text the server holds. */
        INVALID_POSITION,

        /** The document is no longer at the version the question was about. */
        STALE_DOCUMENT,

        /** The server, or this client, does not do what was asked. */
        UNSUPPORTED,

        /** No answer in time. */
        TIMEOUT,

        /** The text is too large to send. */
        LIMIT,

        /** Any other failure: the connection or the process ended, an error answer or a broken exchange. */
        FAILED,
    }
}
