package com.altatix.codereview.github.week

import com.altatix.client.response.github.GitHubWeekAttention
import com.altatix.client.response.github.GitHubWeekFeature
import com.altatix.client.response.github.GitHubWeekPerson

internal object GitHubWeek {
    class ByLines : Comparator<PullRecord> {
        /**
         * Arguments are swapped so the most lines come first; compareValues ranks null lowest, so
         * null lines go last.
         */
        override fun compare(a: PullRecord, b: PullRecord): Int = compareValues(b.lines, a.lines)
    }

    /**
     * Newest first; a pull with no mergedAt is placed by its createdAt instead.
     */
    class PullByMergedOrCreated : Comparator<PullRecord> {
        override fun compare(a: PullRecord, b: PullRecord): Int =
            compareValues(b.mergedAt ?: b.createdAt, a.mergedAt ?: a.createdAt)
    }

    class ThenByRepository(private val first: Comparator<PullRecord>) : Comparator<PullRecord> {
        override fun compare(a: PullRecord, b: PullRecord): Int {
            val result = first.compare(a, b)
            return if (result != 0) result else compareValues(a.repository, b.repository)
        }
    }

    class ThenByNumber(private val first: Comparator<PullRecord>) : Comparator<PullRecord> {
        override fun compare(a: PullRecord, b: PullRecord): Int {
            val result = first.compare(a, b)
            // Swapped so the higher number comes first on a tie.
            return if (result != 0) result else compareValues(b.number, a.number)
        }
    }

    /**
     * Each string is its own key, so eachCount() gives how often each distinct string occurs.
     */
    class StringGrouping(private val elements: Iterable<String>) : Grouping<String, String> {
        override fun sourceIterator(): Iterator<String> = elements.iterator()

        override fun keyOf(element: String): String = element
    }

    class ByValue<T : Comparable<T>?> : Comparator<Map.Entry<*, T?>> {
        /**
         * Largest value first; null values sort last.
         */
        override fun compare(a: Map.Entry<*, T?>, b: Map.Entry<*, T?>): Int = compareValues(b.value, a.value)
    }

    class ThenByKey<K : Comparable<K>?, V>(private val first: Comparator<Map.Entry<K?, V>>) : Comparator<Map.Entry<K?, V>> {
        override fun compare(a: Map.Entry<K?, V>, b: Map.Entry<K?, V>): Int {
            val result = first.compare(a, b)
            return if (result != 0) result else compareValues(a.key, b.key)
        }
    }

    /**
     * Ordered by position in labels; a status absent from labels gets -1 and sorts ahead of every
     * listed one.
     */
    class ByStatus : Comparator<GitHubWeekFeature> {
        override fun compare(a: GitHubWeekFeature, b: GitHubWeekFeature): Int =
            compareValues(labels.indexOf(a.status), labels.indexOf(b.status))
    }

    class ThenByName(private val first: Comparator<GitHubWeekFeature>) : Comparator<GitHubWeekFeature> {
        override fun compare(a: GitHubWeekFeature, b: GitHubWeekFeature): Int {
            val result = first.compare(a, b)
            // Lowercased so names differing only in case tie here rather than uppercase sorting
            // first.
            return if (result != 0) result else compareValues(a.name.lowercase(), b.name.lowercase())
        }
    }

    class ThenByMerged(private val first: Comparator<GitHubWeekFeature>) : Comparator<GitHubWeekFeature> {
        override fun compare(a: GitHubWeekFeature, b: GitHubWeekFeature): Int {
            val result = first.compare(a, b)
            // Swapped so the most merged come first on a tie.
            return if (result != 0) result else compareValues(b.merged, a.merged)
        }
    }

    class ThenByOpen(private val first: Comparator<GitHubWeekFeature>) : Comparator<GitHubWeekFeature> {
        override fun compare(a: GitHubWeekFeature, b: GitHubWeekFeature): Int {
            val result = first.compare(a, b)
            return if (result != 0) result else compareValues(b.open, a.open)
        }
    }

    class PersonByMerged : Comparator<GitHubWeekPerson> {
        /**
         * Most merged first; null merged goes last.
         */
        override fun compare(a: GitHubWeekPerson, b: GitHubWeekPerson): Int = compareValues(b.merged, a.merged)
    }

    class ByHours<T : Comparable<T>?> : Comparator<GitHubWeekAttention> {
        /**
         * Most hours first; null hours go last.
         */
        override fun compare(a: GitHubWeekAttention, b: GitHubWeekAttention): Int = compareValues(b.hours, a.hours)
    }

    class ThenByLogin(private val first: Comparator<GitHubWeekPerson>) : Comparator<GitHubWeekPerson> {
        override fun compare(a: GitHubWeekPerson, b: GitHubWeekPerson): Int {
            val result = first.compare(a, b)
            return if (result != 0) result else compareValues(a.login, b.login)
        }
    }

    class PersonByMergedCopy : Comparator<GitHubWeekPerson> {
        override fun compare(a: GitHubWeekPerson, b: GitHubWeekPerson): Int = compareValues(b.merged, a.merged)
    }

    class ThenByLoginCopy(private val first: Comparator<GitHubWeekPerson>) : Comparator<GitHubWeekPerson> {
        override fun compare(a: GitHubWeekPerson, b: GitHubWeekPerson): Int {
            val result = first.compare(a, b)
            return if (result != 0) result else compareValues(a.login, b.login)
        }
    }

    class ThenByReviews(private val first: Comparator<GitHubWeekPerson>) : Comparator<GitHubWeekPerson> {
        override fun compare(a: GitHubWeekPerson, b: GitHubWeekPerson): Int {
            val result = first.compare(a, b)
            // A null review count counts as 0; most reviews come first.
            return if (result != 0) result else compareValues(b.reviews ?: 0, a.reviews ?: 0)
        }
    }
}
