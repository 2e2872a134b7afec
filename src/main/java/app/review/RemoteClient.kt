/*
 * Keeps a folder's custom regex linter rules in one JSON file and reads file texts through a
 * cache. RemoteClientImpl parses the rules document on every load, sorting its entries into usable
 * rules, broken entries and switched-off ids. It rewrites the whole document on each save or
 * delete. TreeCache serves repeat reads from memory while a file's size and modification time stay
 * the same, and it drops everything when the open folder changes.
 */
package app.review

import com.altatix.client.Json
import com.altatix.linter.LintRule
import com.altatix.linter.RuleExamples
import com.altatix.linter.RuleScope
import com.altatix.linter.rule.LoadedRules
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/** The folder's own linter rules, kept in a file inside the folder so they travel with it. */
interface RemoteClient {
    /** The folder's rules: those in force, those that could not be read, and the ids switched off. */
    fun loadRules(repo: Path): LoadedRules

    /** Adds [rule], or replaces the rule with its id. */
    fun saveRule(repo: Path, rule: LintRule)

    /** Removes the rule with [id]; false when the folder held none. */
    fun deleteRule(repo: Path, id: String): Boolean
}

/** Reads and writes the text of files. */
interface RemoteSource {
    /** The file's text, or null when there is no such file. */
    fun read(file: Path): String?

    fun write(file: Path, text: String)
}

/**
 * A [RemoteSource] that keeps the texts it read from the open folder ([root]) and reads a file
 * again only when its size or modification time changed. Opening another folder drops them.
 */
class TreeCache(private val root: () -> Path?) : RemoteSource {
    /**
     * Records a file as it was when read: its modification time in milliseconds, its size and its
     * text.
     */
    private class Entry(val modified: Long, val size: Long, val text: String)

    private val entries = ConcurrentHashMap<Path, Entry>()
    /**
     * The open folder that the entries belong to; it is volatile, so every thread sees the latest
     * value set by key.
     */
    @Volatile private var cachedRoot: Path? = null

    override fun read(file: Path): String? {
        val key = key(file)
        // A missing file or a directory drops any kept text and reads as null.
        if (!Files.isRegularFile(key)) {
            entries.remove(key)
            return null
        }
        val modified = Files.getLastModifiedTime(key).toMillis()
        val size = Files.size(key)
        // Both the time and the size must match; a change to either one reads the file again.
        entries[key]?.takeIf { it.modified == modified && it.size == size }?.let { return it.text }
        val text = LinterSetup.readText(key)
        entries[key] = Entry(modified, size, text)
        return text
    }

    override fun write(file: Path, text: String) {
        val key = key(file)
        key.parent?.let { Files.createDirectories(it) }
        Files.writeString(key, text)
        // The kept text is dropped rather than replaced, so the next read takes the file's new
        // time and size from disk.
        entries.remove(key)
    }

    /** The file's absolute path; the kept texts are dropped first when the open folder changed. */
    private fun key(file: Path): Path {
        // A null root also counts as a folder change from a non-null one, which clears the kept
        // texts.
        val current = root()?.toAbsolutePath()?.normalize()
        if (current != cachedRoot) {
            entries.clear()
            cachedRoot = current
        }
        return file.toAbsolutePath().normalize()
    }
}

/**
 * Keeps a folder's custom rules in [RULES_FILE], a JSON document `{"rules": [...]}` read and
 * written through [source]. An entry with `"off": true` is switched off; an entry without an id or
 * whose pattern does not compile is reported as broken and kept in the file as it is.
 */
class RemoteClientImpl(private val source: RemoteSource) : RemoteClient {

    override fun loadRules(repo: Path): LoadedRules {
        // A document that does not parse yields no rules; in that case unreadable adds one broken
        // entry if the file still exists.
        val document = readDocument(repo)
            ?: return LoadedRules(rules = emptyList(), broken = listOfNotNull(unreadable(repo)))
        val rules = ArrayList<LintRule>()
        val broken = ArrayList<LoadedRules.BrokenRule>()
        val off = ArrayList<String>()
        for (entry in document["rules"]?.takeIf { it.isArray }?.toList().orEmpty()) {
            // Ids are trimmed, so an id made only of spaces counts as missing.
            val id = entry.text("id").ifEmpty { null }
            if (id == null) {
                broken += LoadedRules.BrokenRule(null, "the rule has no id")
                continue
            }
            // A switched-off entry is recorded by id before its pattern is checked, so it is never
            // reported as broken.
            if (entry["off"]?.takeIf { it.isBoolean }?.asBoolean() == true) {
                off += id
                continue
            }
            val regex = runCatching { Regex(entry.text("pattern")) }.getOrNull()
            // An empty pattern compiles without error, so it is checked separately and counts as
            // broken.
            if (regex == null || entry.text("pattern").isEmpty()) {
                broken += LoadedRules.BrokenRule(id, "its pattern is missing or not a valid regular expression")
                continue
            }
            rules += LintRule(
                id = id,
                title = entry.text("title"),
                severity = entry.text("severity").ifEmpty { "concern" },
                message = entry.text("message"),
                check = RegexCheck(regex),
                scope = RuleScope(
                    include = entry.strings("include"),
                    tests = entry["tests"]?.takeIf { it.isBoolean }?.asBoolean(),
                ),
                examples = RuleExamples(match = entry.strings("match"), pass = entry.strings("pass")),
                sentence = entry.text("sentence"),
            )
        }
        return LoadedRules(rules, broken, off)
    }

