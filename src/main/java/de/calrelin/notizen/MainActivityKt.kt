/*
 * Four composables each draw a small icon on a fixed-size Canvas, placing every point as a
 * fraction of the canvas width and height so the shape scales with the requested dp size. Share,
 * sort and menu always paint in the shared Bordeaux colour. The pin icon picks Bordeaux or gray
 * from its flag. Nothing else is shared between them.
 */
package de.calrelin.notizen

import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Icon symbols (share, pin, sort and menu) drawn on a Canvas.

// ── Teilen-Symbol (Netzwerk in Bordeaux, als Canvas gezeichnet) ─────────
@Composable
fun TeilenSymbol() {
    Canvas(Modifier.size(22.dp)) {
        val w = size.width
        val h = size.height
        val linie = 1.8.dp.toPx()
        val punkt = 3.dp.toPx()
        // Positions are fractions of the 22 dp canvas, so the left node lands at about (4.4, 11)
        // dp and the right nodes at about (17.16, 3.52) and (17.16, 18.48) dp.
        val links = Offset(w * 0.20f, h * 0.50f)
        val oben = Offset(w * 0.78f, h * 0.16f)
        val unten = Offset(w * 0.78f, h * 0.84f)
        drawLine(Bordeaux, links, oben, strokeWidth = linie, cap = StrokeCap.Round)
        drawLine(Bordeaux, links, unten, strokeWidth = linie, cap = StrokeCap.Round)
        // The dots are drawn after the lines so they cover the rounded line ends.
        drawCircle(Bordeaux, radius = punkt, center = links)
        drawCircle(Bordeaux, radius = punkt, center = oben)
        drawCircle(Bordeaux, radius = punkt, center = unten)
    }
}

// ── Anheften-Symbol (angeheftet = Bordeaux, sonst grau) ────────────────
@Composable
fun AnheftenSymbol(angeheftet: Boolean) {
    Canvas(Modifier.size(22.dp)) {
        val farbe = if (angeheftet) Bordeaux else Color.Gray
        val w = size.width
        val h = size.height
        val stift = 1.8.dp.toPx()
        // The needle runs from 65% to 95% of the height, below the head rectangle (12% to 54%),
        // and starts at the crossbar drawn at 65%.
        drawLine(farbe, Offset(w * 0.50f, h * 0.65f), Offset(w * 0.50f, h * 0.95f), strokeWidth = stift, cap = StrokeCap.Round)
        drawRect(farbe, topLeft = Offset(w * 0.32f, h * 0.12f), size = androidx.compose.ui.geometry.Size(w * 0.36f, h * 0.42f),
            style = androidx.compose.ui.graphics.drawscope.Stroke(width = stift))
        drawLine(farbe, Offset(w * 0.18f, h * 0.65f), Offset(w * 0.82f, h * 0.65f), strokeWidth = stift, cap = StrokeCap.Round)
        // The filled rectangle uses the same bounds as the outline and is painted after it, so an
        // unpinned icon stays hollow.
        if (angeheftet) {
            // Markierung „angeheftet“: gefüllte Innenfläche
            drawRect(farbe, topLeft = Offset(w * 0.32f, h * 0.12f), size = androidx.compose.ui.geometry.Size(w * 0.36f, h * 0.42f))
        }
    }
}

// ── Sortier-Symbol (drei absteigende Balken in Bordeaux) ───────────────
@Composable
fun SortierSymbol() {
    Canvas(Modifier.size(24.dp)) {
        val w = size.width
        val h = size.height
        val linie = 2.dp.toPx()
        // All bars start at 10% of the width and end at 90%, 65% and 40%, which is about 19.2,
        // 13.2 and 7.2 dp long on 24 dp.
        drawLine(Bordeaux, Offset(w * 0.10f, h * 0.20f), Offset(w * 0.90f, h * 0.20f), strokeWidth = linie, cap = StrokeCap.Round)
        drawLine(Bordeaux, Offset(w * 0.10f, h * 0.50f), Offset(w * 0.65f, h * 0.50f), strokeWidth = linie, cap = StrokeCap.Round)
        drawLine(Bordeaux, Offset(w * 0.10f, h * 0.80f), Offset(w * 0.40f, h * 0.80f), strokeWidth = linie, cap = StrokeCap.Round)
    }
}

// ── Menü-Symbol (drei vertikale Punkte in Bordeaux) ────────────────────
@Composable
fun MenueSymbol() {
    Canvas(Modifier.size(24.dp)) {
        val radius = 1.9.dp.toPx()
        // The dots sit on the vertical centre line at 20%, 50% and 80% of the height, which is
        // 4.8, 12 and 19.2 dp on 24 dp.
        listOf(0.20f, 0.50f, 0.80f).forEach { y ->
            drawCircle(Bordeaux, radius = radius, center = Offset(size.width / 2f, size.height * y))
        }
    }
}

