/*
 * Renders one note as card content: a header with the title and three action buttons, then either
 * a checklist with tick boxes or a three-line text preview, then the creation and change stamps.
 * The edit button and each tick box reload the stored notes through notizenLaden, check by datum
 * that the entry at index is still this note, write the changed copy into the shared notizen list
 * and persist it with dauerhaftSpeichern. Failures only set speicherFehler, and deletion is requested
 * by writing the index into loeschIndex.
 */
package de.calrelin.notizen

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDateTime

/**
 * Card content: a Card's content lambda calls invoke with its ColumnScope; index must address this
 * same note both in notizen and in the reloaded list.
 */
class NotizKarteInhalt(
    private val notiz: Notiz,
    private val context: Context,
    private val index: Int,
    private val notizen: SnapshotStateList<Notiz>,
    private val speicherFehler: MutableState<Boolean>,
    private val loeschIndex: MutableState<Int>,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title all width the three buttons leave, pushing them to
                // the right edge.
                Text(
                    text = notiz.titel,
                    modifier = Modifier.weight(1f),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = Bordeaux
                )

                IconButton(modifier = Modifier.semantics {
                    contentDescription = "Notiz in einem neuen Fenster üffnen"
                    stateDescription = "Betätigen zum üffnen"
                }, onClick = {
                    Log.d("NotizApp", "Neues Fenster für Notiz: ${notiz.datum}")
                    val intent = Intent(context, MainActivity::class.java).apply {
                        // NEW_TASK with MULTIPLE_TASK starts a fresh MainActivity in its own task
                        // even when one is already running, and permits starting from a
                        // non-activity context.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                        // The new window gets the note's datum, not its position.
                        putExtra("notiz_datum", notiz.datum)
                    }

                    context.startActivity(intent)
                }) { Text("\uD83C\uDAD9") }

                IconButton(
                    modifier = Modifier.semantics {
                        contentDescription = "Notiz im aktuellen fenster öffnen"
                        stateDescription = "Betätigen zum üffnen"
                    },
                    onClick = {
                        Log.d("NotizApp", "Bearbeite Notiz: ${notiz.datum}")
                        val neueNotizen = notizenLaden(context).toMutableList()

                        if (neueNotizen[index].datum == notiz.datum) {
                            // This branch runs only when the reloaded entry at index has the shown
                            // note's datum, so a list that changed since rendering is not
                            // overwritten.
                            try {
                                // copy keeps every other field and stamps geaendert with the
                                // current time formatted by formatter.
                                neueNotizen[index] = neueNotizen[index].copy(
                                    geaendert = LocalDateTime.now().format(formatter)
                                )

                                // Clearing and refilling the snapshot list, rather than replacing
                                // it, keeps the state object other composables hold and makes them
                                // recompose.
                                notizen.clear()
                                notizen.addAll(neueNotizen)

                                // The in-memory list changes before the write, so if
                                // dauerhaftSpeichern throws, the screen already shows the change and
                                // only speicherFehler reports it was not stored.
                                neueNotizen.dauerhaftSpeichern(context)
                                Log.d("NotizApp", "Status der Notiz erfolgreich aktualisiert")
                            } catch (e: Exception) {
                                Log.e("NotizApp", "Fehler beim Speichern der Notiz ${e.message}")
                                speicherFehler.value = true
                            }
                        } else {
                            // A mismatch skips the update but still falls through to opening the
                            // editor.
                            speicherFehler.value = true
                        }
                        Log.d("NotizApp", "Zweite Schutzschicht: Öffne Editor für index $index")
                        val intent = Intent(context, EditorActivity::class.java).apply {
                            // The editor gets only the position, so it relies on index still
                            // pointing at this note.
                            putExtra("notiz_index", index)
                        }
                        context.startActivity(intent)
                    }) { Text(if (notiz.istTodoListe) "✅" else if (notiz.istTabelle) "\uD83D\uDCDD" else "\uD83D\uDCDD ") }

                // Only records the index; confirmation and removal happen wherever loeschIndex is
                // read.
                IconButton(
                    modifier = Modifier.semantics {
                        contentDescription = "Notiz löschen"
                        stateDescription = "Betätigen um Löschen zu bestägen"
                    },
                    onClick = {
                        Log.d("NotizApp", "Starte Löschdialog für index: $index")
                        loeschIndex.value = index
                    }) { Text("X") }
            }

            Spacer(Modifier.height(6.dp))

            // Inhalt
            if (notiz.istCheckliste) {
                // punktIndex is captured per row so each tick box changes exactly its own item.
                notiz.punkte.forEachIndexed { punktIndex, punkt ->

                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // checked comes from the rendered notiz, so the box changes only after the
                        // refilled notizen leads to recomposition.
                        Checkbox(
                            checked = punkt.erledigt,
                            onCheckedChange = { neuerStatus ->
                                Log.d("NotizApp", "Checkbox geändert: Element $punktIndex an Notit $index auf $neuerStatus gestellt")
                                val neueNotizen = notizenLaden(context).toMutableList()

                                if (neueNotizen[index].datum == notizen[index].datum) {
                                    // Unlike the edit button, this check compares against
                                    // notizen[index] rather than notiz.
                                    // The items are copied so punkte is replaced as a whole
                                    // through copy, not changed in place.
                                    val neueChecklistenPunkte =
                                        neueNotizen[index].punkte.toMutableList()
                                    neueChecklistenPunkte[punktIndex] =
                                        neueChecklistenPunkte[punktIndex].copy(erledigt = neuerStatus)

                                    try {
                                        neueNotizen[index] = neueNotizen[index].copy(
                                            punkte = neueChecklistenPunkte,
                                            geaendert = LocalDateTime.now().format(formatter)
                                        )
                                        // Same order as the edit button: shared list, then file,
                                        // with any exception turned into speicherFehler.
                                        notizen.clear()
                                        notizen.addAll(neueNotizen)
                                        neueNotizen.dauerhaftSpeichern(context)
                                    } catch (e: Exception) {
                                        Log.e(
                                            "NotizApp",
                                            "Fehler beim Speichern der Notiz ${e.message}"
                                        )
                                        speicherFehler.value = true
                                    }
                                } else {
                                    Log.e(
                                        "NotizApp",
                                        "Grundsicherheit: Kriterien der ersten Schutzschcihet nicht vollständig eingehalten"
                                    )
                                    // A mismatch leaves list and file untouched.
                                    speicherFehler.value = true
                                }
                            }
                        )
                        Text(
                            text = punkt.text,
                            modifier = Modifier.weight(1f),
                            textDecoration = if (punkt.erledigt) TextDecoration.LineThrough else TextDecoration.None,
                            color = if (punkt.erledigt) Color.Gray else Color.Black
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))

                // Three items with two ticked give "2 von 3 erledigt"; an empty list gives "0 von
                // 0 erledigt".
                val erledigt = notiz.punkte.count { it.erledigt }
                Text("$erledigt von ${notiz.punkte.size} erledigt", fontSize = 12.sp, color = Color.Gray)
            } else {
                Text(
                    text = notiz.inhalt,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(Modifier.height(10.dp))
            Text("Erstellt: ${notiz.datum}", fontSize = 12.sp, color = Color.Gray)
            // A blank geaendert, including one of only spaces, shows "Noch nicht geändert".
            Text(
                "Geändert: ${if (notiz.geaendert.isBlank())
                    "Noch nicht geändert"
                else notiz.geaendert
                }", fontSize = 12.sp, color = Color.Gray
            )
        }
    }
}
