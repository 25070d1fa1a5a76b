/*
 * Tests opening a note in another window. The card buttons either start MainActivity in a new task
 * or start EditorActivity, and both pass the note's creation stamp as "notiz_datum". gestartet
 * clicks the first matching button and returns the recorded intent; the tests then launch that
 * intent themselves, because Robolectric only records it. The second test checks that the first
 * window, brought back to the foreground, shows what the editor saved.
 */
package de.calrelin.notizen

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class FensterTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun schliessen() = schliesseAlle()

    private val idee = Notiz("Idee", "Ein Text", "02.01.2026 – 10:00 Uhr")
    private val reise = Notiz("Reise", "Koffer", "03.01.2026 – 10:00 Uhr")

    /**
     * Index 0 is the button on the top card.
     */
    private fun gestartet(szenario: ActivityScenario<MainActivity>, knopf: String): Intent {
        compose.onAllNodesWithContentDescription(knopf)[0].performClick()
        compose.waitForIdle()
        return shadowOf(szenario.aktivitaet()).nextStartedActivity
    }

    @Test
    fun neuesFensterOeffnetDenEditorAufDemEintrag() {
        speichere(idee)
        val szenario = starte()
        val intent = gestartet(szenario, "Notiz in einem neuen Fenster üffnen")
        // Masking ignores any other flags; both of these must be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK, intent.flags and
            (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK))
        // The note is identified by its creation stamp.
        assertEquals(idee.datum, intent.getStringExtra("notiz_datum"))
        szenario.close()
        // Stored order changes before launch, so the window must find idee by its stamp, not by
        // its position.
        speichere(reise, idee)
        offen += ActivityScenario.launch<MainActivity>(intent)
        compose.onNodeWithText("Erstellt: ${idee.datum}").assertExists()
        compose.feld("Titel").assertExists()
        compose.onNodeWithText("Ein Text").assertExists()
    }

    @Test
    fun editorFensterSpeichertUndDasErsteZeigtEsWiederImVordergrund() {
        speichere(reise, idee)
        val erstes = starte()
        // The top card is reise, the newer of the two.
        val intent = gestartet(erstes, "Notiz im aktuellen fenster öffnen")
        assertEquals(EditorActivity::class.java.name, intent.component!!.className)
        // The edit button only stamps geaendert: a text note keeps its type and its 📝 button.
        compose.onNodeWithText("✅").assertDoesNotExist()
        // Clicking the button has already stamped the change time on the stored note.
        assertEquals(false, gespeichert()[0].geaendert.isBlank())
        // Sends the first window to the background while the editor runs.
        erstes.moveToState(Lifecycle.State.CREATED)
        val editor = ActivityScenario.launch<EditorActivity>(intent).also { offen += it }
        compose.feld("Koffer").assertExists()
        compose.feld("Titel").performTextReplacement("Reise nach Rom")
        compose.onNodeWithText("Speichern").performClick()
        compose.waitForIdle()
        assertEquals("Reise nach Rom", gespeichert()[0].titel)
        editor.close()
        // Back in the foreground, the list shows the title the editor saved.
        erstes.moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("Reise nach Rom").assertExists()
    }
}
