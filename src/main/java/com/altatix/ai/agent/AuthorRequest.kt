package com.altatix.ai.agent

/** A tool call the model made: the tool's name and its JSON [arguments]. */
data class ToolRead(val tool: String, val arguments: String)

/** What the model is to write: its [system] prompt, the [input], how many [rounds] it has, and its [tools]. */
data class AuthorRequest(
    val system: String,
    val input: String,
    val rounds: Int,
    val tools: List<AgentTool>,
    val playbook: String,
)

/**
 * How the loop speaks to the model: the [cast] it is asked under, the prefix of its work,
 * the note that [force]s the last round, and the [addendum] to the system prompt,
 * built from the rounds, the tool names and the playbook.
 */
data class LoopWording(
    val cast: String,
    val workPrefix: String,
    val force: String,
    val addendum: (rounds: Int, tools: List<String>, playbook: String) -> String,
)
