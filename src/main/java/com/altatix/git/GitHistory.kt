package com.altatix.git

/** A branch's commits, newest first as git log gives them. */
data class GitHistory(val branch: String?, val head: String?, val commits: List<GitCommit>) {

    /**
     * The same history seen from the open folder, for a repository found at [dir] below it:
     * every path starts with "dir/". Null where the history has no commit.
     */
    fun under(dir: String): GitHistory? {
        if (commits.isEmpty()) return null
        if (dir.isEmpty()) return this
        fun at(path: String) = "$dir/$path"
        return copy(commits = commits.map { c ->
            c.copy(files = c.files.map { it.copy(path = at(it.path), oldPath = it.oldPath?.let(::at)) })
        })
    }
}
