/*
 * Tests DefaultTimelineManager end to end against the Fixture repository: the weekly timeline, one
 * week's commits, the file tree after a commit, and written summaries. For summaries it covers the
 * disk cache, live progress, repair and failure. Each test builds managers through
 * Fixture.manager, scripts the model with ScriptedModel and checks notifications with
 * RecordingNotifier. Failures surface as WorkspaceException, and status reads its code: 400, 404,
 * 502 or 503.
 */
package com.altatix.timeline

import com.altatix.cache.CacheRegistry
import com.altatix.cache.DiskCache
import com.altatix.client.timeline.TimelineAuthor
import com.altatix.client.timeline.TimelineChange
import com.altatix.timeline.agent.ChroniclePrompt
import com.altatix.timeline.store.SummaryStore
import com.altatix.workspace.WorkspaceException
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TimelineManagerTest {
    /**
     * JUnit creates a new test instance for each method by default, so each test gets its own
     * repository and may add commits to it.
     */
    private val dir = Fixture.repo()
    /**
     * Resolves a revision such as HEAD~2 to the full sha in this test's repository.
     */
    private fun sha(rev: String) = Fixture.git(dir, "rev-parse", rev).trim()
    /**
     * runBlocking lets the suspend call run inside assertThrows. Any other exception type fails
     * the test.
     */
    private fun status(block: suspend () -> Any?) = assertThrows<WorkspaceException> { runBlocking { block() } }.status

    @Test
    fun `timeline gives the weeks with days, authors and lines, reading git once per head`() = runBlocking {
        val told = RecordingNotifier()
        Fixture.manager(dir, notifier = told).use { manager ->
            val timeline = manager.timeline()
            assertEquals("main" to sha("HEAD"), timeline.branch to timeline.head)
            assertEquals(listOf("2024-03-03", "2024-03-10"), timeline.weeks.map { it.weekStart })
            val first = timeline.weeks[0]
            // Index 0 is the weekStart day, so the first week's two commits, two days apart, sit
            // at indexes 1 and 3.
            assertEquals(listOf(0, 1, 0, 1, 0, 0, 0), first.days.map { it.commits.size })
            // Ann's first commit adds 3 + 1 + 1 = 5 lines, under src and under the top folder,
            // which is shown as (root).
            assertEquals(TimelineAuthor("Ann", 1, 5, 0, listOf("src", "(root)")), first.authors[0])
            // Bob adds 3 lines to A.kt and 3 to BTest.kt, so the week has 5 + 6 = 11 added lines.
            assertEquals(listOf(2, 11, 0, 3), listOf(first.commits, first.added, first.removed, timeline.weeks[1].commits))
            manager.timeline()
            // Two calls yield only one begin and done pair, so the history was read once for this
            // head.
            assertEquals(listOf("begin timeline-history", "done 5 commits"), told.heard)

            Fixture.write(dir, "src/C.kt", "class C\n")
            Fixture.commit(dir, "Ann", "2024-03-15T10:00:00Z", "Add C")
            // The new commit moves the head, so the history is read again and counts six commits.
            assertEquals(6, manager.timeline().commits)
        }
    }

    @Test
    fun `week gives each commit's files, a 400 for a bad date and a 404 for an empty week`() = runBlocking {
        Fixture.manager(dir).use { manager ->
            val week = manager.week("2024-03-12")
            // Any day maps to the week that contains it.
            assertEquals("2024-03-10", week.weekStart)
            // The rename carries its old path and no line changes. The deletion counts the one
            // line that Old.kt had.
            assertEquals(
                listOf(
                    TimelineChange("src/B.kt", "modified", 1, 0, null),
                    TimelineChange("README.txt", "renamed", 0, 0, "notes.txt"),
                    TimelineChange("src/Old.kt", "deleted", 0, 1, null),
                ),
                week.commits.flatMap { it.files },
            )
            // Month 13 makes the text no date, so the call is refused as bad input.
            assertEquals(400, status { manager.week("2024-13-40") })
            // A well-formed day whose week has no commits is not found.
            assertEquals(404, status { manager.week("2024-05-01") })
        }
    }

    @Test
    fun `tree gives the files live after a commit, and a 404 out of range`() = runBlocking {
        // Index 1 is the state after Bob's first commit, before any rename or deletion.
        Fixture.manager(dir).use { manager ->
            assertEquals(listOf("notes.txt", "src/A.kt", "src/B.kt", "src/Old.kt", "src/test/BTest.kt"), manager.tree(1).files)
            // Index 4 is the last commit: notes.txt has been renamed and src/Old.kt is gone.
            assertEquals(listOf("README.txt", "src/A.kt", "src/B.kt", "src/test/BTest.kt"), manager.tree(4).files)
            // Five commits give indexes 0 to 4, so 5 is out of range.
            assertEquals(404, status { manager.tree(5) })
        }
    }

    @Test
    fun `a summary written is read back from disk by a new manager, with its history`() = runBlocking {
        val disk = DiskCache(Files.createTempDirectory("cache"))
        // Both managers share the disk, but only the first gets the registry.
        val registry = CacheRegistry()
        val model = ScriptedModel { _, _ -> AiMessage.from(Fixture.summary(sha("HEAD~2"))) }
        // With write = false the call only reads, so it returns null while nothing is stored. The
        // call without it asks the model and stores the result.
        val written = Fixture.manager(dir, model, disk = disk, registry = registry).use { manager ->
            assertNull(manager.summary("2024-03-10", write = false))
            manager.summary("2024-03-10")
        }
        // Writing registers the summary store's space in the registry, and it is the only entry.
        assertEquals(listOf(SummaryStore.space(disk)), registry.spaces)
        val told = RecordingNotifier()
        // This model throws if called, so anything the second manager returns must come from the
        // disk.
        val silent = ScriptedModel { _, _ -> error("asked") }
        Fixture.manager(dir, silent, told, disk).use { manager ->
            assertEquals(written, manager.summary("2024-03-10", write = false))
            // Only the second week has a summary, so the timeline shows its headline there and
            // null for the first week.
            assertEquals(listOf(null, "B gets a name"), manager.timeline().weeks.map { it.headline })
        }
        // The notifier heard nothing, not even the history read that other tests see begin, so
        // this manager announced no work at all.
        assertEquals(emptyList<String>(), told.heard)
    }

    @Test
    fun `while a week is written live shows its reads, and the notifier hears it done`() = runBlocking {
        val told = RecordingNotifier()
        // The model reads manager.live while giving its final answer. So manager is lateinit, and
        // live captures the reads at that moment.
        var live: Any? = null
        lateinit var manager: DefaultTimelineManager
        // Request 0 asks for two tools in one message, and any later request gets the summary.
        val model = ScriptedModel { n, _ ->
            if (n == 0) AiMessage.from(
                ToolExecutionRequest.builder().id("1").name("git_show").arguments("""{"sha": "${sha("HEAD~2")}"}""").build(),
                ToolExecutionRequest.builder().id("2").name("read_code").arguments("""{"path": "src/A.kt"}""").build(),
            ) else AiMessage.from(Fixture.summary(sha("HEAD~2"))).also { live = manager.live.value.single().reads }
        }
        manager = Fixture.manager(dir, model, told)
        val summary = manager.use { it.summary("2024-03-10")!!.also { written -> assertEquals(written, it.summary("2024-03-10", false)) } }

        // live describes each read: a commit by the first 8 characters of its sha, a file by its
        // path.
        assertEquals(listOf("Reading commit ${sha("HEAD~2").take(8)}", "Reading src/A.kt"), live)
        // Once the summary is written, its live entry is removed.
        assertEquals(emptyList<Any>(), manager.live.value)
        assertEquals(listOf("begin timeline-history", "done 5 commits", "begin timeline-week", "done B gets a name"), told.heard)
        // The user message at index 1 of the first request is the week's input text.
        val input = (model.requests[0].messages()[1] as UserMessage).singleText()
        // B.kt gained 1 line in one commit, and A.kt and BTest.kt refer to B, so it has 2
        // dependents. Old.kt lost its 1 line and is no longer in the folder.
        assertTrue("src/B.kt: 1 lines in 1 commit; 2 files depend on it now" in input, input)
        assertTrue("src/Old.kt: 1 lines in 1 commit; not in the folder now" in input, input)
        // The second request carries both tool results, in the order they were asked for.
        val results = model.requests[1].messages().filterIsInstance<ToolExecutionResultMessage>().map { it.text() }
        assertTrue("Give B a name" in results[0] && "val b = B()" in results[1], results.toString())
        // The summary cites two shas, and only HEAD~2 belongs to the week.
        assertEquals(listOf(sha("HEAD~2")), summary.engineering.single().shas)
        // The two notes match the two things the week lacks: the sha 0123456789 and Zed.
        assertEquals(2, summary.correctionNotes.size, summary.correctionNotes.toString())
    }

    @Test
    fun `prose is asked for again, and prose twice is a 502 that live and the notifier hear`() = runBlocking {
        // The first reply is prose. The second, sent after the repair request, is the fixture
        // summary.
        val repaired = ScriptedModel { n, _ -> AiMessage.from(if (n == 0) "It was a good week." else Fixture.summary(sha("HEAD"))) }
        Fixture.manager(dir, repaired).use { assertEquals("B gets a name", it.summary("2024-03-10")!!.headline) }
        // The repair message starts with the REPAIR text and quotes the rejected prose.
        val repair = (repaired.requests[1].messages()[1] as UserMessage).singleText()
        assertTrue(repair.startsWith(ChroniclePrompt.REPAIR) && "It was a good week." in repair)

        val told = RecordingNotifier()
        // A model that writes only prose fails both the first try and the repair, and the manager
        // reports this as 502.
        Fixture.manager(dir, ScriptedModel { _, _ -> AiMessage.from("Still prose.") }, told).use { manager ->
            assertEquals(502, status { manager.summary("2024-03-10") })
            // The failed entry stays in live with its reason, and the notifier's last line carries
            // the same reason.
            val reason = manager.live.value.single().error!!
            assertTrue(reason.startsWith("The model did not write a usable summary"), reason)
            assertEquals("failed $reason", told.heard.last())
        }
    }

    @Test
    fun `no folder, no Git and no model are refused, and a repository one level down is read`() = runBlocking {
        // A manager with no folder reports not found.
        assertEquals(404, status { Fixture.manager(null).timeline() })
        val outer = Files.createTempDirectory("outer")
        // An empty folder with no repository is not found either.
        assertEquals(404, status { Fixture.manager(outer).timeline() })
        // The repository sits one level below the folder given to the manager.
        Fixture.repo(outer.resolve("proj").also(Files::createDirectories))
        // Paths are given relative to that folder, so they start with proj/. With no model, a
        // summary is refused with 503.
        Fixture.manager(outer).use { manager ->
            assertEquals("proj", manager.timeline().dir)
            assertEquals("proj/README.txt", manager.week("2024-03-10").commits[1].files.single().path)
            assertEquals(503, status { manager.summary("2024-03-10") })
        }
    }
}
