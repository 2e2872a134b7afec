/*
 * Builds the weekly code-review report for one repository from a PullHistory. It covers the
 * selected range, the earlier ranges leading up to it, and summaries per pull request, per person,
 * for attention and per feature. buildResponse is the entry point: it takes the selected
 * TimeWindow from weekStart and the full list of windows from windowsOf, then passes them to
 * weeklyTiles, weeklyTrends, weeklyPeople, weeklyAttention and weeklyFeatures. Each window is
 * judged by two flags. It is known when merge data reaches back to its start, and searched when
 * the GitHub history does. Values a window cannot support come out as null, false or empty lists.
 * The nested comparator classes and StringGrouping give reusable orderings and groupings over the
 * same report types.
 */
package com.altatix.codereview.github.week

import com.altatix.client.response.github.GitHubWeekAttention
import com.altatix.client.response.github.GitHubWeekDay
import com.altatix.client.response.github.GitHubWeekFeature
import com.altatix.client.response.github.GitHubWeekPerson
import com.altatix.client.response.github.GitHubWeekPull
import com.altatix.client.response.github.GitHubWeekResponse
import com.altatix.client.response.github.GitHubWeekTile
import com.altatix.client.response.github.GitHubWeekTrends
import com.altatix.client.response.github.GitHubWeekWindow
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.ceil
import kotlin.math.roundToInt

object GitHubWeek {

    @JvmStatic
    val STATUS_ORDER = listOf("done", "progress", "started", "other")

    /**
     * Only these review states shape a stage in stageOf; any other state is ignored. DISMISSED is
     * kept so it can override that reviewer's earlier verdict before being dropped.
     */
    private val REVIEW_STATES = setOf("APPROVED", "CHANGES_REQUESTED", "DISMISSED")
    /**
     * In weeklyAttention, a waiting or changes-requested pull request becomes an attention item
     * once its stage has lasted at least 48 hours at the window's cutoff.
     */
    private val STALE_AFTER = Duration.ofHours(48)

    /**
     * A half-open span [start, end) plus the instant at which state inside it is judged.
     */
    private class TimeWindow(val start: Instant, val end: Instant, now: Instant) {
        // State is read at the window's end, or now if that comes first.
        val cutoff: Instant = minOf(end, now)

        // Half-open, so an event exactly at end belongs to the next window and touching windows
        // never count it twice; a null instant is never contained, so missing timestamps are not
        // counted.
        fun contains(at: Instant?): Boolean = at != null && at >= start && at < end
    }

    /**
     * A stage id and the instant that stage began, as returned by stageOf.
     */
    data class Stage(val id: String, val since: Instant)

    /**
     * Number of windows shown, aiming at about 120 days and clamped to 2..8. For example, 7 days
     * gives 17, clamped to 8; 30 gives 4; 90 gives 1, raised to 2. days must be positive, because
     * 0 throws ArithmeticException.
     */
    fun stepFor(days: Int): Int = (120 / days).coerceIn(2, 8)

    /**
     * Converts the instant to the calendar date in the given zone. The report uses this to decide
     * which local day an instant falls on.
     */
    fun localDateIn(instant: Instant, zone: ZoneId): LocalDate = instant.atZone(zone).toLocalDate()

    /** Start of the range that ends on `date`. `index 0` is the latest range; larger indices step back. */
    fun weekStart(date: LocalDate, days: Int, zone: ZoneId, index: Int = 0): ZonedDateTime {
        /**
         * The range spans [days] days and ends on `date`, counting both ends. With 7, index
         * 0 starts 6 days back and index 1 starts 13 days back, so the ranges touch without
         * overlapping.
         */
        val backwards = days.toLong() * (index + 1) - 1
        /**
         * Starting at the zone's start of day rather than stepping fixed hours keeps every window
         * on local midnights across daylight-saving changes, so a day may last 23 or 25 hours.
         */
        return date.minusDays(backwards).atStartOfDay(zone)
    }

