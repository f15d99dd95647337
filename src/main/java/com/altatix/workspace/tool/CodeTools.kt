/*
 * Gives the model four read tools over the open folder's current files. AgentTool.call parses the
 * JSON arguments and cuts long answers. It also turns any thrown error, such as a missing argument
 * or a path outside the folder, into the answer. The three searches scan each file of the tree
 * line by line.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.AgentTool
import com.altatix.workspace.TestFinder
import com.altatix.workspace.WorkspaceIndex
import com.altatix.workspace.WorkspaceManager

/**
 * An empty hit list becomes the [none] sentence; otherwise there is one "path:line: text" per
 * line, from Hit.toString.
 */
private fun List<WorkspaceIndex.Hit>.answer(none: String) = if (isEmpty()) none else joinToString("\n")

/** read_code: a file as it is now. */
class ReadCodeTool(private val workspace: WorkspaceManager) : AgentTool(
    "read_code", "A file of the folder as it is now.", mapOf("path" to "The file, relative to the folder."),
) {
    override fun read(argument: (String) -> String?): String = workspace.index.text(argument.required("path"))
}

/** search_code: the lines that hold a text. */
class SearchCodeTool(private val workspace: WorkspaceManager) : AgentTool(
    "search_code", "The lines of the folder's files that hold a text, ignoring case.", mapOf("query" to "The text."),
) {
    override fun read(argument: (String) -> String?): String {
        val query = argument.required("query")
        // Escaping makes the query literal: "a.b" matches "A.B" but not "axb".
        return workspace.index.find(Regex(Regex.escape(query), RegexOption.IGNORE_CASE)).answer("No line holds \"$query\".")
    }
}

/** find_references: the lines that name a symbol as a whole word. */
class FindReferencesTool(private val workspace: WorkspaceManager) : AgentTool(
    "find_references", "The lines of the folder's files that name a symbol as a whole word.",
    mapOf("symbol" to "A class, function or other name."),
) {
    override fun read(argument: (String) -> String?): String {
        val symbol = argument.required("symbol")
        // Word bounds make "Foo" match "Foo(" but not "FooBar".
        return workspace.index.find(WorkspaceIndex.word(symbol)).answer("Nothing names $symbol.")
    }
}

/** find_tests: the lines of test files that name a function or class. */
class FindTestsTool(private val finder: TestFinder) : AgentTool(
    "find_tests", "The lines of test files that name a function or class.", mapOf("name" to "The function or class."),
) {
    override fun read(argument: (String) -> String?): String {
        val name = argument.required("name")
        // Only files whose path TestFinder takes for a test are searched.
        return finder.find(name).answer("No test names $name.")
    }
}
