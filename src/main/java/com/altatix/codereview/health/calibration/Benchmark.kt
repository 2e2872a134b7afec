package com.altatix.codereview.health.calibration

import java.nio.file.Path

/**
 * The pinned external benchmark: a label CSV from the
 * `maintainability-benchmarking-icsme-2024` dataset plus the source archives, each
 * fixed by URL and SHA-256 digest.
 */
class Benchmark(private val pins: List<Pin> = defaultPins) {
    /**
     * The digest pins the exact bytes behind each URL, so a new URL needs a new digest too.
     */
    data class Pin(val name: String, val url: String, val sha256: String)

    /** Locations of the benchmark's label file and its source files. */
    data class Files(val labels: Path, val sources: List<Path>)

    /**
     * The CSV comes first, then the source zips. The figshare URLs end in a bare file ID, so name
     * is the only readable label for those archives.
     */
    companion object {
        // The CSV is pinned to a fixed commit and the zips to figshare's fixed file IDs.
        private val defaultPins =
            listOf(
                Pin(
                    "maintainability_data.csv",
                    "https://raw.githubusercontent.com/codescene-research/maintainability-benchmarking-icsme-2024/" +
                        "0fb79230f1d9353aa3f4de3620ffd61c49f8e050/maintainability_data.csv",
                    "b27e9a432b6a0347aea8711c810f724ce3fe8f9f1715c7bebf13ac0063ab65bb",
                ),
                Pin(
                    "aoi.zip",
                    "https://ndownloader.figshare.com/files/24262451",
                    "a36826974ff16fc9feb2d7b2ba556f47ff528aca8f977fbfbc12c01ab9fbb13f",
                ),
                Pin(
                    "argoUML.zip",
                    "https://ndownloader.figshare.com/files/24262454",
                    "90f4a0c30130cf0a9930fc60aabacbe9f5d16f1645c106704ece1a93cc05c77c",
                ),
                Pin(
                    "diarymanagement.zip",
                    "https://ndownloader.figshare.com/files/24262457",
                    "a7f8671449ae5379c7a6dc86d07fea6a57b3571ca4e68f83a72226a409129c54",
                ),
                Pin(
                    "Jsweet.zip",
                    "https://ndownloader.figshare.com/files/24262460",
                    "ff4ef48cc968f09203b252c25bb62293e05ddaa437fa5410a333ded5da74480a",
                ),
                Pin(
                    "junit4.zip",
                    "https://ndownloader.figshare.com/files/24262463",
                    "cdc90dce5dbde6187a023ad710ad07ecca2d45ce31c7855f417926f835e5539d",
                ),
            )
    }
}
