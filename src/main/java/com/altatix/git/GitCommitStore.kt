package com.altatix.git

import java.nio.file.Path

/** Keeps a branch's parsed commits by folder and head sha. */
interface GitCommitStore {
    fun get(folder: Path, head: String): List<GitCommit>?

    fun put(folder: Path, head: String, commits: List<GitCommit>)

    companion object {
        /** Keeps nothing. */
        val NONE: GitCommitStore = object : GitCommitStore {
            override fun get(folder: Path, head: String): List<GitCommit>? = null
            override fun put(folder: Path, head: String, commits: List<GitCommit>) {}
        }
    }
}
