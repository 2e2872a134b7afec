// Stands in for the maker's com.altatix.cache module (no registry serves it): how long answers
// kept on disk stay valid.
package com.altatix.cache

import java.time.Duration

data class DiskPolicy(val ttl: Duration)
