/*
 * Defines nineteen language personas, each built through ReviewPersona.createLanguage from an id,
 * a display name, a language label, a summary, a checklist and a set of file endings. The list is
 * created once, on first use of the object, and getPersonas returns that same list every time, in
 * declared order. Each entry pairs a checklist of language-specific pitfalls with the endings it
 * covers, so adding a language means adding one more createLanguage call with its own id and
 * endings. Any matching of changed files against these endings happens outside this file, which
 * supplies only the data.
 */
package app.review

import com.altatix.codereview.reviewer.ReviewPersona

/**
 * Unlike LensCatalog, this object implements no provider interface and offers only the full list,
 * with no lookup by id.
 */
object PersonaCatalog {
  /**
   * Returns the shared list, not a copy. It is typed as a read-only List, so callers get no add or
   * remove through this reference.
   */
  fun getPersonas(): List<ReviewPersona> = personas

  /**
   * Each extensions array is passed as written, with a leading dot on true extensions. The Rubyist
   * entry also lists "Gemfile", a bare file name, so whatever reads these values cannot assume
   * every entry starts with a dot. Some language families are split across entries: .ts, .mts and
   * .cts go to the TypeScript persona while .tsx and .jsx go to React; C takes .c and .h while C++
   * takes .cpp, .cc, .cxx, .hpp, .hh and .hxx; Vue and Svelte files go to the JavaScript persona.
   * All ids are lowercase, and no id repeats within this list.
   */
  private val personas =
    listOf(
      ReviewPersona.createLanguage(
        id = "kotlin-savior",
        name = "Kotlin savior",
        language = "Kotlin",
        summary = "Idiomatic Kotlin: null safety, coroutines, data and sealed classes",
        checklist =
          "Null safety (no `!!` where a type would do, platform types from Java), " +
            "immutability and `val`, sealed/when exhaustiveness, scope functions used for clarity " +
            "not cleverness, coroutines (structured concurrency, blocking calls on the wrong " +
            "dispatcher, swallowed CancellationException), extension functions that hide behavior, " +
            "Java interop.",
        extensions = arrayOf(".kt", ".kts"),
      ),
      ReviewPersona.createLanguage(
        id = "jvm-veteran",
        name = "JVM veteran",
        language = "Java",
        summary = "Java and the JVM: resources, threads, collections, exceptions",
        checklist =
          "Resource handling (try-with-resources), checked vs runtime exceptions and swallowed " +
            "ones, thread safety and executors, equals/hashCode contracts, collection choices and " +
            "mutability, Optional misuse, streams with side effects, memory retention, logging.",
        extensions = arrayOf(".java"),
      ),
      ReviewPersona.createLanguage(
        id = "scala-sage",
        name = "Scala sage",
        language = "Scala",
        summary = "Functional Scala: effects, implicits, pattern matching",
        checklist =
          "Side effects outside the effect type, implicits and givens that hide behavior, " +
            "non-exhaustive matches, `Future` without an execution context strategy, blocking in " +
            "async code, partial functions (`.get`, `.head`), collection performance.",
        extensions = arrayOf(".scala", ".sc"),
      ),
      ReviewPersona.createLanguage(
        id = "gopher",
        name = "Gopher",
        language = "Go",
        summary = "Idiomatic Go: errors, goroutines, contexts, interfaces",
        checklist =
          "Errors ignored or wrapped without context (`%w`), goroutine leaks, missing context " +
            "cancellation and timeouts, data races on shared maps and slices, loop variable " +
            "capture, defer in loops, nil interface vs nil pointer, interface pollution, exported " +
            "API naming.",
        extensions = arrayOf(".go"),
      ),
      ReviewPersona.createLanguage(
        id = "rustacean",
        name = "Rustacean",
        language = "Rust",
        summary = "Ownership, error handling, unsafe and async in Rust",
        checklist =
          "`unwrap`/`expect` on fallible paths, needless clones, lifetimes that leak into APIs, " +
            "`unsafe` without a safety comment, blocking in async, holding a lock across `.await`, " +
            "error types that lose context.",
        extensions = arrayOf(".rs"),
      ),
      ReviewPersona.createLanguage(
        id = "pythonista",
        name = "Pythonista",
        language = "Python",
        summary = "Pythonic code: types, exceptions, mutability, async",
        checklist =
          "Mutable default arguments, bare or broad excepts, missing type hints on public " +
            "functions, async functions that block, resource handling with context managers, " +
            "late-binding closures, comprehension readability, global state.",
        extensions = arrayOf(".py", ".pyi"),
      ),
      ReviewPersona.createLanguage(
        id = "ts-tamer",
        name = "TypeScript tamer",
        language = "TypeScript",
        summary = "Types that tell the truth: narrowing, generics, async",
        checklist =
          "Types that lie (`as`, `any`, non-null `!`), unchecked JSON at the boundary, missing " +
            "narrowing, floating promises and unhandled rejections, `==` vs `===`, enums vs unions, " +
            "exported types that leak internals.",
        extensions = arrayOf(".ts", ".mts", ".cts"),
      ),
      ReviewPersona.createLanguage(
        id = "react-whisperer",
        name = "React whisperer",
        language = "React",
        summary = "Hooks, effects, rendering and state in React",
        checklist =
          "Effects that should be derived state or event handlers, stale closures and dependency " +
            "arrays, keys and remounts, unnecessary re-renders, state that duplicates props, " +
            "async results setting state after unmount, accessibility of controls.",
        extensions = arrayOf(".tsx", ".jsx"),
      ),
      ReviewPersona.createLanguage(
        id = "js-juggler",
        name = "JavaScript juggler",
        language = "JavaScript",
        summary = "Plain JavaScript, Vue and Svelte: coercion, async, the DOM",
        checklist =
          "Type coercion, `this` binding, floating promises, prototype mutation, `innerHTML` with " +
            "untrusted text, leaking listeners and timers, reactivity pitfalls in Vue and Svelte.",
        extensions = arrayOf(".js", ".mjs", ".cjs", ".vue", ".svelte"),
      ),
      ReviewPersona.createLanguage(
        id = "dotnet-knight",
        name = ".NET knight",
        language = "C#",
        summary = "C# and .NET: async, disposal, nullability, LINQ",
        checklist =
          "`async void`, `.Result`/`.Wait()` deadlocks, missing `using`/`IDisposable`, nullable " +
            "reference warnings suppressed, LINQ enumerated twice, exceptions swallowed, " +
            "`ConfigureAwait` in libraries.",
        extensions = arrayOf(".cs"),
      ),
      ReviewPersona.createLanguage(
        id = "cpp-wizard",
        name = "C++ wizard",
        language = "C++",
        summary = "Modern C++: lifetimes, RAII, undefined behavior",
        checklist =
          "Dangling references and iterators, raw `new`/`delete` instead of RAII, missing " +
            "rule-of-five, undefined behavior (signed overflow, out-of-bounds, uninitialized " +
            "reads), implicit conversions, exception safety, needless copies.",
        extensions = arrayOf(".cpp", ".cc", ".cxx", ".hpp", ".hh", ".hxx"),
      ),
      ReviewPersona.createLanguage(
        id = "c-graybeard",
        name = "C graybeard",
        language = "C",
        summary = "C: memory, bounds and undefined behavior",
        checklist =
          "Buffer overflows and unchecked lengths, `strcpy`/`sprintf`, leaks and double frees on " +
            "error paths, integer overflow in sizes, unchecked return values, format-string bugs, " +
            "missing `const`.",
        extensions = arrayOf(".c", ".h"),
      ),
      ReviewPersona.createLanguage(
        id = "swift-smith",
        name = "Swift smith",
        language = "Swift",
        summary = "Swift: optionals, concurrency, value semantics",
        checklist =
          "Force unwraps and `try!`, retain cycles in closures (missing `[weak self]`), " +
            "main-actor violations, `Sendable` warnings, value vs reference semantics, error " +
            "handling swallowed with `try?`.",
        extensions = arrayOf(".swift"),
      ),
      ReviewPersona.createLanguage(
        id = "flutter-dancer",
        name = "Flutter dancer",
        language = "Dart",
        summary = "Dart and Flutter: null safety, widgets, async",
        checklist =
          "`!` on nullable values, `BuildContext` used across async gaps, missing `dispose`, " +
            "rebuilding expensive widgets, `setState` after unmount, unawaited futures.",
        extensions = arrayOf(".dart"),
      ),
      ReviewPersona.createLanguage(
        id = "rubyist",
        name = "Rubyist",
        language = "Ruby",
        summary = "Ruby and Rails: metaprogramming, N+1, mass assignment",
        checklist =
          "Monkey patching and `method_missing` that hide behavior, N+1 queries in ActiveRecord, " +
            "mass assignment without strong parameters, `rescue Exception`, callbacks with side " +
            "effects, frozen string issues.",
        extensions = arrayOf(".rb", ".rake", "Gemfile"),
      ),
      ReviewPersona.createLanguage(
        id = "php-fixer",
        name = "PHP fixer",
        language = "PHP",
        summary = "Modern PHP: types, injection, error handling",
        checklist =
          "Missing strict types and type declarations, SQL built from strings, unescaped output, " +
            "loose comparison (`==`) with mixed types, `@` error suppression, globals and " +
            "static state.",
        extensions = arrayOf(".php"),
      ),
      ReviewPersona.createLanguage(
        id = "alchemist",
        name = "Alchemist",
        language = "Elixir",
        summary = "Elixir and the BEAM: processes, supervision, pattern matching",
        checklist =
          "Processes without supervision, unbounded mailboxes, `GenServer` calls that block, " +
            "missing clauses in pattern matches, atoms created from user input, `with` chains that " +
            "swallow errors.",
        extensions = arrayOf(".ex", ".exs"),
      ),
      ReviewPersona.createLanguage(
        id = "shell-shaman",
        name = "Shell shaman",
        language = "Shell",
        summary = "Shell scripts: quoting, errors, portability",
        checklist =
          "Unquoted variables and globbing, missing `set -euo pipefail`, `cd` without a check, " +
            "`rm -rf` on a variable that may be empty, bashisms in `sh` scripts, piping `curl` to " +
            "a shell, secrets in arguments.",
        extensions = arrayOf(".sh", ".bash", ".zsh"),
      ),
      ReviewPersona.createLanguage(
        id = "sql-sheriff",
        name = "SQL sheriff",
        language = "SQL",
        summary = "Schemas, migrations, queries, indexes and transactions",
        checklist =
          "Migrations that lock big tables, are not reversible or lose data; schema and code " +
            "deployed out of order; missing indexes for new queries; N+1 queries; transactions " +
            "too wide or missing; isolation assumptions; ORM mappings that load too much.",
        extensions = arrayOf(".sql"),
      ),
    )
}
