/*
 * Tests the timeline's rules apart from DefaultTimelineManager: history replay, the checker that
 * trims a model's draft to the week, the bounded tool-reading loop, finding JSON in a reply, and
 * the read tools the chronicler offers. Most tests build the Fixture repository and read it
 * through GitRepository or WorkspaceManager. The loop test drives ReadingAuthor with a
 * ScriptedModel that calls a tool whenever one is offered.
 */
package com.altatix.timeline

import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.ai.ModelJson
import com.altatix.ai.agent.AuthorRequest
import com.altatix.ai.agent.ReadingAuthor
import com.altatix.ai.agent.ToolRead
import com.altatix.client.timeline.ReadNext
import com.altatix.client.timeline.SummaryPoint
import com.altatix.client.timeline.WeekPerson
import com.altatix.git.GitCommit
import com.altatix.git.GitFileChange
import com.altatix.git.GitRepository
import com.altatix.timeline.agent.ChroniclePrompt
import com.altatix.timeline.agent.Chronicler
import com.altatix.timeline.agent.SummaryChecker
import com.altatix.timeline.agent.SummaryDraft
import com.altatix.timeline.history.Replay
import com.altatix.workspace.WorkspaceManager
import com.altatix.workspace.tool.ReadCodeTool
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.UserMessage
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RulesTest {

    @Test
    fun `replay with a small step agrees with a plain replay at every index`() {
        val commits = GitRepository(Fixture.repo()).commits("main").asReversed()
        val replay = Replay(commits, step = 2)
        val plain = mutableSetOf<String>()
        commits.forEachIndexed { i, commit ->
            Replay.apply(plain, commit)
            // The reference is a set built by applying each commit in turn with Replay.apply. So
            // after(i) must equal the sorted live paths after commit i, whatever step Replay uses
            // inside.
            assertEquals(plain.sorted(), replay.after(i))
        }
    }

    @Test
    fun `the checker drops what the week does not have, and fails a draft with no headline or story`() {
        // Each commit built here adds one file, so the week touches only src/A.kt and src/B.kt, by
        // Ann and Bob.
        fun commit(sha: String, author: String, path: String) =
            GitCommit(sha, 0, author, "s", 0, false, 1, 0, listOf(GitFileChange(path, "added", 1, 0)))
        // Both shas begin with abcdef1 and differ at the eighth character, so any prefix of up to
        // seven characters matches both.
        val ann = "abcdef1a".padEnd(40, '0')
        // The predicate says which paths exist in the folder now. Only src/Now.kt does, though no
        // commit of the week touched it.
        val checker = SummaryChecker(listOf(commit(ann, "Ann", "src/A.kt"), commit("abcdef1b".padEnd(40, '0'), "Bob", "src/B.kt"))) {
            it == "src/Now.kt"
        }
        assertEquals("The summary has no headline.", checker.fatal(SummaryDraft(story = "s")))
        assertEquals("The summary has no story.", checker.fatal(SummaryDraft(headline = "h")))

        // Of the cited shas, abc and abcdef1 match both commits and fffffff matches none. ABCDEF1A
        // matches only Ann's once case is ignored and is widened to her full sha. Point q cites
        // only 1234567, so it keeps no sha.
        val draft = SummaryDraft(
            "h", "s",
            engineering = listOf(
                SummaryPoint("p", "w", listOf("abc", "abcdef1", "ABCDEF1A", "fffffff"), listOf("src/A.kt", "/src/Now.kt", "src/Gone.kt")),
                SummaryPoint("q", "w", listOf("1234567")),
            ),
            people = listOf(WeekPerson("Ann", "a"), WeekPerson("Zed", "z")),
            readNext = listOf(ReadNext("src/A.kt", "gone now"), ReadNext("src/Now.kt", "r")),
        )
        val kept = checker.keep("2024-03-10", draft, "m", 1)
        // Files are kept if the week touched them or they exist now, and the leading slash of
        // /src/Now.kt is removed. src/Gone.kt is neither and goes, and q is gone entirely.
        assertEquals(listOf(SummaryPoint("p", "w", listOf(ann), listOf("src/A.kt", "src/Now.kt"))), kept.engineering)
        // Zed made no commit in the week, so only Ann remains.
        assertEquals(listOf("Ann"), kept.people.map { it.name })
        // src/A.kt fails the folder-now predicate, so its read-next entry goes even though the
        // week changed it.
        assertEquals(listOf("src/Now.kt"), kept.readNext.map { it.path })
        // If the count is not four, the failure message prints the notes.
        assertEquals(4, kept.correctionNotes.size, kept.correctionNotes.toString())
    }

    @Test
    fun `the reading loop offers no tools in its last round, with the force note, and uses that answer`() = runBlocking {
        // The model asks for read_code whenever any tool is offered, so only a request with no
        // tools can end the loop.
        val model = ScriptedModel { _, request ->
            if (request.toolSpecifications().isEmpty()) AiMessage.from("final")
            else AiMessage.from(ToolExecutionRequest.builder().id("1").name("read_code").arguments("""{"path": "src/A.kt"}""").build())
        }
        val reads = mutableListOf<ToolRead>()
        val tool = ReadCodeTool(WorkspaceManager(Fixture.repo()))
        // With a limit of 3 rounds, rounds one and two offer the tool and get a call. Round three
        // offers no tools and carries the force note, so the model answers "final".
        val answer = ReadingAuthor(AiModels(AiSettings("m")) { model }, ChroniclePrompt.WORDING)
            .draft(AuthorRequest("system", "input", 3, listOf(tool), "playbook"), {}) { reads += it }
        assertEquals("final", answer)
        // The tool counts per request, 1, 1 and 0, show the tools withdrawn only in the last
        // round.
        assertEquals(listOf(1, 1, 0), model.requests.map { it.toolSpecifications().size })
        assertEquals(ChroniclePrompt.WORDING.force, (model.requests.last().messages().last() as UserMessage).singleText())
        // There is one read for each round that offered the tool. The last round made no call.
        assertEquals(2, reads.size)
    }

    @Test
    fun `a reply's JSON object is found inside a fence, and prose has none`() {
        // The expected text keeps the inner object, so the search does not stop at the first
        // closing brace.
        assertEquals("""{"a": {"b": 1}}""", ModelJson.objectIn("Here:\n```json\n{\"a\": {\"b\": 1}}\n```"))
        // Here the closing brace comes before the opening one, so no object is found and the
        // result is null.
        assertNull(ModelJson.objectIn("No JSON } here {"))
    }

    @Test
    fun `the seven read tools answer from the folder, and tell the model what went wrong`() {
        val dir = Fixture.repo()
        // Tools are looked up by the names the model uses to call them.
        val tools = Chronicler.tools(WorkspaceManager(dir)).associateBy { it.name }
        fun call(tool: String, arguments: String) = tools.getValue(tool).call(arguments)
        // HEAD~2 is the third of the five commits, Ann's change that gives B a name.
        val named = Fixture.git(dir, "rev-parse", "HEAD~2").trim()

        assertTrue("+  fun name() = \"b\"" in call("git_show", """{"sha": "$named", "path": "src/B.kt"}"""))
        // The first line of git_log is the newest commit touching src/B.kt, ending in its day,
        // author and subject.
        assertTrue(call("git_log", """{"path": "src/B.kt"}""").lines().first().endsWith(" 2024-03-12 Ann: Give B a name"))
        // Ann wrote every line of B.kt: three in her first commit plus one added later, so 4.
        assertEquals("Ann: 4 lines", call("git_history", """{"path": "src/B.kt"}"""))
        assertEquals("class A {\n  val b = B()\n}\n", call("read_code", """{"path": "src/A.kt"}"""))
        // The query matches despite its capitals, and the hit prints as path, line number and the
        // line's text without its indent.
        assertEquals("src/A.kt:2: val b = B()", call("search_code", """{"query": "VAL B"}"""))
        // substringBeforeLast(':') drops each hit's text and leaves path:line, which works here
        // because none of these lines has a colon in its text.
        assertEquals(
            listOf("src/A.kt:2", "src/B.kt:1", "src/test/BTest.kt:2"),
            call("find_references", """{"symbol": "B"}""").lines().map { it.substringBeforeLast(':') },
        )
        // Only the test file's line is returned, although src/B.kt also declares size.
        assertEquals("src/test/BTest.kt:2: fun sizeIsOne() = check(B().size() == 1)", call("find_tests", """{"name": "size"}"""))

        // Errors return as text the model can read, not as exceptions. Three cases are checked: a
        // path leaving the folder, a file deleted at HEAD, and an unknown sha.
        assertTrue("outside the folder" in call("read_code", """{"path": "../secret"}"""))
        assertTrue(call("read_code", """{"path": "src/Old.kt"}""").startsWith("read_code failed"))
        assertTrue(call("git_show", """{"sha": "feedface"}""").startsWith("git_show failed"))
    }
}
