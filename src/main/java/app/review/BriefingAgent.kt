package app.review

import com.altatix.client.response.BriefingChange
import com.altatix.client.response.SneakArea
import com.altatix.client.response.SneakCase

/**
 * Remembers the briefings already asked for, keyed by a string, and puts the
 * parts of a briefing in order.
 */
class BriefingAgent {

    /** Answers each key once through [payload]'s responder; later calls for it read [briefings]. */
    fun cachedLookup(
        briefings: HashMap<String, BriefingReply>,
        payload: BriefingPayload,
    ): suspend (String) -> BriefingReply = { key ->
        briefings.getOrPut(key) { payload.responder(key) }
    }

    /** Highest rank first. */
    fun byRank(changes: List<BriefingChange>): List<BriefingChange> =
        changes.sortedByDescending { it.rank }

    /** Cases in the order their kinds take in [kindOrder]. */
    fun byKind(cases: List<SneakCase>, kindOrder: List<String>): List<SneakCase> =
        cases.sortedBy { kindOrder.indexOf(it.kind) }

    /** Most changed first. */
    fun byChangeSize(areas: List<SneakArea>): List<SneakArea> =
        areas.sortedByDescending { it.added + it.removed }
}
