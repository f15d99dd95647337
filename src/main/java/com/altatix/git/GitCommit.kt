package com.altatix.git

/** One commit of a branch, with the files it changed; [time] is the author time in epoch milliseconds. */
data class GitCommit(
    val sha: String,
    val time: Long,
    val author: String,
    val subject: String,
    /** How many lines the message has below its subject. */
    val bodyLines: Int,
    val merge: Boolean,
    val added: Int,
    val removed: Int,
    val files: List<GitFileChange>,
)

/** One file a commit changed; [status] is "added", "modified", "deleted" or "renamed". */
data class GitFileChange(
    val path: String,
    val status: String,
    val added: Int,
    val removed: Int,
    val oldPath: String? = null,
)
