package com.altatix.timeline.agent

import com.altatix.client.timeline.ReadNext
import com.altatix.client.timeline.SummaryPoint
import com.altatix.client.timeline.WeekPerson

/**
 * Structured week narrative with grouped sections (Product / Engineering /
 * Decisions / Concepts / Impact / Risks), the people involved and read-next items.
 */
data class SummaryDraft(
    val headline: String? = null,
    val story: String? = null,
    val product: List<SummaryPoint> = emptyList(),
    val engineering: List<SummaryPoint> = emptyList(),
    val decisions: List<SummaryPoint> = emptyList(),
    val concepts: List<SummaryPoint> = emptyList(),
    val impact: List<SummaryPoint> = emptyList(),
    val risks: List<SummaryPoint> = emptyList(),
    val people: List<WeekPerson> = emptyList(),
    val readNext: List<ReadNext> = emptyList()
)
