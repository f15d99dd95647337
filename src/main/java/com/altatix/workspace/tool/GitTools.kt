package com.altatix.workspace.tool

import com.altatix.ai.agent.AgentTool
import com.altatix.git.GitRepository
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString

/** A read tool that runs git in the open folder, given by [root]. */
abstract class GitTool(
    private val root: () -> Path?,
    name: String,
    description: String,
    parameters: Map<String, String>,
    optional: Set<String> = emptySet(),
) : AgentTool(name, description, parameters, optional) {

    private fun folder(): Path = root() ?: throw WorkspaceException(404, "No folder open")

    /** Runs git with [args] in the folder. */
    protected fun git(vararg args: String): String = GitRepository(folder()).run(*args)

    /** [path] relative to the folder; a failure where it leads outside it. */
    protected fun inFolder(path: String): String =
        folder().let { it.relativize(WorkspaceManager(it).resolve(path)).invariantSeparatorsPathString }
}

/** git_show: a commit's message, stat and diff, of one file where a path is given. */
class GitShowTool(root: () -> Path?) : GitTool(
    root, "git_show", "A commit's message, the files it changed and its diff; give path for one file's diff.",
    mapOf("sha" to "The commit's sha, full or short.", "path" to "A file, relative to the folder."), setOf("path"),
) {
    override fun read(argument: (String) -> String?): String {
        val sha = argument.required("sha")
        val path = argument("path")?.let(::inFolder)
        return git("show", "--stat", "--patch", "--end-of-options", sha, *listOfNotNull(path?.let { "--" }, path).toTypedArray())
    }
}

/** git_log: the commits that touched a file. */
class GitLogTool(root: () -> Path?) : GitTool(
    root, "git_log", "The commits that touched a file: short sha, date, author and subject.",
    mapOf("path" to "A file or folder, relative to the folder."),
) {
    override fun read(argument: (String) -> String?): String {
        val path = inFolder(argument.required("path"))
        return git("log", "--date=short", "--format=%h %ad %an: %s", "--", path).ifBlank { "No commit touched $path." }
    }
}

/** git_history: who wrote a file as it is now, in lines per author. */
class GitHistoryTool(root: () -> Path?) : GitTool(
    root, "git_history", "Who wrote a file as it is now: its lines per author, most first.",
    mapOf("path" to "A file, relative to the folder."),
) {
    override fun read(argument: (String) -> String?): String {
        val path = inFolder(argument.required("path"))
        return git("blame", "--line-porcelain", "--", path).lines()
            .filter { it.startsWith("author ") }
            .groupingBy { it.removePrefix("author ") }
            .eachCount().entries
            .sortedByDescending { it.value }
            .joinToString("\n") { "${it.key}: ${it.value} lines" }
            .ifEmpty { "$path has no lines." }
    }
}
