/*
 * Models the Sneak: stories made of chapters, where each chapter has files, changed symbols, tests
 * and test commands. Each story also has checks and hand steps, and the whole Sneak has testing
 * notes. Chapters are ordered by number and nested by depth. Steps point at code through
 * CodeLocation.
 */
package com.altatix.client.response

/** The Sneak: the change told as stories of chapters, with what to try by hand and how to test it. */
data class SneakResponse(
    val stories: List<SneakStory>,
    val testing: SneakTesting = SneakTesting(),
    val detail: String? = null,
    val questions: List<String> = emptyList(),
    /** The model that wrote the stories' steps, and the notes on the steps its reply lost. */
    val model: String? = null,
    val notes: List<String> = emptyList(),
)

/**
 * A story; checks defaults to an empty SneakChecks and steps to an empty list, so both may be
 * absent from the JSON.
 */
data class SneakStory(
    val id: String,
    val title: String,
    val chapters: List<SneakChapter>,
    val checks: SneakChecks = SneakChecks(),
    /** Steps to check the story by hand, written by the model. */
    val steps: List<SneakStep> = emptyList(),
)

/** One chapter of a story; `depth` nests it under the chapter before. */
data class SneakChapter(
    val number: Int,
    val title: String,
    val area: String,
    val depth: Int = 0,
    val files: List<SneakFile> = emptyList(),
    val symbols: List<SneakSymbol> = emptyList(),
    val tests: List<SneakTestFile> = emptyList(),
    val excerpt: String? = null,
    val detail: String? = null,
    val questions: List<String> = emptyList(),
    /** Commands that run the tests of the chapter's files. */
    val commands: List<SneakCommand> = emptyList(),
)

/**
 * A file of a chapter, by path.
 */
data class SneakFile(val path: String)

/** A changed function: its name, status (added, changed, removed) and file. */
data class SneakSymbol(val name: String, val status: String, val file: String)

/**
 * A test file by path, used by both chapters and checks.
 */
data class SneakTestFile(val path: String)

/** What to check for a story: the cases to try and the tests that changed with it. */
data class SneakChecks(
    val cases: List<SneakCase> = emptyList(),
    val tests: List<SneakTestFile> = emptyList(),
    val questions: List<String> = emptyList(),
)

/** A case to try: the function it exercises, its title and its kind. */
data class SneakCase(val kind: String, val function: String, val title: String)

/** An area of the change with its size in lines. */
data class SneakArea(val name: String, val added: Int, val removed: Int)

/**
 * Testing notes for the whole Sneak; both fields are optional.
 */
data class SneakTesting(
    val detail: String? = null,
    val questions: List<String> = emptyList(),
)

/** One step to try by hand: what to do, what to expect, and where in the code it runs. */
data class SneakStep(
    val `do`: String,
    val expect: String,
    val location: CodeLocation,
)

/** A test command, with its toolchain's label. */
data class SneakCommand(val label: String, val line: String)
