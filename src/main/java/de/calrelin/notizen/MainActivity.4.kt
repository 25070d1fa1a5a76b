/*
 * Builds the notes screen's controls: a search field, a sort menu, an overflow menu with export,
 * import and info entries, and an add button. None of these composables owns state. Each one reads
 * and writes MutableState holders passed in by the caller, so what is shown follows the caller's
 * values, and clicks report back only by setting them. Menus open when their Boolean is set to
 * true, and every menu item closes its menu before acting. The sort index chosen here is only
 * stored; applying it is left to whoever reads sortierung.
 */
package de.calrelin.notizen

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight

/**
 * Accent colour shared by the selected sort option's text and the add button's background.
 */
private val Bordeaux = Color(0xFF7F1734)

/**
 * Two-way binding: every keystroke writes the full new text into suche, so the field also reflects
 * values reset elsewhere.
 */
@Composable
private fun SuchFeld(suche: MutableState<String>) {
    OutlinedTextField(
        value = suche.value,
        onValueChange = { suche.value = it },
        trailingIcon = {
            // Clear button only while a search term is entered
            if (suche.value.isNotEmpty()) {
                // Clearing to empty also hides this button on the next recomposition, because the
                // condition above then fails.
                IconButton(onClick = { suche.value = "" }) { Icon(Icons.Default.Clear, null) }
            }
        },
    )
}

@Composable
private fun SortierMenue(
    sortierOptionen: List<String>,
    sortierung: MutableState<Int>,
    sortierMenue: MutableState<Boolean>,
) {
    // The Box anchors the DropdownMenu to the icon button so the menu opens next to it.
    Box {
        IconButton(onClick = { sortierMenue.value = true }) {
            Icon(
                Icons.AutoMirrored.Filled.List,
                null,
                Modifier.semantics { contentDescription = "Sortieren" },
            )
        }
        DropdownMenu(
            expanded = sortierMenue.value,
            onDismissRequest = { sortierMenue.value = false },
        ) {
            // An option's position in sortierOptionen is what gets stored in sortierung, so
            // picking the third entry stores 2. The list order must therefore match whatever code
            // interprets the index.
            sortierOptionen.forEachIndexed { index, option ->
                DropdownMenuItem(
                    text = { SortierOptionText(option, index, sortierung) },
                    onClick = {
                        sortierung.value = index
                        sortierMenue.value = false
                    },
                )
            }
        }
    }
}

/**
 * The entry whose index equals the current sortierung is bold Bordeaux and the rest are normal
 * black; with sortierung 1, only the second entry is highlighted.
 */
@Composable
private fun SortierOptionText(option: String, index: Int, sortierung: MutableState<Int>) {
    Text(
        option,
        color = if (sortierung.value == index) Bordeaux else Color.Black,
        fontWeight = if (sortierung.value == index) FontWeight.Bold else FontWeight.Normal,
    )
}

/**
 * Export and import only start launchers that the caller registered, so their results are handled
 * in the caller's callbacks, not here.
 */
@Composable
private fun HauptMenue(
    exportLauncher: ManagedActivityResultLauncher<String, *>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    notizen: SnapshotStateList<Notiz>,
    hauptMenue: MutableState<Boolean>,
    exportDaten: MutableState<List<Notiz>>,
    infoAnzeigen: MutableState<Boolean>,
) {
    Box {
        IconButton(onClick = { hauptMenue.value = true }) {
            Icon(
                Icons.Default.MoreVert,
                null,
                Modifier.semantics { contentDescription = "Weitere Optionen" },
            )
        }
        DropdownMenu(
            expanded = hauptMenue.value,
            onDismissRequest = { hauptMenue.value = false },
        ) {
            // exportDaten is set before launch because the result callback runs later; it then
            // writes the notes as they were at click time, even if the list changed meanwhile.
            DropdownMenuItem(
                text = { Text("Exportieren") },
                onClick = {
                    hauptMenue.value = false
                    // Snapshot of the notes that the export result callback writes out
                    exportDaten.value = notizen.toList()
                    exportLauncher.launch(backupDateiname())
                },
            )
            // Only the picker is started here; nothing touches notizen, so adding or replacing
            // notes happens in the launcher's result handler.
            DropdownMenuItem(
                text = { Text("Importieren") },
                onClick = {
                    hauptMenue.value = false
                    importLauncher.launch(arrayOf("*/*"))
                },
            )
            HorizontalDivider()
            // Only infoAnzeigen is set; what gets shown for it is decided by the code reading that
            // flag.
            DropdownMenuItem(
                text = { Text("Info") },
                onClick = {
                    hauptMenue.value = false
                    infoAnzeigen.value = true
                },
            )
        }
    }
}

/**
 * The button is hidden while the editor is shown. Tapping it sets auswahlAnzeigen, not
 * editorAnzeigen, so opening the editor is left to code reading that flag.
 */
@Composable
private fun EditorFab(editorAnzeigen: MutableState<Boolean>, auswahlAnzeigen: MutableState<Boolean>) {
    if (!editorAnzeigen.value) {
        FloatingActionButton(
            onClick = { auswahlAnzeigen.value = true },
            containerColor = Bordeaux,
            contentColor = Color.White,
        ) { Icon(Icons.Default.Add, null) }
    }
}
