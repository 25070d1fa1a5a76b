/*
 * Seeds two entries stamped with the current time, launches MainActivity and drains the main
 * looper so the first frame is laid out. It then draws the window's decor view into an ARGB bitmap
 * and saves it as a PNG file. Native graphics mode makes the drawing produce real pixels.
 */
package de.calrelin.notizen

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: launches MainActivity under Robolectric with two entries stored and
 * writes its start screen to target/merkwerk-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class Startbild {
    @Test
    fun startseiteAlsBild() {
        listOf(
            Notiz("Einkauf", "", zeitJetzt(), istCheckliste = true,
                punkte = listOf(ChecklistenPunkt("Milch", true), ChecklistenPunkt("Brot"))),
            Notiz("Idee", "Ein Merkzettel für später.", zeitJetzt())
        ).dauerhaftSpeichern(ApplicationProvider.getApplicationContext())
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            ShadowLooper.idleMainLooper()
            val ansicht = activity.window.decorView
            val bild = Bitmap.createBitmap(ansicht.width, ansicht.height, Bitmap.Config.ARGB_8888)
            ansicht.draw(Canvas(bild))
            // The path resolves against the working directory, and its target folder must already
            // exist; PNG is lossless, so the quality value of 100 has no effect.
            File("target/merkwerk-start.png").outputStream().use { bild.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
