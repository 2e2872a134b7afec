// Stands in for the maker's com.altatix.ai module (no registry serves it): which model a caller
// asks for.
package com.altatix.ai

/** The model to use, by name. */
data class ModelChoice(val model: String)