    /** Start of the earliest range. */
    fun weekStartInstant(date: LocalDate, days: Int, zone: ZoneId): Instant =
        weekStart(date, days, zone, stepFor(days) - 1).toInstant()

    /**
     * Assembles the whole response. The selected range is always the one ending on endDate (index
     * 0), and `now` caps every judgement of state through TimeWindow.cutoff.
     */
    fun buildResponse(
        repository: String,
        history: PullHistory,
        endDate: LocalDate,
        days: Int,
        now: Instant,
        zone: ZoneId,
        isLocal: (PullRecord) -> Boolean,
    ): GitHubWeekResponse {
        // Latest range: with 7 days it starts at midnight six days before endDate.
        val start = weekStart(endDate, days, zone)
        // end is start plus days calendar days, so it falls on the midnight after endDate; with 7
        // days the window covers endDate-6 through endDate.
        val win = TimeWindow(
            start = start.toInstant(),
            end = start.plusDays(days.toLong()).toInstant(),
            now = now,
        )
        // A range is current while it has not ended yet; a range ending today has end at
        // tomorrow's midnight, so it counts as current.
        val current = win.end > now
        // A window is searched when the GitHub history reaches back to its start, known when the merges do.
        val isSearched: (TimeWindow) -> Boolean = { w -> history.from?.let { it <= w.start } == true }
        // A null merges instant means no window is ever known, and the whole report falls back to
        // empty lists and false flags.
        val merges = history.merges
        val isKnown: (TimeWindow) -> Boolean = { w -> merges != null && merges <= w.start }
        // Both flags are computed once for the selected window and reused for notes, people,
        // attention and features.
        val known = isKnown(win)
        val searched = isSearched(win)

        // Three cases. When not known, there are no pulls. When searched, a pull counts if it was
        // opened, merged or closed in the window, or was still open at the cutoff. Otherwise only
        // merges count, since merge data is all that reaches back this far.
        val windowPulls = when {
            !known -> emptyList()
            searched -> history.pulls.filter {
                win.contains(it.openedAt) || win.contains(it.mergedAt) || win.contains(it.closedAt) || it.openAt(win.cutoff)
            }
            else -> history.pulls.filter { win.contains(it.mergedAt) }
        }.sortedWith(compareByDescending<PullRecord> { it.mergedAt ?: it.createdAt }.thenBy { it.repository }.thenBy { it.number })

        // Maps each pull request key to its feature group; every pull request in windowPulls has
        // its key here, so the getValue calls below always find one.
        val group = windowPulls.associate { it.key to FeatureGroup.fromPullRecord(it) }

        // Each pull request's stage is judged at the cutoff, so a past range shows the stage as it
        // stood when that range ended.
        val prList = windowPulls.map { p ->
            val stage = stageOf(p, win.cutoff)
            GitHubWeekPull(
                reference = p.repository,
                number = p.number,
                title = p.title,
                url = p.url,
                author = p.author,
                stage = stage.id,
                stageSince = stage.since.toString(),
                createdAt = p.openedAt?.toString(),
                mergedAt = p.mergedAt?.toString(),
                additions = p.additions,
                deletions = p.deletions,
                feature = group.getValue(p.key).key,
                // The merge commit is offered only for merged pull requests that are local or pass `isLocal`.
                mergeSha = p.mergeCommit?.takeIf { p.mergedAt != null && (p.local || isLocal(p)) },
                requested = p.requested,
                firstReviewHours = p.firstReview?.let { hoursBetween(p.createdAt, it.at) },
                local = p.local,
            )
        }

        // Oldest window first; the last element covers the same span as win, because both come
        // from weekStart with index 0.
        val windows = windowsOf(endDate, days, zone, now)

        // Notes are returned only when the range is known; see the notes argument below.
        val notes = buildList {
            // Shown when the range's merges come from local Git but GitHub search does not reach
            // its start.
            if (known && !searched) add(
                "What merged is read from this machine's Git, as of its last fetch. What was opened, reviewed and is waiting comes from GitHub: Refresh reads it.",
            )
            // complete is false when the search hit its cap, so the counts may be short.
            if (!history.complete) add(
                "GitHub's search reads at most 1000 pull requests, and more changed in these weeks: the numbers are of the ones read.",
            )
            // Both notes explain why a past range shows present-day draft flags and requests.
            if (!current) {
                add("Drafts in a past range are as they are now: GitHub keeps no record of when a pull request left draft.")
                add("Reviews queued are known up to today only: GitHub keeps no record of past review requests.")
            }
        }

        // mergeWindows counts the windows with merge data. people needs known; attention and
        // features need searched, and fall back to empty lists otherwise.
        return GitHubWeekResponse(
            repository = repository,
            days = days,
            weeks = windows.size,
            start = start.toLocalDate().toString(),
            end = endDate.toString(),
            startAt = win.start.toEpochMilli(),
            endAt = win.end.toEpochMilli(),
            current = current,
            fetchedAt = history.fetchedAt,
            known = known,
            searched = searched,
            mergeWindows = windows.count(isKnown),
            loading = history.loading,
            failed = history.failed,
            pulls = prList,
            flow = weeklyTiles(history.pulls, windows, isKnown, isSearched),
            trends = weeklyTrends(history.pulls, windows, zone, now, isKnown, isSearched),
            people = if (known) weeklyPeople(history.pulls, windowPulls, win, current, searched) else emptyList(),
            attention = if (searched) weeklyAttention(history.pulls, win, current) else emptyList(),
            features = if (searched) weeklyFeatures(windowPulls, group, win) else emptyList(),
            notes = if (known) notes else emptyList(),
        )
    }

