// Stand-in for the maker's linter module (com.altatix.linter.metric): the structural metrics that
// the linter measures and the health score prices.
package com.altatix.linter.metric

enum class Metric(val id: String) {
    FUNCTION_LINES("function-lines"),
    NESTING_DEPTH("nesting-depth"),
    CONDITION_PARTS("condition-parts"),
    PARAMETERS("parameters"),
    REPEATED_BLOCK_LINES("repeated-block-lines"),
    CLASS_COHESION("class-cohesion"),
}
