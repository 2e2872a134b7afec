/*
 * Keeps an append-only, capped log of draft review events, each stamped with a rising sequence
 * number, so readers can fetch all events or only those after a sequence they have already seen.
 * Each stored event triggers the onChange callback; an add rejected at the cap does not.
 */
package app.review

import com.altatix.client.response.DraftLiveEvent
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class DraftEventLog(private val onChange: () -> Unit = {}) {
    private val events = CopyOnWriteArrayList<DraftLiveEvent>()
    // Sequence numbers start at 1, because incrementAndGet runs before the first event is stored.
    private val seq = AtomicInteger(0)

    val sortedEvents: List<DraftLiveEvent>
        get() = events.sortedBy { it.seq }

    // Keeps only seq strictly greater than since, so passing the last seen seq 5 returns 6 onward
    // and passing 0 returns everything.
    fun eventsSince(since: Int): List<DraftLiveEvent> = events.filter { it.seq > since }.sortedBy { it.seq }

    fun add(
        kind: String,
        title: String,
        section: String? = null,
        detail: String? = null,
        path: String? = null,
        line: Int? = null,
        endLine: Int? = null,
        side: String? = null,
        verdict: String? = null,
        value: String? = null,
        tool: String? = null,
        chips: List<String> = emptyList(),
    ) {
        // Once 600 events are held, further adds are dropped without notice.
        if (events.size >= 600) return
        events.add(
            DraftLiveEvent(
                seq = seq.incrementAndGet(),
                kind = kind,
                title = title.take(200),
                path = path,
                detail = detail?.take(1_200),
                source = section,
                startLine = line,
                endLine = endLine,
                tool = tool,
                summary = value,
                args = chips.take(12).map { it.take(200) },
                side = side,
                verdict = verdict,
            ),
        )
        onChange()
    }
}
