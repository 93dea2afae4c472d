package com.velnevo.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part for a run on this machine (the README's start command, not part of the tests):
 * starts the backend stand-in and MainActivity on Robolectric, signs in first when
 * -Dlaunch.user=NAME -Dlaunch.password=PASSWORD are given, prints the texts the first screen
 * shows and writes its picture to target/launch.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test fun launch() {
        System.getProperty("launch.user")?.let { Api.login(it, System.getProperty("launch.password", "")) }
        app.launch()
        Thread.sleep(2_000)
        compose.waitForIdle()
        println("VelneVo is running against the backend stand-in at ${Backend.url}. The screen shows:")
        fun show(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [field] " + it.text) }
            n.children.forEach(::show)
        }
        show(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        File("target/launch.png").outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Screenshot: target/launch.png")
    }
}
