/*
 * Shows one of three states of the notes start screen: an editor column, an empty-state message,
 * or a scrollable list of the visible notes. All state is owned by the caller and passed in as
 * MutableState holders and snapshot lists, so this composable only reads them and writes user
 * input back, and Compose recomposes on every change. Adding, saving and the save check are handed
 * to checklistenPunktHinzufuegen, speichern and kannSpeichern. The rows of both lists are built by
 * notizenListe and zeigeChecklistenPunkte inside the LazyColumn scopes.
 */
package de.calrelin.notizen

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the notes start screen: the editor when it is open, the
// empty-state texts, and the list of notes otherwise.
@Composable
fun NotizenStartseiteInhalt(
    notizen: SnapshotStateList<Notiz>,
    sichtbar: List<Notiz>,
    editorAnzeigen: MutableState<Boolean>,
    bearbeitungsIndex: MutableState<Int>,
    titel: MutableState<String>,
    inhalt: MutableState<String>,
    istCheckliste: MutableState<Boolean>,
    neuerPunkt: MutableState<String>,
    datum: MutableState<String>,
    checklistenPunkte: SnapshotStateList<ChecklistenPunkt>,
    ungespeichertAnzeigen: MutableState<Boolean>,
    loeschIndex: MutableState<Int>,
    context: Context,
    speicherFehler: MutableState<Boolean>,
    innenabstand: PaddingValues
) {
    // editorAnzeigen decides the whole screen, so while the editor is open the note list and
    // empty-state texts are not composed at all.
    if (editorAnzeigen.value) {
        // Modifier order matters: the outer innenabstand comes first, then imePadding shrinks the
        // column when the keyboard is shown, and the 16dp margin is applied inside both.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innenabstand)
                .imePadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // datum is shown exactly as stored, so its formatting is decided wherever the string
            // is set.
            Text(
                text = "Erstellt: ${datum.value}",
                color = Color.Gray,
                fontSize = 13.sp
            )

            // A negative index means the edited note is not in notizen yet, so no change date
            // exists. A non-negative value must be below notizen.size, or the lookup on the next
            // line throws IndexOutOfBoundsException.
            if (bearbeitungsIndex.value >= 0) {
                val notiz = notizen[bearbeitungsIndex.value]
                // A blank geaendert, whether empty or whitespace only, shows the placeholder text
                // instead of an empty date.
                Text(
                    text = "Geändert: ${
                        if (notiz.geaendert.isBlank()) {
                            "Noch nicht geändert"
                        } else {
                            notiz.geaendert
                        }
                    }",
                    color = Color.Gray,
                    fontSize = 13.sp
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Each keystroke is written back to titel at once, so kannSpeichern sees the new text
            // on the next recomposition and the save button's enabled state follows it.
            OutlinedTextField(
                value = titel.value,
                onValueChange = { titel.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Titel") },
                singleLine = true
            )

            Spacer(modifier = Modifier.height(12.dp))

            // istCheckliste only switches which inputs are shown. titel, inhalt and
            // checklistenPunkte keep their values, so switching back restores what was typed.
            if (istCheckliste.value) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedTextField(
                        value = neuerPunkt.value,
                        onValueChange = { neuerPunkt.value = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("Neuer Punkt") },
                        singleLine = true
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // The button is disabled while neuerPunkt is blank, for example "   ". The
                    // helper gets the state holder itself, not a copy of its text.
                    FilledIconButton(
                        onClick = { checklistenPunktHinzufuegen(checklistenPunkte, neuerPunkt) },
                        enabled = neuerPunkt.value.isNotBlank()
                    ) {
                        Icon(Icons.Default.Add, contentDescription = "Punkt hinzufügen")
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // The counter is recomputed on every recomposition. For example, 5 items with 2
                // done show "2 von 5 erledigt", and an empty list shows "0 von 0 erledigt".
                Text(
                    text = "${checklistenPunkte.count { it.erledigt }} von ${checklistenPunkte.size} erledigt",
                    color = Color.Gray,
                    fontSize = 13.sp
                )

                Spacer(modifier = Modifier.height(8.dp))

                // weight(1f) gives the list only the height left in the column. This keeps the
                // save button below it on screen and gives the LazyColumn the bounded height it
                // needs inside a Column.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The LazyListScope is passed explicitly so the helper can add item entries to
                    // this list.
                    zeigeChecklistenPunkte(checklistenPunkte, this@LazyColumn)
                }
            } else {
                // weight(1f) stretches the content field over the remaining height instead of
                // leaving it at a single line.
                OutlinedTextField(
                    value = inhalt.value,
                    onValueChange = { inhalt.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    label = { Text("Inhalt") }
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // speichern gets every holder it might need to read or change. Which of them it
            // updates, such as the error, unsaved or editor flags, is decided inside it. The
            // button stays disabled while kannSpeichern returns false.
            Button(
                onClick = {
                    speichern(
                        notizen = notizen,
                        checklistenPunkte = checklistenPunkte,
                        istCheckliste = istCheckliste,
                        titel = titel,
                        neuerPunkt = neuerPunkt,
                        inhalt = inhalt,
                        bearbeitungsIndex = bearbeitungsIndex,
                        context = context,
                        speicherFehler = speicherFehler,
                        ungespeichertAnzeigen = ungespeichertAnzeigen,
                        editorAnzeigen = editorAnzeigen
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = kannSpeichern(checklistenPunkte, istCheckliste, titel, neuerPunkt, inhalt)
            ) {
                Text("Speichern")
            }
        }
    } else {
        // sichtbar is the list actually shown. It can be empty while notizen is not, which is the
        // case of a search that matches nothing.
        if (sichtbar.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innenabstand),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // notizen.isEmpty() picks the message. With no notes at all the text invites
                    // creating one, and with notes present but none visible it points to the
                    // search term.
                    Text(
                        text = if (notizen.isEmpty()) "Noch keine Notizen vorhanden" else "Keine passenden Einträge gefunden",
                        color = Color.Gray,
                        fontSize = 16.sp
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = if (notizen.isEmpty()) "Tippe auf +, um zu beginnen." else "Ändere Deinen Suchbegriff.",
                        color = Color.Gray,
                        fontSize = 14.sp
                    )
                }
            }
        } else {
            // The 88dp bottom content padding, larger than the 12dp on the other sides, lets the
            // last note scroll up past the lower edge of the screen.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innenabstand),
                contentPadding = PaddingValues(12.dp, 12.dp, 12.dp, 88.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Rows come from sichtbar, but the full notizen list and loeschIndex are passed as
                // well. This lets actions on a row work with the complete list and the deletion
                // state, not only the filtered view.
                notizenListe(
                    sichtbar = sichtbar,
                    checklistenPunkte = checklistenPunkte,
                    bearbeitungsIndex = bearbeitungsIndex,
                    titel = titel,
                    inhalt = inhalt,
                    datum = datum,
                    istCheckliste = istCheckliste,
                    neuerPunkt = neuerPunkt,
                    ungespeichertAnzeigen = ungespeichertAnzeigen,
                    editorAnzeigen = editorAnzeigen,
                    context = context,
                    notizen = notizen,
                    speicherFehler = speicherFehler,
                    loeschIndex = loeschIndex,
                    scope = this@LazyColumn
                )
            }
        }
    }
}
