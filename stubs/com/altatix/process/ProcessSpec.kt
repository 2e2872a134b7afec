// Stands in for the maker's com.altatix.process module (no registry serves it): what process to run.
package com.altatix.process

/** A command line: the program, then its arguments. */
data class ProcessSpec(val command: List<String>)
