/*
 * Composable buttons and small helpers that write back into state holders owned by the caller,
 * which reacts to the changed values. A deletion index of -1 and an import preview of null both
 * mean nothing is pending. Deletion works on a copy of the list and hands the result to
 * eintraegeAktualisieren together with the save error flag.
 */
package de.calrelin.notizen

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

// Buttons and click handlers of the note start screen: confirming or cancelling a deletion,
// closing the save error dialog, choosing between a new note and a new checklist, and
// discarding the import preview.

@Composable
private fun LoeschenBestaetigenButton(
    context: Context,
    notizen: SnapshotStateList<Notiz>,
    loeschIndex: MutableState<Int>,
    speicherFehler: MutableState<Boolean>,
) {
    // Copies the list first so the shown list only changes through eintraegeAktualisieren. The
    // index must lie within the list, or removeAt throws; with three entries and index 1, entries
    // 0 and 2 remain.
    TextButton(onClick = {
        val aktualisiert = notizen.toMutableList()
        aktualisiert.removeAt(loeschIndex.value)
        eintraegeAktualisieren(context, notizen, speicherFehler, aktualisiert)
        loeschIndex.value = -1
    }) {
        Text("Löschen")
    }
}

@Composable
private fun LoeschenAbbrechenButton(loeschIndex: MutableState<Int>) {
    // Cancelling only resets the index to -1 and leaves the list untouched.
    TextButton(onClick = { loeschIndex.value = -1 }) {
        Text("Abbrechen")
    }
}

/**
 * Has the same effect as the OK button's click handler, but outside a composable.
 */
private fun speicherFehlerSchliessen(speicherFehler: MutableState<Boolean>) {
    speicherFehler.value = false
}

@Composable
private fun SpeicherFehlerOkButton(speicherFehler: MutableState<Boolean>) {
    TextButton(onClick = { speicherFehler.value = false }) {
        Text("OK")
    }
}

private fun auswahlSchliessen(auswahlAnzeigen: MutableState<Boolean>) {
    auswahlAnzeigen.value = false
}

// Offers a new plain note (false) or a new checklist (true).
@Composable
private fun EintragsArtAuswahl(
    checklistenPunkte: SnapshotStateList<String>,
    titel: MutableState<String>,
    inhalt: MutableState<String>,
    datum: MutableState<String>,
    bearbeitungsIndex: MutableState<Int>,
    istCheckliste: MutableState<Boolean>,
    neuerPunkt: MutableState<String>,
    ungespeichertAnzeigen: MutableState<Boolean>,
    auswahlAnzeigen: MutableState<Boolean>,
    editorAnzeigen: MutableState<Boolean>,
) {
    Column {
        // Both buttons pass the same ten state holders and differ only in the final Boolean.
        TextButton(onClick = {
            neuenEintragOeffnen(
                checklistenPunkte, titel, inhalt, datum, bearbeitungsIndex, istCheckliste,
                neuerPunkt, ungespeichertAnzeigen, auswahlAnzeigen, editorAnzeigen, false,
            )
        }) {
            Text("Notiz")
        }
        TextButton(onClick = {
            neuenEintragOeffnen(
                checklistenPunkte, titel, inhalt, datum, bearbeitungsIndex, istCheckliste,
                neuerPunkt, ungespeichertAnzeigen, auswahlAnzeigen, editorAnzeigen, true,
            )
        }) {
            Text("Checkliste")
        }
    }
}

@Composable
private fun AuswahlAbbrechenButton(auswahlAnzeigen: MutableState<Boolean>) {
    // Closing the chooser leaves the editor state as it was.
    TextButton(onClick = { auswahlAnzeigen.value = false }) {
        Text("Abbrechen")
    }
}

/**
 * Setting the preview back to null discards the loaded notes without adding any of them.
 */
private fun importVorschauVerwerfen(importVorschau: MutableState<List<Notiz>?>) {
    importVorschau.value = null
}