    /** What stage a pull request is at, judged against `asOf`. */
    fun stageOf(pr: PullRecord, asOf: Instant): Stage {
        // Order matters: merged is checked before closed, and only events strictly before asOf
        // count. A pull request merged after the cutoff is therefore judged on its earlier state.
        pr.mergedAt?.let { if (it < asOf) return Stage("merged", it) }
        pr.closedAt?.let { if (it < asOf) return Stage("closed", it) }
        // A draft flag is read as it is now and counts only while state is "open". A draft that
        // was closed after asOf falls through to the review checks.
        if (pr.draft && pr.state == "open") return Stage("draft", pr.createdAt)

        // Keeps, for each reviewer other than the author, their latest counted review before asOf,
        // then drops those that are dismissals. If A approves and is later dismissed, A holds no
        // verdict.
        val standing = pr.reviews
            .filter { it.at < asOf && it.author != null && it.author != pr.author && it.state in REVIEW_STATES }
            .groupBy { it.author!! }
            .map { (_, reviews) -> reviews.maxBy { it.at } }
            .filter { it.state != "DISMISSED" }

        // Any standing changes request outranks approvals, dated from the latest one. If B
        // requests changes at t2 and A approves at t3, the stage is "changes" since t2.
        standing.filter { it.state == "CHANGES_REQUESTED" }.maxOfOrNull { it.at }
            ?.let { return Stage("changes", it) }
        standing.filter { it.state == "APPROVED" }.maxOfOrNull { it.at }
            ?.let { return Stage("approved", it) }
        // With no standing verdict, a pull request waits from its creation.
        return Stage("waiting", pr.createdAt)
    }

    /**
     * Indices run from stepFor-1 down to 0, so the list is ordered oldest to newest and the
     * windows touch end to start. With 7 days this gives eight windows, 56 days ending on endDate.
     */
    private fun windowsOf(endDate: LocalDate, days: Int, zone: ZoneId, now: Instant): List<TimeWindow> =
        ((stepFor(days) - 1) downTo 0).map { back ->
            val s = weekStart(endDate, days, zone, back)
            TimeWindow(
                start = s.toInstant(),
                end = s.plusDays(days.toLong()).toInstant(),
                now = now,
            )
        }

