/*
 * Tests the note list and the editor from the user's side: creating, editing, leaving with and
 * without changes, ticking items on cards, pinning, sorting, searching, sharing, deleting and the
 * save error. Each test seeds storage with speichere, starts MainActivity and drives controls it
 * finds by text, by content description or through the helpers feld, neuKnopf and reihenfolge. It
 * then checks both the screen and gespeichert(). Back presses go through the activity's
 * OnBackPressedDispatcher, so the editor's own back handling runs. The last group pins the rules
 * for when saving is allowed and what counts as an unsaved change.
 */
package de.calrelin.notizen

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Every test here runs on a fixed 400 by 1600 dp screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class EintraegeTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun schliessen() = schliesseAlle()

    /**
     * Created later than einkauf, so by default its card sits above it.
     */
    private val idee = Notiz("Idee", "Ein Text", "02.01.2026 – 10:00 Uhr")
    /**
     * One done item and one open item, shown on the card as "1 von 2 erledigt".
     */
    private val einkauf = Notiz("Einkauf", "", "01.01.2026 – 10:00 Uhr", istCheckliste = true,
        punkte = listOf(ChecklistenPunkt("Milch", true), ChecklistenPunkt("Brot")))

    private fun klick(text: String) = compose.onNodeWithText(text).performClick()
    private fun beschreibung(text: String) = compose.onNodeWithContentDescription(text).performClick()
    /**
     * Waits for composition to settle, then sends the back press on the activity's thread, as the
     * system back button would.
     */
    private fun zurueck(szenario: androidx.test.core.app.ActivityScenario<MainActivity>) {
        compose.waitForIdle()
        szenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    }
    /**
     * The + button opens a choice of kind; art picks Notiz or Checkliste by its text.
     */
    private fun neu(art: String) {
        compose.neuKnopf().performClick()
        klick(art)
    }

    @Test
    fun neueNotizWirdGezeigtUndGespeichert() {
        val szenario = starte()
        neu("Notiz")
        compose.feld("Titel").performTextInput("Reise")
        compose.feld("Inhalt").performTextInput("Koffer packen")
        klick("Speichern")
        compose.onNodeWithText("Koffer packen").assertExists()
        assertEquals(listOf("Reise"), gespeichert().map { it.titel })
        // The note must still show after the activity is rebuilt.
        szenario.recreate()
        compose.onNodeWithText("Koffer packen").assertExists()
    }

    @Test
    fun neueChecklisteMitErledigtemPunkt() {
        starte()
        neu("Checkliste")
        compose.feld("Titel").performTextInput("Markt")
        // Blanks alone keep the add button disabled.
        compose.feld("Neuer Punkt").performTextInput("   ")
        compose.onNodeWithContentDescription("Punkt hinzufügen").assertIsNotEnabled()
        // Replacement clears the spaces typed before.
        compose.feld("Neuer Punkt").performTextReplacement("Äpfel")
        beschreibung("Punkt hinzufügen")
        compose.feld("Neuer Punkt").performTextInput("Birnen")
        beschreibung("Punkt hinzufügen")
        // The first toggleable node is the box of Äpfel, which marks that item done.
        compose.onAllNodes(isToggleable())[0].performClick()
        klick("Speichern")
        compose.onNodeWithText("1 von 2 erledigt").assertExists()
        compose.onNodeWithText("Birnen").assertExists()
        assertEquals(listOf(ChecklistenPunkt("Äpfel", true), ChecklistenPunkt("Birnen")), gespeichert()[0].punkte)
    }

    @Test
    fun bearbeitenFuelltDenEditorUndSpeichertDieAenderung() {
        speichere(idee)
        starte()
        // Tapping the card opens the editor already filled, so the content field is found by its
        // text "Ein Text".
        klick("Idee")
        compose.feld("Ein Text").performTextReplacement("Neuer Text")
        klick("Speichern")
        compose.onNodeWithText("Neuer Text").assertExists()
        compose.onNodeWithText("Geändert: Noch nicht geändert").assertDoesNotExist()
        val n = gespeichert().single()
        // The creation stamp stays as it was, while geaendert receives a new stamp.
        assertEquals(listOf("Neuer Text", idee.datum), listOf(n.inhalt, n.datum))
        assertTrue(n.geaendert.isNotBlank())
    }

    @Test
    fun editorVerlassenMitUndOhneAenderung() {
        speichere(idee)
        val szenario = starte()
        klick("Idee")
        // Nothing was changed, so back leaves the editor without a dialog.
        zurueck(szenario)
        compose.onNodeWithText("Speichern").assertDoesNotExist()

        klick("Idee")
        compose.feld("Titel").performTextReplacement("Idee 2")
        // "‹" is the editor's own back button; a changed title makes it ask first.
        klick("‹")
        compose.onNodeWithText("Ungespeicherte Änderungen").assertExists()
        // Keeping on editing closes only the dialog, and the editor stays open.
        klick("Weiter bearbeiten")
        compose.onNode(isDialog()).assertDoesNotExist()
        compose.onNodeWithText("Speichern").assertExists()
        // System back raises the same dialog as "‹".
        zurueck(szenario)
        klick("Änderungen verwerfen")
        compose.onNodeWithText("Speichern").assertDoesNotExist()
        assertEquals("Idee", gespeichert().single().titel)

        klick("Idee")
        compose.feld("Titel").performTextReplacement("Idee 3")
        klick("‹")
        klick("Änderungen speichern")
        compose.onNodeWithText("Idee 3").assertExists()
        assertEquals("Idee 3", gespeichert().single().titel)
    }

    @Test
    fun hakenAufDerKarteWirdGespeichert() {
        speichere(einkauf)
        starte()
        // Index 1 is the box of Brot on the card; ticking it there saves and stamps geaendert
        // without opening the editor.
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.onNodeWithText("2 von 2 erledigt").assertExists()
        val n = gespeichert().single()
        assertTrue(n.punkte[1].erledigt)
        assertTrue(n.geaendert.isNotBlank())
    }

    @Test
    fun angeheftetStehtInJederSortierungVorn() {
        speichere(idee, einkauf)
        starte()
        compose.reihenfolge("Idee", "Einkauf")
        // The second Anheften button belongs to Einkauf; storage keeps its order, so the stored
        // entry is still at index 1.
        compose.onAllNodesWithContentDescription("Anheften")[1].performClick()
        assertTrue(gespeichert()[1].angeheftet)
        // Each of the three sort options keeps the pinned card on top.
        for (option in listOf("Erstellt – neueste zuerst", "Geändert – neueste zuerst", "Titel A–Z")) {
            beschreibung("SORTIERUNG WÄHLEN")
            klick(option)
            compose.reihenfolge("Einkauf", "Idee")
        }
        // Einkauf now sits on top, so its button is at index 0.
        compose.onAllNodesWithContentDescription("Anheften")[0].performClick()
        assertFalse(gespeichert()[1].angeheftet)
        // The last sort chosen was Titel A–Z, where Einkauf comes before Idee anyway.
        compose.reihenfolge("Einkauf", "Idee")
        beschreibung("SORTIERUNG WÄHLEN")
        klick("Erstellt – neueste zuerst")
        compose.reihenfolge("Idee", "Einkauf")
    }

    @Test
    fun loeschenNurNachBestaetigung() {
        speichere(idee, einkauf)
        starte()
        // The first delete button belongs to the top card, Idee.
        compose.onAllNodesWithContentDescription("Löschen")[0].performClick()
        compose.onNodeWithText("Notiz löschen?").assertExists()
        klick("Abbrechen")
        assertEquals(2, gespeichert().size)
        compose.onAllNodesWithContentDescription("Löschen")[0].performClick()
        // Here "Löschen" is the confirm button inside the dialog.
        klick("Löschen")
        compose.onNodeWithText("Idee").assertDoesNotExist()
        assertEquals(listOf("Einkauf"), gespeichert().map { it.titel })
    }

    @Test
    fun sucheInTitelTextUndPunkten() {
        speichere(idee, einkauf, Notiz("Urlaub", "Strand", "03.01.2026 – 10:00 Uhr"))
        starte()
        // The search ignores case and looks in titles, content and checklist items; "BROT" finds
        // Einkauf only through its item Brot.
        for ((suche, treffer) in listOf("idee" to "Idee", "strand" to "Urlaub", "BROT" to "Einkauf")) {
            compose.feld("SUCHEN").performTextReplacement(suche)
            compose.onNodeWithText(treffer).assertExists()
            // Each visible card has one share button, so exactly one card must match.
            assertEquals(1, compose.onAllNodesWithContentDescription("Teilen").fetchSemanticsNodes().size)
        }
        compose.feld("SUCHEN").performTextReplacement("Zebra")
        compose.onNodeWithText("Keine Treffer.").assertExists()
        // Clearing the search restores every card in creation order: Urlaub 03.01, Idee 02.01,
        // Einkauf 01.01.
        beschreibung("SUCHE LÖSCHEN")
        compose.reihenfolge("Urlaub", "Idee", "Einkauf")
    }

    @Test
    fun sortierungNachErstelltGeaendertUndTitel() {
        // String order would put 31.12.2025 first; the stamps sort as times.
        speichere(
            Notiz("Beta", "", "31.12.2025 – 10:00 Uhr", geaendert = "05.01.2026 – 10:00 Uhr"),
            Notiz("Alpha", "", "02.01.2026 – 10:00 Uhr"),
            Notiz("Gamma", "", "03.01.2026 – 09:00 Uhr", geaendert = "04.01.2026 – 10:00 Uhr")
        )
        starte()
        // Created, newest first: Gamma 03.01.2026, Alpha 02.01.2026, Beta 31.12.2025.
        compose.reihenfolge("Gamma", "Alpha", "Beta")
        beschreibung("SORTIERUNG WÄHLEN")
        klick("Geändert – neueste zuerst")
        // Changed, newest first: Beta 05.01, Gamma 04.01, and Alpha, which has no change stamp,
        // comes last.
        compose.reihenfolge("Beta", "Gamma", "Alpha")
        beschreibung("SORTIERUNG WÄHLEN")
        klick("Titel A–Z")
        compose.reihenfolge("Alpha", "Beta", "Gamma")
    }

    @Test
    fun teilenStartetDieAuswahlMitDemText() {
        speichere(idee, einkauf)
        val szenario = starte()
        // Each click starts a chooser, which Robolectric records as the next started activity.
        val geteilt = listOf(0, 1).map { i ->
            compose.onAllNodesWithContentDescription("Teilen")[i].performClick()
            shadowOf(szenario.aktivitaet()).nextStartedActivity
        }
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_CHOOSER), geteilt.map { it.action })
        // The shared text is the title, a blank line and the content; a checklist lists its items
        // with ☑ or ☐, followed by its summary.
        assertEquals(
            listOf("Idee\n\nEin Text", "Einkauf\n\n☑ Milch\n☐ Brot\n\n1 von 2 erledigt"),
            geteilt.map { it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT) }
        )
    }

    @Test
    fun ueberDialogOeffnetUndSchliesst() {
        starte()
        beschreibung("MENÜ ÖFFNEN")
        klick("ÜBER MERKWERK:")
        compose.onNodeWithText("Über").assertExists()
        klick("Schließen")
        compose.onNode(isDialog()).assertDoesNotExist()
    }

    @Test
    fun speicherfehlerWennDerSpeicherDenEintragNichtMehrHaelt() {
        speichere(einkauf)
        starte()
        // Storage is overwritten behind the running screen, so the shown Einkauf no longer exists
        // there when its box is ticked.
        speichere(idee)
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.onNodeWithText("Speicherfehler").assertExists()
        klick("OK")
        compose.onNode(isDialog()).assertDoesNotExist()
        // The failed save leaves the overwritten storage as it is.
        assertEquals(listOf("Idee"), gespeichert().map { it.titel })
    }

    // ── The rules the jobs rest on ──

    @Test
    fun speichernNurMitTitelTextOderPunkt() {
        starte()
        neu("Notiz")
        // A title made of spaces does not enable saving.
        compose.feld("Titel").performTextInput("   ")
        compose.onNodeWithText("Speichern").assertIsNotEnabled()
        compose.feld("Inhalt").performTextInput("x")
        compose.onNodeWithText("Speichern").assertIsEnabled()
        // Leaving with content asks first; discarding clears the editor for the next step.
        klick("‹")
        klick("Änderungen verwerfen")
        neu("Checkliste")
        compose.onNodeWithText("Speichern").assertIsNotEnabled()
        // Text typed into Neuer Punkt alone enables saving a checklist.
        compose.feld("Neuer Punkt").performTextInput("Eier")
        compose.onNodeWithText("Speichern").assertIsEnabled()
    }

    @Test
    fun entfernterPunktFaelltWegOffenerKommtGetrimmtDazu() {
        starte()
        neu("Checkliste")
        for (punkt in listOf("Milch", "Brot")) {
            compose.feld("Neuer Punkt").performTextInput(punkt)
            beschreibung("Punkt hinzufügen")
        }
        // Removes the second item, Brot.
        compose.onAllNodesWithContentDescription("Punkt entfernen")[1].performClick()
        // Text left in the field is saved as a trimmed item at the end of the list.
        compose.feld("Neuer Punkt").performTextInput("  Eier ")
        klick("Speichern")
        assertEquals(listOf(ChecklistenPunkt("Milch"), ChecklistenPunkt("Eier")), gespeichert().single().punkte)
    }

    @Test
    fun wasAlsUngespeicherteAenderungZaehlt() {
        speichere(einkauf)
        val szenario = starte()
        neu("Notiz")
        // An untouched new note is left without any prompt.
        zurueck(szenario)
        compose.onNodeWithText("Speichern").assertDoesNotExist()
        // A single space is a change, though it cannot be saved.
        neu("Notiz")
        compose.feld("Titel").performTextInput(" ")
        zurueck(szenario)
        // The dialog appears, but saving stays disabled because a blank note cannot be stored.
        compose.onNodeWithText("Änderungen speichern").assertIsNotEnabled()
        klick("Änderungen verwerfen")
        // Text left in "Neuer Punkt" of a stored checklist is a change.
        klick("Einkauf")
        compose.feld("Neuer Punkt").performTextInput("Eier")
        zurueck(szenario)
        compose.onNodeWithText("Ungespeicherte Änderungen").assertExists()
    }

    @Test
    fun unlesbarerZeitstempelSortiertZuletzt() {
        // "gestern" cannot be read as a time, so it sorts below even an old date.
        speichere(Notiz("Kaputt", "", "gestern"), Notiz("Alt", "", "01.01.2020 – 10:00 Uhr"))
        starte()
        compose.reihenfolge("Alt", "Kaputt")
    }
}