/*
 * Builds the header of the notes screen, and its content depends on editorAnzeigen. In editor mode
 * it shows a back arrow and a title for a note or a checklist. On the home screen it shows the app
 * title, a search field, a sort menu and a main menu. The caller owns all state and passes it in
 * as MutableState or SnapshotStateList objects, so every click here only writes to those holders
 * and the caller's recomposition reacts to it. Each menu opens by setting its Boolean flag and
 * closes by resetting it, either on dismiss or after an item's action.
 */
// Kopfbereich der Startseite mit Titel, Suche, Sortierung und Import/Export-Menü.
@Composable
fun notizenStartseiteKopfleiste(
    editorAnzeigen: MutableState<Boolean>,
    notizen: androidx.compose.runtime.snapshots.SnapshotStateList<Notiz>,
    checklistenPunkte: androidx.compose.runtime.snapshots.SnapshotStateList<ChecklistenPunkt>,
    bearbeitungsIndex: MutableState<Int>,
    titel: MutableState<String>,
    inhalt: MutableState<String>,
    neuerPunkt: MutableState<String>,
    istCheckliste: MutableState<Boolean>,
    ungespeichertAnzeigen: MutableState<Boolean>,
    suche: MutableState<String>,
    sortierMenue: MutableState<Boolean>,
    sortierOptionen: List<String>,
    sortierung: MutableState<Int>,
    hauptMenue: MutableState<Boolean>,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    exportDaten: MutableState<List<Notiz>?>,
    infoAnzeigen: MutableState<Boolean>,
) {
    // Diese Column ist eine Spalte. Ihre Inhalte stehen untereinander.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Bordeaux)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Diese Row ist eine Reihe. Ihre Inhalte stehen nebeneinander.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(76.dp)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The back arrow appears only while the editor is open. Its click handler changes no
            // state itself, so anything that closes the editor must happen inside
            // editorSchliessen.
            if (editorAnzeigen.value) {
                Text(
                    text = "‹",
                    modifier = Modifier
                        .clickable {
                            // The arguments are passed by position, so their order must match the
                            // parameter order of editorSchliessen.
                            editorSchliessen(
                                notizen,
                                checklistenPunkte,
                                bearbeitungsIndex,
                                titel,
                                inhalt,
                                neuerPunkt,
                                istCheckliste,
                                ungespeichertAnzeigen,
                                editorAnzeigen
                            )
                        }
                        .padding(end = 16.dp),
                    color = Color.White,
                    fontSize = 34.sp
                )
            }

            // Die Startseite zeigt "Merkwerk" als Titel.
            Text(
                text = if (!editorAnzeigen.value) "Merkwerk" else if (istCheckliste.value) "Checkliste" else "Notiz",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 22.sp
            )

            // The logo is boxed to 130 by 64 dp, and ContentScale.Fit scales it to fit inside
            // without cropping while keeping its aspect ratio. The title's weight(1f) gives all
            // remaining row width to the text, which keeps the logo at the right edge.
            Image(
                painter = painterResource(R.drawable.calrelin_logo),
                contentDescription = "VERLAG.EXAMPLE",
                modifier = Modifier
                    .width(130.dp)
                    .height(64.dp),
                contentScale = ContentScale.Fit
            )
        }

        // The search, sort and menu controls exist only on the home screen. While the editor is
        // open this whole row leaves the composition, so its menus cannot be shown even if their
        // flags are true.
        if (!editorAnzeigen.value) {
            // Diese Row ist eine Reihe. Ihre Inhalte stehen nebeneinander.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    // Hintergrund der Suchleiste.
                    .background(Hintergrund)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The field is fully controlled: it shows suche.value and writes every keystroke
                // back. Clearing suche anywhere else therefore also empties the field.
                OutlinedTextField(
                    // Hier wird der aktuelle Wert in die Suchleiste geschrieben.
                    value = suche.value,
                    // Hier wird der neue Wert wieder gespeichert.
                    onValueChange = { wert -> suche.value = wert },
                    modifier = Modifier.weight(1f),
                    label = { Text("SUCHEN") },
                    singleLine = true,
                    trailingIcon = {
                        // Das Clear-Icon setzt nur die Suche zurück.
                        IconButton(onClick = { suche.value = "" }) {
                            // The clear button only resets suche and leaves the sort order and the
                            // menus untouched.
                            Icon(
                                // Das Clear-Icon ist ein × für Suche löschen.
                                imageVector = Icons.Default.Clear,
                                contentDescription = "SUCHE LÖSCHEN"
                            )
                        }
                    }
                )

                Spacer(Modifier.width(4.dp))

                // The Box wraps the button and the menu together so the DropdownMenu is positioned
                // relative to this button.
                Box(contentAlignment = Alignment.TopStart) {
                    // Hier wird das Verhalten des IconButton festgelegt.
                    IconButton(
                        onClick = { sortierMenue.value = true },
                        modifier = Modifier.semantics {
                            // The label is set on the button through semantics and the inner
                            // icon's description is null, so screen readers announce the action
                            // once rather than twice.
                            contentDescription = "SORTIERUNG WÄHLEN"
                        }
                    ) {
                        Icon(
                            // Der Sortier-Button nutzt Icons.Default.Refresh.
                            imageVector = Icons.Default.Refresh,
                            contentDescription = null
                        )
                    }

                    // Visibility is driven only by sortierMenue. Tapping outside the menu or
                    // pressing back calls onDismissRequest, which resets the flag.
                    DropdownMenu(
                        expanded = sortierMenue.value,
                        onDismissRequest = { sortierMenue.value = false }
                    ) {
                        // The chosen option's index becomes sortierung, so the order of
                        // sortierOptionen must match the code that reads sortierung. Picking the
                        // current option again just rewrites the same value and closes the menu.
                        sortierOptionen.forEachIndexed { index, option ->
                            // Hier wird das Verhalten des DropdownMenuItem festgelegt.
                            DropdownMenuItem(
                                text = { Text(option) },
                                onClick = {
                                    sortierung.value = index
                                    sortierMenue.value = false
                                }
                            )
                        }
                    }
                }

                Box(contentAlignment = Alignment.TopStart) {
                    // Hier wird das Verhalten des IconButton festgelegt.
                    IconButton(
                        onClick = { hauptMenue.value = true },
                        modifier = Modifier.semantics {
                            // This follows the same pattern as the sort button: the description is
                            // on the button and the icon's description is null.
                            contentDescription = "MENÜ ÖFFNEN"
                        }
                    ) {
                        Icon(
                            // Das Menü-Icon heißt im UI-Code Icons.Default.MoreVert.
                            imageVector = Icons.Default.MoreVert,
                            contentDescription = null
                        )
                    }

                    // Open and closed only through hauptMenue, the same way as the sort menu.
                    DropdownMenu(
                        expanded = hauptMenue.value,
                        onDismissRequest = { hauptMenue.value = false }
                    ) {
                        DropdownMenuItem(
                            text = { Text("EXPORTIEREN") },
                            // Hier wird das Verhalten des DropdownMenuItem festgelegt.
                            onClick = {
                                // Snapshot of the entries that the export result writes out
                                exportDaten.value = notizen.toList()
                                try {
                                    exportLauncher.launch("merkwerk-backup.verlag")
                                } catch (e: ActivityNotFoundException) {
                                    try {
                                        exportLauncher.launch("*/*")
                                    } catch (fallbackError: ActivityNotFoundException) {
                                        hauptMenue.value = false
                                    }
                                }
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("IMPORTIEREN") },
                            // Hier wird das Verhalten des DropdownMenuItem festgelegt.
                            onClick = {
                                try {
                                    importLauncher.launch(arrayOf("application/octet-stream"))
                                } catch (e: ActivityNotFoundException) {
                                    try {
                                        importLauncher.launch(arrayOf("*/*"))
                                    } catch (fallbackError: ActivityNotFoundException) {
                                        hauptMenue.value = false
                                    }
                                }
                            }
                        )
                        // The menu closes before infoAnzeigen is raised, so this click never
                        // leaves the dropdown and the info display requested at the same time.
                        DropdownMenuItem(
                            text = { Text("ÜBER MERKWERK:") },
                            // Hier wird das Verhalten des DropdownMenuItem festgelegt.
                            onClick = {
                                hauptMenue.value = false
                                infoAnzeigen.value = true
                            }
                        )
                    }
                }
            }
        }

    }
}

/*
 * Composables that fill the start screen's dialogs, all driven by MutableState holders the caller
 * passes in and owns. The restore preview compares the backup's counts with the current list and
 * warns that the list will be replaced. Its confirm button writes the import through
 * eintraegeAktualisieren and, on success, clears the preview and search before raising a message
 * via meldungSetzen. The remaining buttons only reset their state to null or false.
 */
// Dialog contents and buttons of the start screen's restore, message and info dialogs.
@Composable
private fun notizenStartseiteVorschauInhalt(anzahlNotizen: Int, anzahlChecklisten: Int, notizen: SnapshotStateList<Notiz>) {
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
                meldungSetzen(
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
fun notizenStartseiteInfoSchliessen(infoAnzeigen: MutableState<Boolean>) {
    TextButton(
        onClick = {
            infoAnzeigen.value = false
        }
    ) {
        Text("Schließen")
    }
}

