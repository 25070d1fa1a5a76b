/*
 * Builds the header of the notes screen, and its content depends on editorAnzeigen. In editor mode
 * it shows a back arrow and a title for a note or a checklist. On the home screen it shows the app
 * title, a search field, a sort menu and a main menu. The caller owns all state and passes it in
 * as MutableState or SnapshotStateList objects, so every click here only writes to those holders
 * and the caller's recomposition reacts to it. Each menu opens by setting its Boolean flag and
 * closes by resetting it, either on dismiss or after an item's action.
 */
package de.calrelin.notizen

import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Farben der App.
val Bordeaux = Color(0xFF7F1734)
/**
 * Light grey used behind the search row, so that row stands apart from the Bordeaux header above
 * it.
 */
val Hintergrund = Color(0xFFF5F5F5)

// Kopfbereich der Startseite mit Titel, Suche, Sortierung und Import/Export-Menü.
@Composable
private fun notizenStartseiteContent(
    editorAnzeigen: MutableState<Boolean>,
    notizen: androidx.compose.runtime.snapshots.SnapshotStateList<Notiz>,
    checklistenPunkte: androidx.compose.runtime.snapshots.SnapshotStateList<Punkt>,
    bearbeitungsIndex: MutableState<Int>,
    titel: MutableState<String>,
    inhalt: MutableState<String>,
    neuerPunkt: MutableState<String>,
    istCheckliste: MutableState<Boolean>,
    ungespeichertAnzeigen: MutableState<Boolean>,
    suche: MutableState<String>,
    sortierMenue: MutableState<Boolean>,
    sortierOptionen: List<String>,
    sortierung: MutableState<String>,
    hauptMenue: MutableState<Boolean>,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importLauncher: ManagedActivityResultLauncher<String, Uri?>,
    exportDaten: MutableState<String>,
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
            // speichereAktuelleEingabe.
            if (editorAnzeigen.value) {
                Text(
                    text = "‹",
                    modifier = Modifier
                        .clickable {
                            // The arguments are passed by position, so their order must match the
                            // parameter order of speichereAktuelleEingabe.
                            speichereAktuelleEingabe(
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
                        // The chosen option string itself becomes sortierung, so any code that
                        // reads sortierung must compare against the same strings listed in
                        // sortierOptionen. Picking the current option again just rewrites the same
                        // value and closes the menu.
                        sortierOptionen.forEach { option ->
                            // Hier wird das Verhalten des DropdownMenuItem festgelegt.
                            DropdownMenuItem(
                                text = { Text(option) },
                                onClick = {
                                    sortierung.value = option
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
                                try {
                                    exportLauncher.launch("merkwerk-backup.verlag")
                                } catch (e: ActivityNotFoundException) {
                                    try {
                                        exportLauncher.launch("*/*")
                                    } catch (fallbackError: ActivityNotFoundException) {
                                        exportDaten.value = buildExportPayload(notizen)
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
                                    importLauncher.launch("application/octet-stream")
                                } catch (e: ActivityNotFoundException) {
                                    try {
                                        importLauncher.launch("*/*")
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
