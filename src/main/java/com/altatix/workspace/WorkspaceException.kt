package com.altatix.workspace

/** A request on the workspace that can't be answered, with the HTTP-like [status] that says why. */
class WorkspaceException(val status: Int, message: String) : RuntimeException(message)