    // Values for the windows whose flag holds, null for the others.
    private fun <T> flags(windows: List<TimeWindow>, flag: (TimeWindow) -> Boolean, value: (TimeWindow) -> T?): List<T?> =
        windows.map { if (flag(it)) value(it) else null }

    /**
     * Five tiles, each with one value per window. merged is gated by known; the rest need GitHub
     * data, so they are gated by searched. Counts are converted to Double so every tile carries a
     * List<Double?>.
     */
    private fun weeklyTiles(
        all: List<PullRecord>,
        windows: List<TimeWindow>,
        known: (TimeWindow) -> Boolean,
        searched: (TimeWindow) -> Boolean,
    ): List<GitHubWeekTile> {
        // timeToMerge is measured from createdAt to mergedAt for merges in the window. firstReview
        // takes each pull request's first review that falls in the window. open counts pull
        // requests still open at each window's cutoff.
        return listOf(
            GitHubWeekTile("merged", "count", flags(windows, known) { w -> all.count { w.contains(it.mergedAt) }.toDouble() }, "up"),
            GitHubWeekTile("opened", "count", flags(windows, searched) { w -> all.count { w.contains(it.openedAt) }.toDouble() }),
            GitHubWeekTile("timeToMerge", "hours", flags(windows, searched) { w -> median(all.filter { w.contains(it.mergedAt) }.map { hoursBetween(it.createdAt, it.mergedAt!!) }) }, "down"),
            GitHubWeekTile("firstReview", "hours", flags(windows, searched) { w -> median(all.mapNotNull { p -> p.firstReview?.at?.takeIf { w.contains(it) }?.let { hoursBetween(p.createdAt, it) } }) }, "down"),
            GitHubWeekTile("open", "count", flags(windows, searched) { w -> all.count { it.openAt(w.cutoff) }.toDouble() }),
        )
    }

    /**
     * Builds a per-day series and a per-window summary across all windows.
     */
    private fun weeklyTrends(
        all: List<PullRecord>,
        windows: List<TimeWindow>,
        zone: ZoneId,
        now: Instant,
        known: (TimeWindow) -> Boolean,
        searched: (TimeWindow) -> Boolean,
    ): GitHubWeekTrends {
        // Day of the oldest window's start; the daily series begins here.
        val first = windows.first().start.atZone(zone).toLocalDate()
        // end is exclusive: step back a nanosecond to find the last window's final day.
        val last = minOf(windows.last().end.minusNanos(1).atZone(zone).toLocalDate(), localDateIn(now, zone))

        // One entry per local day from first through last inclusive, never past today. Each day is
        // a one-day TimeWindow checked by the same flags, so days before merge data begins come
        // out as false with no counts.
        val dailyMerges = generateSequence(first) { it.plusDays(1) }
            .takeWhile { !last.isBefore(it) }
            .map { day ->
                val w = TimeWindow(
                    start = day.atStartOfDay(zone).toInstant(),
                    end = day.plusDays(1).atStartOfDay(zone).toInstant(),
                    now = now,
                )
                // An unknown day carries only its date and false.
                if (!known(w)) {
                    GitHubWeekDay(day.toString(), false)
                } else {
                    // merged needs known; opened and open also need searched, and are null
                    // otherwise.
                    GitHubWeekDay(
                        day.toString(),
                        true,
                        merged = all.count { w.contains(it.mergedAt) },
                        opened = if (searched(w)) all.count { w.contains(it.openedAt) } else null,
                        open = if (searched(w)) all.count { it.openAt(w.cutoff) } else null,
                    )
                }
            }
            .toList()

        // One row per window, labelled with its first and last local day.
        val perWeek = windows.map { w ->
            val firstDay = w.start.atZone(zone).toLocalDate()
            // end is exclusive, so stepping back one nanosecond lands on the window's last day.
            val lastDay = w.end.minusNanos(1).atZone(zone).toLocalDate()
            if (!known(w)) {
                GitHubWeekWindow(firstDay.toString(), lastDay.toString(), false)
            } else {
                // Pull requests merged in this window, whatever their creation date.
                val merged = all.filter { w.contains(it.mergedAt) }
                val searchedHere = searched(w)
                // Hours from creation to merge for each merge.
                val times = merged.map { hoursBetween(it.createdAt, it.mergedAt!!) }
                // reviewed counts merges whose first review came at or before the merge. p90 uses
                // nearest rank. Size figures need only known, because they come from the merged
                // records themselves; large counts merges of 1000 lines or more.
                GitHubWeekWindow(
                    firstDay.toString(),
                    lastDay.toString(),
                    true,
                    merged = merged.size,
                    reviewed = if (searchedHere) merged.count { pr -> pr.firstReview?.let { it.at <= pr.mergedAt!! } == true } else null,
                    medianTimeToMergeHours = if (searchedHere) median(times) else null,
                    p90TimeToMergeHours = if (searchedHere) percentile(times, 0.9) else null,
                    sizeMedian = median(merged.map { it.lines.toDouble() })?.roundToInt(),
                    large = merged.count { it.lines >= 1000 },
                )
            }
        }
        // dailyMerges ends at today, while perWeek covers every window.
        return GitHubWeekTrends(dailyMerges, perWeek)
    }

