package com.altatix.timeline

import com.altatix.client.timeline.TimelineResponse
import com.altatix.client.timeline.TimelineTree
import com.altatix.client.timeline.TimelineWeekChanges
import com.altatix.client.timeline.WeekProgress
import com.altatix.client.timeline.WeekSummary
import kotlinx.coroutines.flow.StateFlow

/** The timeline of the codebase, week by week. */
interface TimelineManager {
    /** Every week that has changed code. */
    suspend fun timeline(): TimelineResponse?

    /** The changes of the week starting at [start]. */
    suspend fun week(start: String): TimelineWeekChanges?

    /** The system as it stood when week [index] ended. */
    suspend fun tree(index: Int): TimelineTree?

    /** What the week meant. [write] = false never writes. */
    suspend fun summary(start: String, write: Boolean = true): WeekSummary?

    /** Progress of the weeks being summarized. */
    val live: StateFlow<List<WeekProgress>>
}
