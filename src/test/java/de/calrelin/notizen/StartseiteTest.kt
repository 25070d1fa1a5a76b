/*
 * Checks the start screen on Robolectric's default screen size: with two stored entries, the app
 * title and both entry titles show, and with none, the empty-list hint appears.
 */
package de.calrelin.notizen

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartseiteTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun schliessen() = schliesseAlle()

    @Test
    fun startseiteZeigtTitelUndEintraege() {
        // Writes directly through dauerhaftSpeichern, which is what speichere wraps.
        listOf(
            Notiz("Einkauf", "", "01.02.2026 – 10:00 Uhr", istCheckliste = true, punkte = listOf(ChecklistenPunkt("Milch"))),
            Notiz("Idee", "Ein Text", "02.02.2026 – 10:00 Uhr")
        ).dauerhaftSpeichern(ApplicationProvider.getApplicationContext())
        starte()
        compose.onNodeWithText("Merkwerk").assertExists()
        compose.onNodeWithText("Einkauf").assertExists()
        compose.onNodeWithText("Idee").assertExists()
    }

    @Test
    fun ohneEintraegeZeigtDenHinweis() {
        starte()
        // The hint holds more text, so only its start is matched.
        compose.onNodeWithText("Noch keine Notizen.", substring = true).assertExists()
    }
}