    /**
     * Synchronizing on this instance serializes the read-modify-write of saves and deletes made
     * through it; other top-level keys of the document are kept.
     */
    override fun saveRule(repo: Path, rule: LintRule) = synchronized(this) {
        // A file that does not parse is not overwritten: the rules in it would be lost.
        val document = readDocument(repo)
            ?: throw ApiException("RULE_NOT_SAVED", "$RULES_FILE is not a JSON object. Fix or remove it first.")
        val kept = document["rules"]?.takeIf { it.isArray }?.toList().orEmpty()
        val entry = toEntry(rule)
        // Every entry with the rule's id is replaced in place and keeps its position; with no such
        // entry, the new entry goes at the end. The new entry has no off field, so saving a
        // switched-off rule puts it back in force.
        val replaced = kept.any { it.text("id") == rule.id }
        val rules = Json.mapper.createArrayNode()
        kept.forEach { rules.add(if (it.text("id") == rule.id) entry else it) }
        if (!replaced) rules.add(entry)
        document.set("rules", rules)
        writeDocument(repo, document)
    }

    override fun deleteRule(repo: Path, id: String): Boolean = synchronized(this) {
        // A missing file reads as an empty document, so the result is false, the same as for an
        // unparseable file.
        val document = readDocument(repo) ?: return false
        val kept = document["rules"]?.takeIf { it.isArray }?.toList().orEmpty()
        val remaining = kept.filterNot { it.text("id") == id }
        // Equal sizes mean no entry had the id; otherwise every entry with that id is removed.
        if (remaining.size == kept.size) return false
        document.set("rules", Json.mapper.createArrayNode().apply { remaining.forEach { add(it) } })
        writeDocument(repo, document)
        true
    }

    private fun toEntry(rule: LintRule): ObjectNode = Json.mapper.createObjectNode().apply {
        put("id", rule.id)
        put("title", rule.title)
        put("severity", rule.severity)
        put("message", rule.message)
        // A rule whose check is not a RegexCheck is written with an empty pattern, which loadRules
        // then reports as broken.
        put("pattern", (rule.check as? RegexCheck)?.patternRule()?.pattern.orEmpty())
        putArray("include").apply { rule.scope.include.forEach { add(it) } }
        // An unset tests flag is written as JSON null, which loadRules reads back as null.
        rule.scope.tests?.let { put("tests", it) } ?: putNull("tests")
        putArray("match").apply { rule.examples.match.forEach { add(it) } }
        putArray("pass").apply { rule.examples.pass.forEach { add(it) } }
        put("sentence", rule.sentence)
    }

    /** The rules file's document; an empty one when there is no file, null when it does not parse. */
    private fun readDocument(repo: Path): ObjectNode? {
        // Only a JSON object counts: an array or a scalar at the top gives null, just like a parse
        // failure.
        val text = source.read(repo.resolve(RULES_FILE)) ?: return Json.mapper.createObjectNode()
        return runCatching { Json.mapper.readTree(text) }.getOrNull() as? ObjectNode
    }

    private fun writeDocument(repo: Path, document: ObjectNode) {
        source.write(repo.resolve(RULES_FILE), Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(document) + "\n")
    }

    /**
     * Reads the file again; if it no longer exists the result is null and no broken entry is
     * reported.
     */
    private fun unreadable(repo: Path): LoadedRules.BrokenRule? =
        source.read(repo.resolve(RULES_FILE))?.let { LoadedRules.BrokenRule(null, "$RULES_FILE is not a JSON object") }

    /**
     * Gives the trimmed text of a scalar field; a missing, null, array or object field gives an
     * empty string.
     */
    private fun JsonNode.text(name: String): String =
        (this[name]?.takeIf { it.isValueNode && !it.isNull }?.asString())?.trim().orEmpty()

    /**
     * Keeps only scalar elements, untrimmed; null, array and object elements are dropped, and a
     * missing or non-array field gives an empty list.
     */
    private fun JsonNode.strings(name: String): List<String> =
        this[name]?.takeIf { it.isArray }?.toList()
            ?.mapNotNull { node -> node.takeIf { it.isValueNode && !it.isNull }?.asString() }
            .orEmpty()

    companion object {
        /** Where a folder keeps its custom rules, relative to the folder. */
        const val RULES_FILE = ".codereview/rules.json"
    }
}
