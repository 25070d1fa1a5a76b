/*
 * Composables that fill the start screen's dialogs, all driven by MutableState holders the caller
 * passes in and owns. The restore preview compares the backup's counts with the current list and
 * warns that the list will be replaced. Its confirm button writes the import through
 * eintraegeAktualisieren and, on success, clears the preview and search before raising a message
 * via meldung. The remaining buttons only reset their state to null or false.
 */
package de.calrelin.notizen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Dialog contents and buttons of the start screen's restore, message and info dialogs.
@Composable
private fun notizenStartseiteInhalt(anzahlNotizen: Int, anzahlChecklisten: Int, notizen: SnapshotStateList<Notiz>) {
    // The current count is read from notizen.size at composition, so with 5 entries present the
    // warning says those 5 will be replaced.
    Column {
        Text("Die ausgewählte Datensicherung enthält:")
        Spacer(Modifier.height(12.dp))
        Text(
            text = "$anzahlNotizen Notizen",
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "$anzahlChecklisten Checklisten",
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = "Achtung: Deine derzeit vorhandenen ${notizen.size} Einträge werden vollständig " +
                "durch die Datensicherung ersetzt.",
            color = Bordeaux,
            fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.height(12.dp))
        Text("Erstelle vorher eine aktuelle Datensicherung, wenn Du Deine vorhandenen Einträge behalten möchtest.")
    }
}
@Composable
private fun notizenStartseiteImportButton(
    importDaten: List<Notiz>,
    context: android.content.Context,
    notizen: SnapshotStateList<Notiz>,
    speicherFehler: MutableState<Boolean>,
    importVorschau: MutableState<List<Notiz>?>,
    suche: MutableState<String>,
    meldungTitel: MutableState<String>,
    meldungText: MutableState<String>,
    meldungAnzeigen: MutableState<Boolean>
) {
    TextButton(
        onClick = {
            // The backup replaces all existing entries
            if (eintraegeAktualisieren(context, notizen, speicherFehler, importDaten)) {
                // The preview and search text are reset only after eintraegeAktualisieren returns
                // true, and the message reports importDaten.size, the full import count.
                importVorschau.value = null
                suche.value = ""
                meldung(
                    meldungTitel,
                    meldungText,
                    meldungAnzeigen,
                    "Wiederherstellung erfolgreich",
                    "${importDaten.size} Einträge wurden erfolgreich wiederhergestellt."
                )
            } else {
                // On false only the preview is dropped, while the search text is kept and no
                // message is raised.
                importVorschau.value = null
            }
        }
    ) {
        Text("Einträge wiederherstellen")
    }
}
@Composable
private fun notizenStartseiteVorschauLeeren(importVorschau: MutableState<List<Notiz>?>) {
    // Resetting importVorschau to null discards the loaded backup without touching notizen.
    TextButton(
        onClick = {
            importVorschau.value = null
        }
    ) {
        Text("Vorschau leeren")
    }
}
@Composable
private fun notizenStartseiteMeldungTitel(meldungTitel: MutableState<String>) {
    Text(meldungTitel.value)
}
@Composable
private fun notizenStartseiteMeldungText(meldungText: MutableState<String>) {
    Text(meldungText.value)
}
@Composable
private fun notizenStartseiteMeldungAnzeigenButton(meldungAnzeigen: MutableState<Boolean>) {
    // Dismissing resets only the flag, so title and text keep their values until meldung sets new
    // ones.
    TextButton(
        onClick = {
            meldungAnzeigen.value = false
        }
    ) {
        Text("OK")
    }
}
@Composable
private fun notizenStartseiteInfoSchliessen(infoAnzeigen: MutableState<Boolean>) {
    TextButton(
        onClick = {
            infoAnzeigen.value = false
        }
    ) {
        Text("Schließen")
    }
}
/**
 * Colour of the replacement warning, its only use in this file.
 */
private val Bordeaux = Color(0xFF7F1734)
