/*
 * Keeps a rolling progress log of at most eight lines in a Compose snapshot list.
 */
package com.velnevo.app

internal fun addProgressLine(progress: androidx.compose.runtime.snapshots.SnapshotStateList<String>, line: String) {
    progress.add(line)
    // Adding a ninth line evicts index 0, so the oldest line is dropped.
    if (progress.size > 8) progress.removeAt(0)
}
