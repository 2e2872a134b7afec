// Stands in for the maker's code-map module (com.altatix.codemap), which no registry serves: the
// rules that read what a file is from its path alone (its category and its layer), the module
// marker files and the build file names.
package com.altatix.codemap

object PathRules {
    /** A layer of the code and the name its area is shown under. */
    class Rule(val layer: String, val name: String, val folders: Set<String>)

    // Checked in this order: the first rule naming one of a path's folders gives its layer.
    private val rules = listOf(
        Rule("ui", "Frontend", setOf("ui", "components", "pages", "views", "screens", "widgets", "frontend", "web", "webapp", "layouts", "styles")),
        Rule("api", "API", setOf("api", "controllers", "controller", "routes", "handlers", "endpoints", "rest", "graphql", "resources")),
        Rule("data", "Data", setOf("db", "database", "data", "repository", "repositories", "dao", "migrations", "models", "entities", "persistence", "schema", "store", "stores", "sql")),
        Rule("service", "Services", setOf("services", "service", "domain", "usecases", "usecase", "logic", "jobs", "workers")),
        Rule("infra", "Infrastructure", setOf("infra", "infrastructure", "terraform", "deploy", "deployment", "k8s", "helm", "ops")),
        Rule("util", "Utilities", setOf("util", "utils", "helpers", "common", "shared", "lib", "libs")),
        Rule("core", "Core", emptySet()),
    )

    private val buildFiles = setOf(
        "build.gradle", "build.gradle.kts", "settings.gradle", "settings.gradle.kts", "gradle.properties",
        "libs.versions.toml", "pom.xml", "package.json", "tsconfig.json", "Cargo.toml", "go.mod", "pyproject.toml",
        "setup.py", "setup.cfg", "requirements.txt", "Pipfile", "Gemfile", "composer.json", "build.sbt",
        "Makefile", "CMakeLists.txt",
    )

    private val markers = listOf(
        "build.gradle", "build.gradle.kts", "pom.xml", "package.json", "Cargo.toml", "go.mod",
        "pyproject.toml", "setup.py", "composer.json", "Gemfile", "build.sbt", "CMakeLists.txt",
    )

    private val testDirs = setOf("test", "tests", "__tests__", "spec", "specs", "testdata", "test-data", "androidTest", "testFixtures", "e2e")
    private val testName = Regex("""^(?:test_.+|[Tt]est[A-Z].*|.+(?:Tests?|Spec|IT|_test|_spec|\.test|\.spec|-test|-spec))$""")
    private val docExt = setOf("md", "markdown", "rst", "adoc", "txt")
    private val docNames = setOf("README", "LICENSE", "CHANGELOG", "CONTRIBUTING", "NOTICE", "AUTHORS")
    private val infraExt = setOf("tf", "tfvars", "hcl")
    private val infraNames = setOf("Dockerfile", "docker-compose.yml", "docker-compose.yaml", "compose.yml", "compose.yaml", "Jenkinsfile", "Procfile", "Vagrantfile")
    private val dataExt = setOf("sql", "prisma", "proto", "graphql", "gql", "avsc", "csv", "parquet")
    private val configExt = setOf("yml", "yaml", "toml", "ini", "properties", "json", "xml", "conf", "cfg", "env", "plist", "lock")

    /**
     * The category of [path]: "test", "doc", "infra", "data", "config", "code" or "other".
     * [source] says whether the path is a source file of a known language.
     */
    fun category(path: String, source: Boolean): String {
        val name = path.substringAfterLast('/')
        val base = name.substringBeforeLast('.')
        val ext = name.substringAfterLast('.', "").lowercase()
        val dirs = path.split('/').dropLast(1)
        return when {
            name in buildFiles || name.startsWith("settings.gradle") || name.startsWith("build.gradle") -> "config"
            dirs.any { it in testDirs } || (source && testName.matches(base)) -> "test"
            ext in infraExt || name in infraNames || name.startsWith("Dockerfile") ||
                dirs.any { it == "k8s" || it == "helm" } || path.startsWith(".github/workflows/") -> "infra"
            ext in docExt || base.uppercase() in docNames || dirs.any { it == "docs" || it == "doc" } && !source -> "doc"
            ext in dataExt -> "data"
            source -> "code"
            ext in configExt || name.startsWith(".") -> "config"
            else -> "other"
        }
    }

    /** The layer of a file of [category] at [path]: the first rule naming one of its folders, else "core". */
    fun layerOf(path: String, category: String): String {
        if (category != "code") return category
        val dirs = path.lowercase().split('/').dropLast(1)
        return rules.firstOrNull { rule -> dirs.any { it in rule.folders } }?.layer ?: "core"
    }

    /** The same as [layerOf]. */
    fun at(path: String, category: String): String = layerOf(path, category)

    /** The rule of [layer], or null for a layer no rule has. */
    fun ruleForLayer(layer: String): Rule? = rules.firstOrNull { it.layer == layer }

    /** The file names that mark a folder as a module of its own. */
    fun moduleMarkers(): List<String> = markers

    /** The names of build files. */
    fun buildFileNames(): Set<String> = buildFiles
}