    /**
     * One row per author of the range's pull requests and, once the history is searched,
     * per reviewer in the range.
     */
    private fun weeklyPeople(
        all: List<PullRecord>,
        windowPulls: List<PullRecord>,
        win: TimeWindow,
        current: Boolean,
        searched: Boolean,
    ): List<GitHubWeekPerson> {
        // Without search, windowPulls holds only merges, so merged and pulls are the same count
        // and reviews are unknown. Bots and pull requests without an author are left out.
        if (!searched) {
            return windowPulls
                .filter { !it.bot && it.author != null }
                .groupBy { it.author!! }
                .map { (author, prs) ->
                    GitHubWeekPerson(
                        login = author,
                        merged = prs.size,
                        pulls = prs.size,
                        reviews = null,
                        medianLines = median(prs.map { it.lines.toDouble() })?.roundToInt(),
                    )
                }
                .sortedWith(compareByDescending<GitHubWeekPerson> { it.merged }.thenBy { it.login })
        }

        // Each reviewer's first review of a pull request, when it falls in the range: (reviewer, number, hours).
        val reviewTimes = all.flatMap { pr ->
            pr.reviews.filter { it.author != null && it.author != pr.author }
                .groupBy { it.author!! }
                .mapNotNull { (reviewer, theirs) ->
                    val first = theirs.minBy { it.at }
                    // Only a reviewer's first review of a pull request counts, and only when it
                    // falls in the range. Someone who first reviewed in an earlier range gets no
                    // time here.
                    if (win.contains(first.at)) Triple(reviewer, pr.number, hoursBetween(pr.createdAt, first.at)) else null
                }
        }
        // Distinct pull request numbers each reviewer reviewed in the range; several reviews on
        // one pull request count once.
        val reviewedBy = all.flatMap { pr ->
            pr.reviews
                .filter { win.contains(it.at) && it.author != null && it.author != pr.author }
                .map { it.author!! to pr.number }
        }.groupBy({ it.first }, { it.second }).mapValues { it.value.toSet().size }

        // Authors of the range's pull requests, without bots or missing authors. When searched,
        // these include pull requests that were opened or left open, so each row recounts merged
        // from mergedAt.
        val merged = windowPulls.filter { !it.bot && it.author != null }.groupBy { it.author!! }
        // Rows for authors and reviewers alike; a reviewer with no authored pull requests gets
        // merged 0 and pulls 0.
        return (merged.keys + reviewedBy.keys).toSortedSet().map { login ->
            val authored = merged[login].orEmpty()
            // The author's pull requests merged inside the range; time to merge is taken from
            // these alone.
            val onTheirs = authored.filter { win.contains(it.mergedAt) }
            // queued counts open, non-draft pull requests at the cutoff that request this login,
            // and is null for past ranges.
            GitHubWeekPerson(
                login = login,
                merged = onTheirs.size,
                pulls = authored.size,
                reviews = reviewedBy[login] ?: 0,
                timeToMergeHours = median(onTheirs.map { hoursBetween(it.createdAt, it.mergedAt!!) }),
                firstReviewHours = median(reviewTimes.filter { it.first == login }.map { it.third }),
                medianLines = median(authored.map { it.lines.toDouble() })?.roundToInt(),
                // Review requests are known only as they are now.
                queued = if (!current) null else all.count { it.openAt(win.cutoff) && !it.draft && login in it.requested },
            )
        }.sortedWith(compareByDescending<GitHubWeekPerson> { it.merged }.thenByDescending { it.reviews }.thenBy { it.login })
    }

