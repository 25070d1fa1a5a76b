/*
 * Event handlers and composables for editing notes and checklists. The caller creates every piece
 * of state as a Compose `MutableState` or `SnapshotStateList` and passes it in, so these functions
 * keep no state of their own. Any write here causes the composables that read that state to
 * recompose. The small `on…` functions either write a text field's new value into state or pass
 * their holders unchanged to the save and add-point routines. The `LazyListScope` extensions
 * render one row per checklist point or visible note, and the remaining composables build the
 * unsaved-changes and delete-confirmation dialogs.
 */
package de.calrelin.notizen

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Replaces the whole stored title with `s`, so passing a text field's `onValueChange` string here
 * keeps the field and the state equal.
 */
fun onTitelChange(title: MutableState<String>, s: String) {
    title.value = s
}

fun onNeuerPunktChange(newPoint: MutableState<String>, s: String) {
    newPoint.value = s
}

/**
 * Forwards both holders unchanged to `punktHinzufuegen` and does nothing else.
 */
fun onPunktHinzufuegen(checklistenPunkte: SnapshotStateList<ChecklistenPunkt>, newPoint: MutableState<String>) {
    punktHinzufuegen(checklistenPunkte, newPoint)
}

/**
 * The item index from `itemsIndexed` is ignored. Each row receives the whole list along with its
 * own point, so a row can act on the list it belongs to.
 */
inline private fun LazyListScope.checklisteItems(
    checklistenPunkte: SnapshotStateList<ChecklistenPunkt>,
) {
    itemsIndexed(checklistenPunkte) { _, punkt ->
        ChecklistenPunktZeile(checklistenPunkte, punkt)
    }
}

fun onInhaltChange(content: MutableState<String>, s: String) {
    content.value = s
}

/**
 * All eleven arguments go to `aktuellenEintragSpeichern` in the same positional order, so a change
 * to either parameter list must be mirrored in the other.
 */
fun onSpeichern(notizen: SnapshotStateList<Notiz>, checklistenPunkte: SnapshotStateList<ChecklistenPunkt>, istCheckliste: MutableState<Boolean>, title: MutableState<String>, newPoint: MutableState<String>, content: MutableState<String>, editIndex: MutableState<Int>, context: Context, fehlerText: MutableState<String?>, ungespeichertAnzeigen: MutableState<Boolean>, editorAnzeigen: MutableState<Boolean>) {
    aktuellenEintragSpeichern(
        notizen,
        checklistenPunkte,
        istCheckliste,
        title,
        newPoint,
        content,
        editIndex,
        context,
        fehlerText,
        ungespeichertAnzeigen,
        editorAnzeigen,
    )
}

/**
 * `sichtbar` may hold fewer entries than `notizen`, so each row also gets the full `notizen` list
 * and all editor state holders.
 */
inline private fun LazyListScope.notizenItems(
    sichtbar: List<Notiz>,
    checklistenPunkte: SnapshotStateList<ChecklistenPunkt>,
    editIndex: MutableState<Int>,
    title: MutableState<String>,
    content: MutableState<String>,
    created: MutableState<String>,
    istCheckliste: MutableState<Boolean>,
    newPoint: MutableState<String>,
    ungespeichertAnzeigen: MutableState<Boolean>,
    editorAnzeigen: MutableState<Boolean>,
    context: Context,
    notizen: SnapshotStateList<Notiz>,
    fehlerText: MutableState<String?>,
    loeschIndex: MutableState<Int>,
) {
    itemsIndexed(sichtbar) { _, notiz ->
        NotizZeile(
            notizen = notizen,
            checklistenPunkte = checklistenPunkte,
            editIndex = editIndex,
            title = title,
            content = content,
            created = created,
            istCheckliste = istCheckliste,
            newPoint = newPoint,
            ungespeichertAnzeigen = ungespeichertAnzeigen,
            editorAnzeigen = editorAnzeigen,
            context = context,
            fehlerText = fehlerText,
            loeschIndex = loeschIndex,
            notiz = notiz,
        )
    }
}

/**
 * Only hides the unsaved-changes prompt and leaves the editor's title, content and points
 * untouched.
 */
fun onUngespeichertDismiss(
    ungespeichertAnzeigen: MutableState<Boolean>,
) {
    ungespeichertAnzeigen.value = false
}

@Composable
fun UngespeichertInhalt(context: Context, checklistenPunkte: SnapshotStateList<ChecklistenPunkt>, istCheckliste: MutableState<Boolean>, title: MutableState<String>, newPoint: MutableState<String>, content: MutableState<String>, notizen: SnapshotStateList<Notiz>, editIndex: MutableState<Int>, fehlerText: MutableState<String?>, ungespeichertAnzeigen: MutableState<Boolean>, editorAnzeigen: MutableState<Boolean>) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Du hast Änderungen vorgenommen, die noch nicht gespeichert wurden. Wie möchtest Du fortfahren?")
        Spacer(Modifier.height(16.dp))
        // Recomputed on every recomposition from the current state, so the save button's enabled
        // flag follows the user's edits.
        val speicherbar = kannSpeichern(
            checklistenPunkte,
            istCheckliste,
            title,
            newPoint,
            content,
        )
        // Keyed only on `context`, so the lambda is rebuilt only when `context` changes. Otherwise
        // it keeps using the holders captured when it was created.
        val speichern: () -> Unit = remember(context) {
            {
                aktuellenEintragSpeichern(
                    notizen, checklistenPunkte, istCheckliste,
                    title, newPoint, content, editIndex,
                    context, fehlerText, ungespeichertAnzeigen, editorAnzeigen,
                )
            }
        }
        Button(onClick = speichern, modifier = Modifier.fillMaxWidth(), content = {Text("Änderungen speichern")}, enabled = speicherbar)
        Spacer(Modifier.height(8.dp))
        // `remember` without keys creates this lambda once for this position in the composition.
        val verwerfen: () -> Unit = remember {
            {
                editorEndgueltigSchliessen(ungespeichertAnzeigen, editorAnzeigen)
            }
        }
        OutlinedButton(onClick = verwerfen, modifier = Modifier.fillMaxWidth(), content = {Text("Änderungen verwerfen")})
    }
}

/**
 * Dismissing only clears the prompt flag, so the editor stays open with its edits kept.
 */
@Composable
fun UngespeichertBestaetigen(
    ungespeichertAnzeigen: MutableState<Boolean>,
) {
    val verwerfen: () -> Unit = remember {
        {
            ungespeichertAnzeigen.value = false
        }
    }
    TextButton(onClick = verwerfen, content = {Text("Weiter bearbeiten")})
}

/**
 * Sets `loeschIndex` to -1, which is not a valid position in any list.
 */
fun onLoeschen(loeschIndex: MutableState<Int>) {
    loeschIndex.value = -1
}

@Composable
fun LoeschenFrage(eintragsArt: String) {
    Text("$eintragsArt löschen?")
}

/**
 * The caller supplies `eintragsArt`. The note's `titel` is inserted between German opening and
 * closing quotation marks.
 */
@Composable
fun LoeschenText(eintragsArt: String, eintrag: Notiz) {
    Text("Möchtest Du die $eintragsArt „${eintrag.titel}“ wirklich dauerhaft löschen?")
}
