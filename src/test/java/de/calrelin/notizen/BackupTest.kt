/*
 * Tests backup export and import through the main menu under Robolectric. Each test stores notes,
 * starts the main window, picks EXPORTIEREN or IMPORTIEREN, and answers the file picker with a
 * temporary file or with a cancel. The JSON helpers build backup documents with app,
 * formatVersion, anzahl and eintraege fields, which an import must accept or reject as a whole.
 * Assertions check both the dialogs on screen and the stored list read back through gespeichert().
 * The @After hook closes every window a test opened, so menue can take offen.last() as the current
 * window.
 */
package de.calrelin.notizen

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Robolectric runs the activity on the JVM; the qualifiers fix the screen at 400 by 1600 dp for
 * every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class BackupTest {
    /**
     * An empty compose rule starts no activity of its own; the windows come from starte(), and the
     * rule finds their compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Holds both export targets and import files; abgebrochenerExportSchreibtNichts counts its
     * files, so only files a test creates may land here.
     */
    @get:Rule
    val ordner = TemporaryFolder()

    @After
    fun schliessen() = schliesseAlle()

    /**
     * The note already stored before an import; it must stay unchanged on failure and end up
     * behind the imported entries on success.
     */
    private val alt = Notiz("Alt", "bleibt", "01.01.2026 – 10:00 Uhr")
    /**
     * Covers a pinned text note with a change stamp, a checklist with one done and one open item,
     * and a plain note, so the export has to write every field.
     */
    private val drei = listOf(
        Notiz("Idee", "Text", "02.01.2026 – 10:00 Uhr", geaendert = "03.01.2026 – 11:00 Uhr", angeheftet = true),
        Notiz("Einkauf", "", "04.01.2026 – 10:00 Uhr", istCheckliste = true,
            punkte = listOf(ChecklistenPunkt("Milch", true), ChecklistenPunkt("Brot"))),
        Notiz("Reise", "Koffer", "05.01.2026 – 10:00 Uhr")
    )

    // Picks the main menu's item, then answers the file picker that it starts with datei.
    private fun menue(eintrag: String, datei: File?) {
        // Taken before clicking, so the picker result is delivered to the window whose menu was
        // used.
        val szenario = offen.last()
        compose.onNodeWithContentDescription("MENÜ ÖFFNEN").performClick()
        compose.onNodeWithText(eintrag).performClick()
        compose.waitForIdle()
        szenario.onActivity { a ->
            val auswahl = shadowOf(a).nextStartedActivityForResult
            val antwort = datei?.let { Intent().setData(Uri.fromFile(it)) }
            // A null file acts as a cancel with no data; otherwise RESULT_OK carries the file URI,
            // as a real picker would.
            shadowOf(a).receiveResult(auswahl.intent, if (datei == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, antwort)
        }
    }

    /**
     * The defaults give a valid header, and each parameter can break one field: another app name,
     * a formatVersion of any type, or an anzahl that differs from the array length.
     */
    private fun sicherung(eintraege: JSONArray, app: Any = "Merkwerk", version: Any = 1, anzahl: Int = eintraege.length()) =
        JSONObject().put("app", app).put("formatVersion", version).put("anzahl", anzahl).put("eintraege", eintraege)

    /**
     * One entry carrying every field the export writes; checklist items arrive as a JSON array of
     * text and erledigt.
     */
    private fun eintrag(titel: String, checkliste: Boolean = false, punkte: JSONArray = JSONArray()) =
        JSONObject().put("titel", titel).put("inhalt", "").put("datum", "06.01.2026 – 10:00 Uhr").put("geaendert", "")
            .put("istCheckliste", checkliste).put("punkte", punkte).put("angeheftet", false)

    /**
     * Two notes and one checklist whose item Eier is done; the preview counts this as 2 Notizen
     * and 1 Checkliste.
     */
    private val gueltig = sicherung(JSONArray().put(eintrag("Neu 1")).put(eintrag("Neu 2"))
        .put(eintrag("Neu 3", true, JSONArray().put(JSONObject().put("text", "Eier").put("erledigt", true)))))

    private fun datei(text: String) = ordner.newFile().apply { writeText(text) }

    @Test
    fun exportSchreibtAlleEintraegeMitAllenFeldern() {
        speichere(*drei.toTypedArray())
        starte()
        // The target exists empty beforehand; the picker answer points at it and the export
        // overwrites it.
        val ziel = ordner.newFile()
        menue("EXPORTIEREN", ziel)
        compose.onNodeWithText("Datensicherung erstellt").assertExists()
        compose.onNodeWithText("3 Einträge wurden erfolgreich gesichert.").assertExists()
        val json = JSONObject(ziel.readText())
        assertEquals(listOf("Merkwerk", 1, 3), listOf(json.getString("app"), json.getInt("formatVersion"), json.getInt("anzahl")))
        val e = json.getJSONArray("eintraege")
        // Entries keep the stored order: Idee, Einkauf, Reise.
        assertEquals(listOf("Idee", "Einkauf", "Reise"), List(3) { e.getJSONObject(it).getString("titel") })
        val idee = e.getJSONObject(0)
        assertEquals(
            listOf("Text", "02.01.2026 – 10:00 Uhr", "03.01.2026 – 11:00 Uhr", false, true),
            listOf(idee.get("inhalt"), idee.get("datum"), idee.get("geaendert"), idee.get("istCheckliste"), idee.get("angeheftet"))
        )
        val milch = e.getJSONObject(1).getJSONArray("punkte").getJSONObject(0)
        assertEquals(listOf("Milch", true), listOf(milch.get("text"), milch.get("erledigt")))
    }

    @Test
    fun abgebrochenerExportSchreibtNichts() {
        speichere(*drei.toTypedArray())
        starte()
        menue("EXPORTIEREN", null)
        compose.onNodeWithText("Datensicherung erstellt").assertDoesNotExist()
        // ordner stays empty because the cancel path creates no file, and this test creates none
        // itself.
        assertEquals(0, ordner.root.listFiles()!!.size)
    }

    @Test
    fun importZeigtVorschauUndStelltDieEintraegeVoran() {
        speichere(alt)
        starte()
        // A leading byte-order mark is read past.
        menue("IMPORTIEREN", datei("\uFEFF" + gueltig))
        compose.onNodeWithText("• 2 Notizen", substring = true).assertExists()
        // The trailing line break makes the match fail on any longer word after Checkliste, so the
        // singular form must end its line.
        compose.onNodeWithText("• 1 Checkliste\n", substring = true).assertExists()
        compose.onNodeWithText("Importieren").performClick()
        compose.onNodeWithText("Es wurden 2 Notizen und 1 Checkliste importiert.").assertExists()
        // Imported entries go in front in file order, and the old note follows.
        assertEquals(listOf("Neu 1", "Neu 2", "Neu 3", "Alt"), gespeichert().map { it.titel })
        assertEquals(listOf(ChecklistenPunkt("Eier", true)), gespeichert()[2].punkte)
    }

    @Test
    fun abgebrochenerImportLaesstDieListe() {
        speichere(alt)
        starte()
        menue("IMPORTIEREN", datei(gueltig.toString()))
        // Cancelling the preview must leave both the screen and the storage untouched.
        compose.onNodeWithText("Abbrechen").performClick()
        compose.onNodeWithText("Neu 1").assertDoesNotExist()
        assertEquals(listOf("Alt"), gespeichert().map { it.titel })
    }

    @Test
    fun ungueltigeSicherungAendertNichts() {
        speichere(alt)
        starte()
        // Each string breaks one rule: another app, format version 2, anzahl 2 for a single entry,
        // angeheftet as the string "ja" instead of a boolean, and a valid backup padded with
        // spaces to 20 971 521 characters, which is more than 20 MiB.
        val ungueltig = listOf(
            sicherung(JSONArray().put(eintrag("X")), app = "Anderes").toString(),
            sicherung(JSONArray().put(eintrag("X")), version = 2).toString(),
            sicherung(JSONArray().put(eintrag("X")), anzahl = 2).toString(),
            sicherung(JSONArray().put(eintrag("X").put("angeheftet", "ja"))).toString(),
            gueltig.toString().padEnd(20 * 1024 * 1024 + 1)
        )
        // All five run in the same window; each failure is dismissed with OK before the next
        // import begins.
        for (text in ungueltig) {
            menue("IMPORTIEREN", datei(text))
            compose.onNodeWithText("Wiederherstellung fehlgeschlagen").assertExists()
            compose.onNodeWithText("OK").performClick()
            compose.onNodeWithText("Notizen importieren?").assertDoesNotExist()
            assertEquals(listOf("Alt"), gespeichert().map { it.titel })
        }
    }
}