    /**
     * Returns stalled items first (longest first), then large ones (biggest first), then reviewer
     * queues.
     */
    private fun weeklyAttention(all: List<PullRecord>, win: TimeWindow, current: Boolean): List<GitHubWeekAttention> {
        // Pull requests open at the cutoff; all three lists draw from these.
        val open = all.filter { it.openAt(win.cutoff) }

        // Hours from an instant up to the cutoff, as measured by hoursBetween.
        fun hoursSince(at: Instant): Double = hoursBetween(at, win.cutoff)

        // Judges each open pull request's stage at the cutoff and keeps the ones that have stood
        // too long.
        val stalled = open.mapNotNull { pr ->
            val stage = stageOf(pr, win.cutoff)
            // How long the current stage has lasted at the cutoff.
            val since = Duration.between(stage.since, win.cutoff)
            // Approved and draft stages are never flagged. For example, if changes were requested
            // 50 hours before the cutoff and a commit landed 10 hours before it, the pull request
            // is not flagged.
            when {
                stage.id == "waiting" && since >= STALE_AFTER ->
                    GitHubWeekAttention("waiting", pr.repository, pr.number, hours = hoursSince(stage.since))
                stage.id == "changes" && since >= STALE_AFTER
                    // A commit after the changes were requested and before the cutoff means it is not stalled.
                    && (pr.lastCommitAt == null || pr.lastCommitAt <= stage.since || pr.lastCommitAt >= win.cutoff) ->
                    GitHubWeekAttention("stalled", pr.repository, pr.number, hours = hoursSince(stage.since))
                else -> null
            }
        }.sortedByDescending { it.hours }

        // Open, non-draft pull requests of 1000 lines or more, largest first.
        val large = open.filter { !it.draft && it.lines >= 1000 }
            .sortedByDescending { it.lines }
            .map { GitHubWeekAttention("large", it.repository, it.number, count = it.lines) }

        // Review requests are known only as they are now, so the queue is shown for the current range only.
        val queue = if (!current) {
            // Past ranges get no queue items.
            emptyList()
        } else {
            // Counts pending requests per login across open, non-draft pull requests. A login with
            // 4 or more appears, highest count first and then by login.
            open.filter { !it.draft }
                .flatMap { it.requested }
                .groupingBy { it }.eachCount()
                .filter { it.value >= 4 }
                .entries.sortedWith(compareBy<Map.Entry<String, Int>> { -it.value }.thenBy { it.key })
                .map { GitHubWeekAttention("queue", login = it.key, count = it.value) }
        }

        // Kind order is fixed here; sorting happens only within each kind.
        return stalled + large + queue
    }

