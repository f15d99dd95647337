package com.altatix.workspace

/** Finds lines in the folder's files, read as they are now. */
class WorkspaceIndex(private val workspace: WorkspaceManager) {

    /** A line of a file: its [path], 1-based [line] number and [text]. */
    data class Hit(val path: String, val line: Int, val text: String) {
        override fun toString() = "$path:$line: $text"
    }

    fun text(path: String): String = workspace.resolve(path).toFile().readText()

    /** Every file's text, by path. */
    fun texts(): Map<String, String> = workspace.tree().files.associateWith(::text)

    /** The lines, in files [where] allows, that [pattern] matches. */
    fun find(pattern: Regex, where: (String) -> Boolean = { true }): List<Hit> =
        workspace.tree().files.filter(where).flatMap { path ->
            text(path).lines().mapIndexedNotNull { i, line ->
                Hit(path, i + 1, line.trim()).takeIf { pattern.containsMatchIn(line) }
            }
        }

    companion object {
        /** A pattern matching [symbol] as a whole word. */
        fun word(symbol: String) = Regex("\\b${Regex.escape(symbol)}\\b")
    }
}
