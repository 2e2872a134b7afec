/*
 * Decides a file's kind from its path. Paths that DiffPacker excludes become GENERATED before
 * anything else. For every other path, the PathRules category string, computed with whether
 * Language treats the path as source, is translated to a constant, and any unrecognised category
 * becomes OTHER.
 */
package com.altatix.codereview.briefing

import com.altatix.codemap.PathRules
import com.altatix.sourceparser.Language
import app.review.DiffPacker

/**
 * What a changed file is.
 */
enum class FileKind {
    CODE,

    /** Test code. */
    TEST,

    INFRA,

    DATA,

    CONFIG,

    DOC,

    GENERATED,

    OTHER,
    ;

    companion object {
        fun kindOf(path: String): FileKind {
            if (DiffPacker.isExcluded(path)) return GENERATED
            return when (PathRules.category(path, Language.isSourceFile(path))) {
                "config" -> CONFIG
                "doc" -> DOC
                "code" -> CODE
                "data" -> DATA
                "test" -> TEST
                "infra" -> INFRA
                else -> OTHER
            }
        }

        /** True when the file is named like a build file. */
        fun isBuildConfigFile(path: String): Boolean {
            // The base name is compared with PathRules' build file names, and any name starting
            // with settings.gradle also counts.
            val base = path.substringAfterLast('/')
            return base in PathRules.buildFileNames() || base.startsWith("settings.gradle")
        }
    }
}