    /**
     * Groups the range's pull requests by feature and keeps groups with at least one pull request
     * merged or created in the range. A group whose members were only closed or left open in it is
     * dropped.
     */
    private fun weeklyFeatures(windowPulls: List<PullRecord>, group: Map<String, FeatureGroup>, win: TimeWindow): List<GitHubWeekFeature> {
        return windowPulls.groupBy { group.getValue(it.key) }
            .filter { (_, prs) -> prs.any { win.contains(it.mergedAt) || win.contains(it.createdAt) } }
            .map { (g, prs) ->
                val merged = prs.count { win.contains(it.mergedAt) }
                // Members still open at the cutoff.
                val open = prs.count { it.openAt(win.cutoff) }
                // The OTHER group is always "other". For the rest: merged with nothing open is
                // "done"; merged with some still open is "progress", so 2 merged and 1 open gives
                // "progress"; nothing merged is "started".
                val status = when {
                    g == FeatureGroup.OTHER -> "other"
                    open == 0 && merged > 0 -> "done"
                    merged > 0 -> "progress"
                    else -> "started"
                }
                // numbers keep windowPulls order, newest first. authors are distinct and exclude
                // bots.
                GitHubWeekFeature(
                    feature = g.key,
                    name = g.name,
                    source = g.source,
                    status = status,
                    merged = merged,
                    open = open,
                    numbers = prs.map { it.number },
                    authors = prs.filter { !it.bot }.mapNotNull { it.author }.distinct(),
                )
            }
            .sortedWith(
                compareBy<GitHubWeekFeature> { STATUS_ORDER.indexOf(it.status) }
                    .thenBy { -it.merged }
                    .thenBy { -it.open }
                    .thenBy { it.name },
            )
    }

    /** Hours between two instants, one decimal place. */
    fun hoursBetween(start: Instant, end: Instant): Double =
        (Duration.between(start, end).toMinutes() / 6.0).roundToInt() / 10.0

    /**
     * Nearest-rank percentile over a sorted copy: index ceil(p·n)−1. With n=5 and p=0.9 that is
     * ceil(4.5)−1=4, the largest value; empty input gives null.
     */
    fun percentile(values: List<Double>, p: Double): Double? {
        if (values.isEmpty()) return null
        val sorted = values.sorted()
        // The clamp keeps p=0 from giving index −1.
        val idx = (ceil(p * sorted.size).toInt() - 1).coerceIn(0, sorted.lastIndex)
        return sorted[idx]
    }

    /**
     * Middle value for odd sizes and the mean of the two middle values for even sizes, rounded to
     * one decimal; empty input gives null.
     */
    fun median(values: List<Double>): Double? {
        if (values.isEmpty()) return null
        val sorted = values.sorted()
        val mid = sorted.size / 2
        val value = if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2
        // Rounds to one decimal: [1.0, 1.25] has mean 1.125, ×10 = 11.25, rounds to 11, giving
        // 1.1.
        return (value * 10).roundToInt() / 10.0
    }

    /**
     * Largest pull request first.
     */
    class ByLines : Comparator<PullRecord> {
        override fun compare(a: PullRecord, b: PullRecord): Int = compareValues(b.lines, a.lines)
    }

    /**
     * Newest first by merge time, falling back to creation time for unmerged pull requests.
     */
    class PullByMergedOrCreated : Comparator<PullRecord> {
        override fun compare(a: PullRecord, b: PullRecord): Int =
            compareValues(b.mergedAt ?: b.createdAt, a.mergedAt ?: a.createdAt)
    }

    /**
     * Breaks ties by repository name, ascending.
     */
    class ThenByRepository(private val first: Comparator<PullRecord>) : Comparator<PullRecord> {
        override fun compare(a: PullRecord, b: PullRecord): Int {
            val result = first.compare(a, b)
            return if (result != 0) result else compareValues(a.repository, b.repository)
        }
    }

    /**
     * Breaks ties by number, highest first.
     */
    class ThenByNumber(private val first: Comparator<PullRecord>) : Comparator<PullRecord> {
        override fun compare(a: PullRecord, b: PullRecord): Int {
            val result = first.compare(a, b)
            return if (result != 0) result else compareValues(b.number, a.number)
        }
    }

