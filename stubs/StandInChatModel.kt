// A stand-in for a language model server, which can't be reached here. It is a langchain4j ChatModel
// that computes its answer from the request: no text is canned. Hand a real ChatModel to AiModels instead.

import com.altatix.client.Json
import com.altatix.client.timeline.ReadNext
import com.altatix.client.timeline.SummaryPoint
import com.altatix.client.timeline.WeekPerson
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

/**
 * Where tools are offered and none has answered yet, asks in one step for git_show of the input's
 * first commit and read_code of the first file it lists; otherwise answers the week's summary as JSON,
 * built from the commit lines of the input.
 */
class StandInChatModel : ChatModel {

    private class Commit(val sha: String, val author: String, val subject: String, val lines: Int) {
        val files = mutableListOf<String>()
    }

    override fun doChat(request: ChatRequest): ChatResponse {
        val input = request.messages().filterIsInstance<UserMessage>().first().singleText()
        val commits = mutableListOf<Commit>()
        for (line in input.lines()) {
            COMMIT.matchEntire(line)?.destructured?.let { (sha, author, subject, added, removed) ->
                commits += Commit(sha, author, subject, added.toInt() + removed.toInt())
            }
            FILE.matchEntire(line)?.let { commits.lastOrNull()?.files?.add(it.groupValues[1]) }
        }
        val reading = request.toolSpecifications().isNotEmpty() &&
            request.messages().none { it is ToolExecutionResultMessage }
        val reply = if (reading) {
            AiMessage.from(
                listOf("git_show" to mapOf("sha" to commits.first().sha), "read_code" to mapOf("path" to commits.flatMap { it.files }.first()))
                    .mapIndexed { i, (tool, arguments) ->
                        ToolExecutionRequest.builder().id("call-$i").name(tool).arguments(Json.mapper.writeValueAsString(arguments)).build()
                    },
            )
        } else {
            AiMessage.from(Json.mapper.writeValueAsString(summary(commits)))
        }
        return ChatResponse.builder().aiMessage(reply).build()
    }

    private fun summary(commits: List<Commit>) = mapOf(
        "headline" to commits.maxBy { it.lines }.subject,
        "story" to "The week has ${commits.size} commits. " +
            commits.joinToString(" ") { "${it.author} committed \"${it.subject}\" (${it.sha.take(8)})." },
        "engineering" to commits.map {
            SummaryPoint(it.subject, "${it.author} changed ${it.files.size} files, ${it.lines} lines.", listOf(it.sha), it.files)
        },
        "people" to commits.groupBy { it.author }.map { (author, theirs) ->
            WeekPerson(author, theirs.joinToString("; ") { it.subject })
        },
        "readNext" to commits.flatMap { c -> c.files.map { ReadNext(it, "Changed by ${c.author}: ${c.subject}") } }
            .distinctBy { it.path },
    )

    companion object {
        private val COMMIT = Regex("""- ([0-9a-f]{40}) \S+ (.+?): "(.*)"(?: \(merge\))? \+(\d+) -(\d+)""")
        private val FILE = Regex("""    (?:added|modified|deleted|renamed) (.+?)(?: \(from .+\))? \+\d+ -\d+""")
    }
}
