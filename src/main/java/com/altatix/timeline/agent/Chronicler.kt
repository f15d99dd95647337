package com.altatix.timeline.agent

import com.altatix.ai.AiModels
import com.altatix.ai.ModelChoice
import com.altatix.ai.ModelJson
import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.AuthorRequest
import com.altatix.ai.agent.ReadingAuthor
import com.altatix.ai.agent.ToolRead
import com.altatix.client.Json
import com.altatix.client.timeline.WeekSummary
import com.altatix.workspace.TestFinder
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import com.altatix.workspace.tool.FindReferencesTool
import com.altatix.workspace.tool.FindTestsTool
import com.altatix.workspace.tool.GitHistoryTool
import com.altatix.workspace.tool.GitLogTool
import com.altatix.workspace.tool.GitShowTool
import com.altatix.workspace.tool.ReadCodeTool
import com.altatix.workspace.tool.SearchCodeTool

import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest

/**
 * The Chronicler: the part of the timeline that calls the model.
 *
 * [ReadingAuthor] lets the model read the workspace through the tools given here,
 * and the reply is checked by a [SummaryChecker] before the summary is kept.
 */
class Chronicler(
    private val models: AiModels,
    private val tools: (WorkspaceManager) -> List<AgentTool> = Companion::tools,
    private val rounds: Int = ROUNDS,
) {
    /** A language model is configured, so writing a summary is possible. */
    val available: Boolean get() = models.settings.available

    /**
     * This name is stored with every kept summary, including repaired ones.
     */
    val model: String get() = models.settings.model

    /**
     * Read the week and return a checked summary of it.
     *
     * Throws [WorkspaceException] when the reply still fails the checker after
     * the model was asked once more to repair it.
     */
    internal suspend fun write(
        workspace: WorkspaceManager,
        start: String,
        input: String,
        checker: SummaryChecker,
        now: Long,
        onRead: (String) -> Unit = {},
    ): WeekSummary {
        val reply = ReadingAuthor(models, wording = ChroniclePrompt.WORDING).draft(
            AuthorRequest(
                ChroniclePrompt.SYSTEM,
                input,
                rounds,
                tools(workspace),
                ChronicleSkills.playbook(),
            ),
            {},
            { onRead(describe(it)) },
        )

        val draft = decode(reply)
        val problem = checker.fatal(draft)
        // The `!!` relies on the checker finding no problem only when a draft was decoded.
        if (problem == null) return checker.keep(start, draft!!, model, now)

        // The first reply failed the check: ask once more, naming the problem.
        val second = decode(ask(ChroniclePrompt.SYSTEM, ChroniclePrompt.repair(input, reply, problem)))
        // The repair is a single tool-less round, given the original input, the rejected reply and
        // the named problem.
        val again = checker.fatal(second)
        // There is only one repair attempt. A second failure becomes a 502 carrying the checker's
        // message.
        if (again != null) {
            throw WorkspaceException(
                502,
                "The model did not write a usable summary of this week, even when asked again: $again",
            )
        }
        return checker.keep(start, second!!, model, now)
    }

    /** One round with the configured model, tools switched off. */
    private suspend fun ask(system: String, user: String): String =
        models.choosing(ModelChoice(models.settings.model, models.settings.thinking))
            .chat(PURPOSE, ChatRequest.builder().messages(SystemMessage.from(system), UserMessage.from(user)).build())
            .aiMessage().text().orEmpty()

    companion object {
        const val PURPOSE = "timeline"
        const val ROUNDS = 8

        /** The largest reply, in UTF-8 bytes, that is decoded at all. */
        const val MAX_REPLY_BYTES = 512_000

        /** The read tools offered to the model, limited to those the chronicle skills name. */
        fun tools(workspace: WorkspaceManager): List<AgentTool> =
            ChronicleSkills.tools().let { wanted ->
                listOf(
                    GitShowTool { workspace.root },
                    GitLogTool { workspace.root },
                    GitHistoryTool { workspace.root },
                    ReadCodeTool(workspace),
                    SearchCodeTool(workspace),
                    FindReferencesTool(workspace),
                    FindTestsTool(TestFinder(workspace.index)),
                ).filter { it.name in wanted }
            }

        fun decode(text: String): SummaryDraft? {
            // Size is measured in UTF-8 bytes, not characters, so multi-byte text reaches the
            // limit sooner. An oversized reply is not parsed and gives no draft, just like a reply
            // with no readable object.
            if (text.encodeToByteArray().size > MAX_REPLY_BYTES) return null
            // Any failure to map the object onto SummaryDraft yields null instead of an exception,
            // so a malformed reply reaches the checker as a missing draft.
            return ModelJson.objectIn(text)?.let { runCatching { Json.mapper.readValue(it, SummaryDraft::class.java) }.getOrNull() }
        }

        /**
         * A short line naming what a tool call read, built from its arguments.
         *
         * Arguments of exactly 40 characters, such as full commit hashes, are
         * shortened to their first eight.
         */
        fun describe(read: ToolRead): String {
            // Arguments that fail to parse give an empty target. Non-string values keep their JSON
            // text, so a number 12 shows as "12".
            val target = runCatching {
                Json.mapper.readTree(read.arguments)
                    .properties()
                    .map { if (it.value.isString) it.value.asString() else it.value.toString() }
            }
                .getOrElse { emptyList() }
                .joinToString(" ") { word -> if (word.length == 40) word.take(8) else word }
            // A tool without a phrase here is shown by its raw name.
            val verb = when (read.tool) {
                "git_show" -> "Reading commit"
                "git_log" -> "Reading the commits of"
                "git_history" -> "Reading who wrote"
                "read_code" -> "Reading"
                "search_code" -> "Searching"
                "find_references" -> "Finding who uses"
                "find_tests" -> "Finding tests for"
                else -> read.tool
            }
            // With an empty target, trim drops the trailing space, giving for example "Searching".
            return "$verb $target".trim()
        }
    }
}