    /**
     * Groups each string under itself, so eachCount on it gives how many times each string occurs.
     */
    class StringGrouping(private val elements: Iterable<String>) : Grouping<String, String> {
        override fun sourceIterator(): Iterator<String> = elements.iterator()

        override fun keyOf(element: String): String = element
    }

    /**
     * Orders entries by value, largest first; because compareValues puts null lowest, entries with
     * null values come last.
     */
    class ByValue<T : Comparable<T>?> : Comparator<Map.Entry<*, T?>> {
        override fun compare(a: Map.Entry<*, T?>, b: Map.Entry<*, T?>): Int = compareValues(b.value, a.value)
    }

    /**
     * Breaks ties by key, ascending, with a null key first.
     */
    class ThenByKey<K : Comparable<K>?, V>(private val first: Comparator<Map.Entry<K?, V>>) : Comparator<Map.Entry<K?, V>> {
        override fun compare(a: Map.Entry<K?, V>, b: Map.Entry<K?, V>): Int {
            val result = first.compare(a, b)
            return if (result != 0) result else compareValues(a.key, b.key)
        }
    }

    /**
     * Ordered by position in STATUS_ORDER; a status absent from it gets -1 and sorts ahead of every
     * listed one.
     */
    class ByStatus : Comparator<GitHubWeekFeature> {
        override fun compare(a: GitHubWeekFeature, b: GitHubWeekFeature): Int =
            compareValues(STATUS_ORDER.indexOf(a.status), STATUS_ORDER.indexOf(b.status))
    }

    /**
     * Breaks ties by name without regard to case.
     */
    class ThenByName(private val first: Comparator<GitHubWeekFeature>) : Comparator<GitHubWeekFeature> {
        override fun compare(a: GitHubWeekFeature, b: GitHubWeekFeature): Int {
            val result = first.compare(a, b)
            return if (result != 0) result else compareValues(a.name.lowercase(), b.name.lowercase())
        }
    }

    /**
     * More merged pull requests first.
     */
    class ThenByMerged(private val first: Comparator<GitHubWeekFeature>) : Comparator<GitHubWeekFeature> {
        override fun compare(a: GitHubWeekFeature, b: GitHubWeekFeature): Int {
            val result = first.compare(a, b)
            return if (result != 0) result else compareValues(b.merged, a.merged)
        }
    }

    /**
     * More open pull requests first.
     */
    class ThenByOpen(private val first: Comparator<GitHubWeekFeature>) : Comparator<GitHubWeekFeature> {
        override fun compare(a: GitHubWeekFeature, b: GitHubWeekFeature): Int {
            val result = first.compare(a, b)
            return if (result != 0) result else compareValues(b.open, a.open)
        }
    }

    /**
     * More merged pull requests first.
     */
    class PersonByMerged : Comparator<GitHubWeekPerson> {
        override fun compare(a: GitHubWeekPerson, b: GitHubWeekPerson): Int = compareValues(b.merged, a.merged)
    }

    /**
     * Most hours first.
     */
    class ByHours<T : Comparable<T>?> : Comparator<GitHubWeekAttention> {
        override fun compare(a: GitHubWeekAttention, b: GitHubWeekAttention): Int = compareValues(b.hours, a.hours)
    }

    /**
     * Breaks ties by login, ascending.
     */
    class ThenByLogin(private val first: Comparator<GitHubWeekPerson>) : Comparator<GitHubWeekPerson> {
        override fun compare(a: GitHubWeekPerson, b: GitHubWeekPerson): Int {
            val result = first.compare(a, b)
            return if (result != 0) result else compareValues(a.login, b.login)
        }
    }

    /**
     * More reviews first, with a null count treated as 0.
     */
    class ThenByReviews(private val first: Comparator<GitHubWeekPerson>) : Comparator<GitHubWeekPerson> {
        override fun compare(a: GitHubWeekPerson, b: GitHubWeekPerson): Int {
            val result = first.compare(a, b)
            return if (result != 0) result else compareValues(b.reviews ?: 0, a.reviews ?: 0)
        }
    }
}
