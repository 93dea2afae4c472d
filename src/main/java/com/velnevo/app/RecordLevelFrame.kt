package com.velnevo.app

import androidx.compose.runtime.MutableState

/** Record one decoded level frame as the live reading. */
suspend fun recordLevelFrame(frame: LevelFrame, liveLevel: MutableState<LevelFrame?>) {
    // Overwrites the previous reading; earlier frames are not kept.
    liveLevel.value = frame
}
