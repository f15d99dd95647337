package com.altatix.client.timeline

/** Every week of the open folder's branch that has commits, oldest first. */
data class TimelineResponse(
    val branch: String?,
    val head: String?,
    val commits: Int,
    val weeks: List<TimelineWeek>,
    /** The Git folder, relative to the open folder ("" for the folder itself). */
    val dir: String,
)

data class TimelineWeek(
    val weekStart: String,
    val weekEnd: String,
    val days: List<TimelineDay>,
    val commits: Int,
    val added: Int,
    val removed: Int,
    val authors: List<TimelineAuthor>,
    val firstIndex: Int,
    val lastIndex: Int,
    val headline: String?,
    val filesTouched: Int,
)

data class TimelineDay(val date: String, val commits: List<TimelineCommit>)

data class TimelineAuthor(val name: String, val commits: Int, val added: Int, val removed: Int, val areas: List<String>)

data class TimelineCommit(
    val ci: Int,
    val sha: String,
    val time: Long,
    val author: String,
    val subject: String,
    val files: Int,
    val added: Int,
    val removed: Int,
    val merge: Boolean,
)

data class TimelineWeekChanges(val weekStart: String, val commits: List<TimelineCommitChanges>)

data class TimelineCommitChanges(val ci: Int, val sha: String, val files: List<TimelineChange>)

data class TimelineChange(val path: String, val status: String, val added: Int, val removed: Int, val oldPath: String?)

/** The files live after commit [index]. */
data class TimelineTree(val index: Int, val sha: String, val files: List<String>)

/** A week being summarized: what it has read so far, or why it failed. */
data class WeekProgress(
    val root: String,
    val start: String,
    val reads: List<String> = emptyList(),
    val error: String? = null,
)

/** What a week meant, as the Chronicler wrote it and the checker kept it. */
data class WeekSummary(
    val weekStart: String,
    val headline: String,
    val story: String,
    val product: List<SummaryPoint>,
    val engineering: List<SummaryPoint>,
    val decisions: List<SummaryPoint>,
    val concepts: List<SummaryPoint>,
    val impact: List<SummaryPoint>,
    val risks: List<SummaryPoint>,
    val people: List<WeekPerson>,
    val readNext: List<ReadNext>,
    val model: String,
    val generatedAt: Long,
    val correctionNotes: List<String>,
)

data class SummaryPoint(
    val title: String = "",
    val why: String = "",
    val shas: List<String> = emptyList(),
    val files: List<String> = emptyList(),
)

data class WeekPerson(val name: String = "", val about: String = "")

data class ReadNext(val path: String = "", val why: String = "")
