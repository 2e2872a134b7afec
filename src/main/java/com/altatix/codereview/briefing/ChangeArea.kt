/*
 * Sorts a changed file into an area from its path, and gives each area a verdict on a small
 * change. classify maps most FileKind values straight to an area. Code and unknown files go
 * through classifyCode, which checks docs and tooling folders first, then contract signals, then
 * web signals, and falls back to BACKEND. glanceFile passes a renamed file with no line changes
 * and otherwise defers to edited, and several constants override one or more of these verdicts.
 */
package com.altatix.codereview.briefing

import com.altatix.client.response.FileChange
import com.altatix.codemap.PathRules
import com.altatix.sourceparser.Language
import app.review.Outcome

/**
 * Where a change lives, answered from its path alone.
 */
enum class ChangeArea(
    val id: String,
    /** The heading shown for the area. */
    val label: String,
    /** True for the code areas. */
    val lane: Boolean,
) {
    /** UI components, in any web framework. */
    FRONTEND("fe", "Frontend", true),

    /** Request/response models, protobuf, GraphQL schemas. */
    CONTRACT("api", "API contract", true),

    /** The default, when nothing more specific is known. */
    BACKEND("be", "Backend", true),

    DATA("data", "Data", true),

    INFRA("infra", "Infra", true),

    /** Build files and settings. */
    CONFIG("config", "Config", false) {
        // Manifests and Gradle build or settings scripts are reported as a dependencies or build
        // change, and anything else as settings; both fail. A pure rename still passes through the
        // inherited glanceFile.
        override fun edited(file: FileChange, quiet: Boolean): Outcome =
            if (isDependencyManifest(file.path)) {
                Outcome.failure("dependencies or build")
            } else {
                Outcome.failure("settings")
            }
    },

    /**
     * TEST replaces glanceFile itself, so a renamed test gets no rename pass: any test source file
     * fails, while any non-source file such as a fixture passes.
     */
    TEST("test", "Tests", false) {
        override fun glanceFile(
            file: FileChange,
            quiet: Boolean,
        ): Outcome =
            if (Language.isSourceFile(file.path)) {
                Outcome.failure("a test with no changed code it checks")
            } else {
                Outcome.success("test fixture")
            }
    },

    DOCS("docs", "Docs", false) {
        override fun glanceChapter(title: String): Outcome = Outcome.success("documentation")

        override fun edited(file: FileChange, quiet: Boolean): Outcome = Outcome.success("documentation")
    },

    /** Scripts and checks. */
    TOOLING("tool", "Tooling", false) {
        // Tooling chapters fail with their title, but every tooling file edit passes, labelled as
        // removed when the status is "deleted" or "removed".
        override fun glanceChapter(title: String): Outcome =
            Outcome.failure("tooling: $title")

        override fun edited(file: FileChange, quiet: Boolean): Outcome =
            Outcome.success(if (file.status == "deleted" || file.status == "removed") "tooling removed" else "tooling")
    },

    GENERATED("gen", "Generated", false) {
        override fun glanceChapter(title: String): Outcome = Outcome.success("generated")

        // Generated files pass whatever their status or line counts.
        override fun glanceFile(file: FileChange, quiet: Boolean): Outcome = Outcome.success("generated")
    }, ;

    /**
     * The default chapter verdict fails and names the title; DOCS, TOOLING and GENERATED replace
     * it.
     */
    open fun glanceChapter(title: String): Outcome = Outcome.failure("a small change: $title")

    /** A pure rename passes; anything else is judged by [edited]. */
    open fun glanceFile(file: FileChange, quiet: Boolean): Outcome =
        if (file.status == "renamed" && file.added + file.removed == 0) {
            Outcome.success("renamed, no edit")
        } else {
            // A rename that also edits lines, for example status "renamed" with 3 added, is judged
            // here like any other edit.
            edited(file, quiet)
        }

    /** Verdict on an edited file; [quiet] means the edit changes no behavior. */
    protected open fun edited(file: FileChange, quiet: Boolean): Outcome =
        Outcome.failure(
            if (quiet) "no behavior change: formatting, comments or moves" else "changed outside any function: fields, constants, imports",
        )

    companion object {
        // These base names must match exactly, while isDependencyManifest matches Gradle scripts
        // by prefix, so build.gradle.kts also counts.
        private val MANIFESTS =
            setOf(
                "package.json", "libs.versions.toml", "go.mod", "Cargo.toml",
                "pyproject.toml", "pom.xml", "Gemfile", "composer.json", "requirements.txt",
            )
        private val WEB_EXT = setOf("tsx", "jsx", "vue", "svelte", "astro", "css", "scss", "sass", "less", "html")
        private val SCRIPT_EXT = setOf("ts", "js", "mjs", "cjs", "mts", "cts")
        private val WEB_DIRS =
            setOf(
                "web", "web-ui", "webapp", "frontend", "ui", "client",
                "components", "pages", "public", "www", "app",
            )
        private val CONTRACT_EXT = setOf("proto", "graphql", "gql", "avsc")
        private val CONTRACT_DIRS =
            setOf(
                "request", "requests", "response", "responses", "dto", "dtos",
                "contract", "contracts", "openapi", "proto",
            )
        // This is tested against the base name only and is case-sensitive. For example,
        // "UserRequest.kt" and "OrderDtos.java" match the first branch, and "swagger.json" matches
        // the second.
        private val CONTRACT_NAME = Regex("(Request|Response|Dto|DTO)s?\\.[A-Za-z]+\$|^(api|openapi|swagger)(\\.[a-z]+)+\$")
        private val TOOLING_DIRS = setOf("scripts", "script", "check", "checks", "bin", "hack")
        private val DOC_DIRS = setOf("docs", "doc")

        fun isDependencyManifest(path: String): Boolean {
            val base = path.substringAfterLast('/')
            return base in MANIFESTS || base.startsWith("build.gradle") || base.startsWith("settings.gradle")
        }

        fun classify(path: String, kind: FileKind): ChangeArea = when (kind) {
            FileKind.GENERATED -> GENERATED
            FileKind.TEST -> TEST
            FileKind.DOC -> DOCS
            FileKind.INFRA -> INFRA
            FileKind.CONFIG -> CONFIG
            // A data file with a schema extension, such as "events.avsc", becomes CONTRACT instead
            // of DATA.
            FileKind.DATA -> if (extensionOf(path) in CONTRACT_EXT) CONTRACT else DATA
            FileKind.CODE, FileKind.OTHER -> classifyCode(path)
        }

        private fun classifyCode(path: String): ChangeArea {
            val base = path.substringAfterLast('/')
            val lower = path.lowercase()
            // This lowercases the path and drops the file name. For example, "Src/Docs/A.md" gives
            // ["src", "docs"], so inSource is true and the docs check is skipped.
            val directories = lower.split('/').dropLast(1)
            val extension = extensionOf(path)

            // Docs and tooling folders decide the area unless the file sits under src.
            val inSource = "src" in directories
            if (!inSource && directories.any { it in DOC_DIRS }) return DOCS
            if (!inSource && directories.any { it in TOOLING_DIRS }) return TOOLING

            // Contract checks run before the web checks, so "web/dto/User.ts" lands in CONTRACT,
            // not FRONTEND.
            if (extension in CONTRACT_EXT) return CONTRACT
            if (directories.any { it in CONTRACT_DIRS }) return CONTRACT
            if (CONTRACT_NAME.containsMatchIn(base)) return CONTRACT

            if (extension in WEB_EXT) return FRONTEND
            // Plain script files count as frontend only inside a web folder or when PathRules
            // reports "ui" for the path; otherwise they continue to the later checks.
            if (extension in SCRIPT_EXT && (directories.any { it in WEB_DIRS } || PathRules.at(path, "code") == "ui")) {
                return FRONTEND
            }

            // A file that is not source code but lives in a web folder belongs to the frontend.
            if (!Language.isSourceFile(path) && directories.any { it in WEB_DIRS }) return FRONTEND
            return BACKEND
        }

        // The extension is taken from the base name and lowercased. It is empty when there is no
        // dot, so "Makefile" gives "", and so does "lib.d/run".
        private fun extensionOf(path: String): String =
            path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
    }
}
