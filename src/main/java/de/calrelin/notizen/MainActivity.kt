/*
 * Holds the app's colours and the helpers that move notes between memory and storage. Notes are
 * turned into a JSON array and back, and that array is kept under one key in private
 * SharedPreferences. For a backup, the array is wrapped with the app name, format version and
 * count, then written to or read from a user-chosen Uri. Reading a backup caps the size and checks
 * the header and count, then parses every field strictly, so one bad value rejects the whole file.
 * The file also builds a note's share text and draws a trash-can icon.
 */
package de.calrelin.notizen

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

// ============================================================
// Farben & Helfer
// ============================================================
val Bordeaux = Color(0xFF7F1734)
// Haupt-Hintergrundfarbe
val Hintergrund = Color(0xFFF5F5F5)
// Grau für Hinweise, dunkler Text und die Akzentfarbe der Dialogknöpfe.
val NotizenGrau = Color(0xFF757575)
val NotizenText = Color(0xFF212121)
val NotizenAkzent = Bordeaux

private val naechsteNotizId = AtomicLong()

/**
 * One entry, a note or a checklist. jsonZuNotizen's defaults are the defaults here. istTodoListe
 * and istTabelle are only kept in memory, as is id: each new entry gets its own, copy keeps it,
 * and it serves as the start screen's list key.
 */
data class Notiz(
    val titel: String,
    val inhalt: String,
    val datum: String,
    val geaendert: String = "",
    val istCheckliste: Boolean = false,
    val punkte: List<ChecklistenPunkt> = emptyList(),
    val angeheftet: Boolean = false,
    val istTodoListe: Boolean = false,
    val istTabelle: Boolean = false,
    val id: Long = naechsteNotizId.incrementAndGet()
)

data class ChecklistenPunkt(val text: String, val erledigt: Boolean = false)

/**
 * Used both for display and for the backup's "erstellt" field.
 */
fun zeitJetzt(): String =
    SimpleDateFormat("dd.MM.yyyy – HH:mm 'Uhr'", Locale.GERMANY).format(Date())

// Same pattern as zeitJetzt, so zeitwert also sorts the stamps written with it.
val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy – HH:mm 'Uhr'", Locale.GERMANY)

private const val BACKUP_APP = "Merkwerk"
private const val BACKUP_FORMAT_VERSION = 1
/**
 * 20 * 1024 * 1024 = 20,971,520 bytes, the most backupImportieren will read.
 */
private const val BACKUP_MAX_BYTES = 20 * 1024 * 1024

private fun backupDateiname(): String {
    // Minute precision, so two exports within the same minute suggest the same file name.
    val zeit = SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.GERMANY).format(Date())
    return "Merkwerk_Backup_$zeit.json"
}

/**
 * Writes fixed keys per note and per checklist item; jsonZuNotizen reads exactly these keys, so a
 * key renamed here must be renamed there too.
 */
private fun notizenZuJson(notizen: List<Notiz>): JSONArray =
    JSONArray().apply {
        notizen.forEach { n ->
            put(
                JSONObject().apply {
                    put("titel", n.titel)
                    put("inhalt", n.inhalt)
                    put("datum", n.datum)
                    put("geaendert", n.geaendert)
                    put("istCheckliste", n.istCheckliste)
                    put("punkte", JSONArray().apply {
                        n.punkte.forEach { p ->
                            put(JSONObject().apply {
                                put("text", p.text)
                                put("erledigt", p.erledigt)
                            })
                        }
                    })
                    put("angeheftet", n.angeheftet)
                }
            )
        }
    }

/**
 * Throws IllegalArgumentException if the field is missing or its value is not an instance of typ.
 */
private fun pruefeFeld(objekt: JSONObject, name: String, typ: Class<*>) {
    require(objekt.has(name) && typ.isInstance(objekt.get(name))) { "Ungültiges Feld: $name" }
}

/**
 * Lenient by default: a missing geaendert becomes "", missing flags become false and missing
 * punkte an empty list, but titel, inhalt and datum still go through getString and throw if
 * absent. With streng set, every field is type-checked before any default applies.
 */
private fun jsonZuNotizen(array: JSONArray, streng: Boolean = false): List<Notiz> =
    List(array.length()) { i ->
        val n = array.getJSONObject(i)
        if (streng) {
            pruefeFeld(n, "titel", String::class.java)
            pruefeFeld(n, "inhalt", String::class.java)
            pruefeFeld(n, "datum", String::class.java)
            pruefeFeld(n, "geaendert", String::class.java)
            // Boolean::class.java is the primitive type, which isInstance never matches; JSON
            // booleans arrive boxed, hence javaObjectType.
            pruefeFeld(n, "istCheckliste", Boolean::class.javaObjectType)
            pruefeFeld(n, "angeheftet", Boolean::class.javaObjectType)
            pruefeFeld(n, "punkte", JSONArray::class.java)
        }
        // A missing or non-array "punkte" gives an empty item list.
        val punkteArray = n.optJSONArray("punkte") ?: JSONArray()
        val punkte = List(punkteArray.length()) { j ->
            val p = punkteArray.getJSONObject(j)
            if (streng) {
                pruefeFeld(p, "text", String::class.java)
                pruefeFeld(p, "erledigt", Boolean::class.javaObjectType)
            }
            ChecklistenPunkt(p.optString("text", ""), p.optBoolean("erledigt", false))
        }
        Notiz(
            titel = n.getString("titel"),
            inhalt = n.getString("inhalt"),
            datum = n.getString("datum"),
            geaendert = n.optString("geaendert", ""),
            istCheckliste = n.optBoolean("istCheckliste", false),
            punkte = punkte,
            angeheftet = n.optBoolean("angeheftet", false)
        )
    }

fun notizenLaden(context: Context): List<Notiz> {
    val prefs = context.getSharedPreferences("notizen", Context.MODE_PRIVATE)
    // An absent key yields "[]" and so an empty list; malformed stored JSON throws from the
    // JSONArray constructor and is not caught here.
    val json = prefs.getString("eintraege", "[]") ?: "[]"
    val array = JSONArray(json)
    return jsonZuNotizen(array)
}

// Schreibt synchron (commit) und liefert zurück, ob das Speichern geklappt hat; bei Fehlern false.
private fun notizenSpeichern(context: Context, notizen: List<Notiz>): Boolean =
    try {
        context.getSharedPreferences("notizen", Context.MODE_PRIVATE)
            .edit()
            .putString("eintraege", notizenZuJson(notizen).toString())
            .commit()
    } catch (e: Exception) { false }

// Speichert die Liste und wirft, wenn das nicht gelingt.
fun List<Notiz>.dauerhaftSpeichern(context: Context) {
    check(notizenSpeichern(context, this)) { "Die Einträge konnten nicht gespeichert werden." }
}

private fun backupExportieren(context: Context, uri: Uri, notizen: List<Notiz>) {
    val backup = JSONObject().apply {
        put("app", BACKUP_APP)
        put("formatVersion", BACKUP_FORMAT_VERSION)
        put("erstellt", zeitJetzt())
        put("anzahl", notizen.size)
        put("eintraege", notizenZuJson(notizen))
    }
    // Mode "wt" truncates the target, so a shorter backup leaves no old bytes behind; a null
    // stream raises an error instead of silently doing nothing.
    context.contentResolver.openOutputStream(uri, "wt")?.bufferedWriter(Charsets.UTF_8)?.use {
        it.write(backup.toString(2))
    } ?: error("Datei konnte nicht geöffnet werden.")
}

private fun backupImportieren(context: Context, uri: Uri): List<Notiz> {
    // Datei einlesen, dabei die Größe begrenzen
    val bytes = context.contentResolver.openInputStream(uri)?.use { stream ->
        val puffer = ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        var gesamt = 0
        // Reads in 8 KB chunks and counts bytes as they arrive, so an oversized file is rejected
        // without being fully loaded.
        while (true) {
            val gelesen = stream.read(chunk)
            if (gelesen == -1) break
            gesamt += gelesen
            // Checked after each chunk: a file of exactly 20,971,520 bytes passes, one byte more
            // fails.
            require(gesamt <= BACKUP_MAX_BYTES) { "Die Sicherungsdatei ist zu groß." }
            puffer.write(chunk, 0, gelesen)
        }
        puffer.toByteArray()
    } ?: error("Datei konnte nicht geöffnet werden.")
    // Drops a leading byte-order mark, which JSONObject would otherwise refuse as the first
    // character.
    val text = String(bytes, Charsets.UTF_8).removePrefix("\uFEFF")
    val backup = JSONObject(text)
    require(backup.optString("app") == BACKUP_APP) { "Keine gültige Merkwerk-Datensicherung." }
    require(backup.optInt("formatVersion", -1) == BACKUP_FORMAT_VERSION) { "Nicht unterstütztes Sicherungsformat." }
    val eintraege = backup.getJSONArray("eintraege")
    // The count must match the array length: "anzahl" 5 with 4 entries fails, and a missing count
    // gives -1 and always fails.
    require(backup.optInt("anzahl", -1) == eintraege.length()) { "Die Sicherungsdatei ist unvollständig." }
    // Strict parsing makes a wrongly typed field throw rather than fall back to a default.
    return jsonZuNotizen(eintraege, streng = true)
}

// ============================================================
// Notiz teilen (Android-Share-Sheet)
// ============================================================
fun notizTeilen(context: Context, notiz: Notiz) {
    // Example: a checklist titled "Einkauf" with items A (done) and B gives "Einkauf\n\n☑ A\n☐
    // B\n\n1 von 2 erledigt" after trimEnd removes the final newline.
    val text = buildString {
        append(notiz.titel).append('\n').append('\n')
        if (notiz.istCheckliste) {
            notiz.punkte.forEach { p ->
                val kaestchen = if (p.erledigt) "☑" else "☐"
                append("$kaestchen ${p.text}").append('\n')
            }
            append('\n')
            val anzErledigt = notiz.punkte.count { it.erledigt }
            append("$anzErledigt von ${notiz.punkte.size} erledigt").append('\n')
        } else {
            append(notiz.inhalt).append('\n')
        }
    }.trimEnd()

    // The title goes both into the subject and into the body, because many targets ignore
    // EXTRA_SUBJECT.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, notiz.titel)
        putExtra(Intent.EXTRA_TEXT, text)
    }
    context.startActivity(
        Intent.createChooser(intent, if (notiz.istCheckliste) "Checkliste teilen" else "Notiz teilen")
    )
}

// ============================================================
// Papierkorb-Symbol
// ============================================================
@Composable
fun PapierkorbSymbol() {
    // Every coordinate is a fraction of the 22 dp canvas, so the icon scales with its size.
    Canvas(modifier = Modifier.size(22.dp)) {
        val w = size.width
        val h = size.height
        // drawLine takes only the width; the whole Stroke is used so the rectangle is drawn as an
        // outline, not filled.
        val st = Stroke(width = 1.7.dp.toPx())

        // The lid line sits at 22% of the height; the handle sits above it at 10%, and the body
        // starts below it at 32%.
        drawLine(Bordeaux, Offset(w * 0.12f, h * 0.22f), Offset(w * 0.88f, h * 0.22f), strokeWidth = st.width, cap = StrokeCap.Round)
        drawRect(Bordeaux, Offset(w * 0.24f, h * 0.32f), Size(w * 0.52f, h * 0.58f), style = st)
        drawLine(Bordeaux, Offset(w * 0.36f, h * 0.10f), Offset(w * 0.64f, h * 0.10f), strokeWidth = st.width, cap = StrokeCap.Round)
        // These two vertical ribs sit inside the body, between 43% and 77% of the height.
        drawLine(Bordeaux, Offset(w * 0.42f, h * 0.43f), Offset(w * 0.42f, h * 0.77f), strokeWidth = st.width, cap = StrokeCap.Round)
        drawLine(Bordeaux, Offset(w * 0.58f, h * 0.43f), Offset(w * 0.58f, h * 0.77f), strokeWidth = st.width, cap = StrokeCap.Round)
    }
}

// ============================================================
// Fenster: Startseite und Editor
// ============================================================
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With "notiz_datum" the editor opens on the entry with that date stamp.
        val datum = intent.getStringExtra("notiz_datum")
        val startIndex = if (datum == null) -1 else notizenLaden(this).indexOfFirst { it.datum == datum }
        setContent { NotizenStartseite(startIndex) }
    }
}

class EditorActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { NotizenStartseite(intent.getIntExtra("notiz_index", -1)) }
    }
}

// startIndex: the entry that the editor opens on at the start; -1 shows the list.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NotizenStartseite(startIndex: Int = -1) {
    val kontext = LocalContext.current
    // Flag that opens the save-error dialog further down. Every handler that writes the list
    // through notizenSpeichern sets it to true when that call returns false.
    val speicherFehler = remember { mutableStateOf(false) }

    // The list is loaded once and then kept by remember across recompositions. Because it is a
    // snapshot state list, replacing, adding or removing an entry recomposes the screen.
    val notizen = remember { notizenLaden(kontext).toMutableStateList() }
    val suche = remember { mutableStateOf("") }
    // The comparator below handles 1 and 2 explicitly. Every other value, including 0, falls to
    // the else branch and sorts by creation time, newest first.
    val sortierung = remember { mutableStateOf(0) }   // 0 erstellt, 1 geändert, 2 Titel A–Z
    val sortierMenue = remember { mutableStateOf(false) }
    val hauptMenue = remember { mutableStateOf(false) }
    val infoAnzeigen = remember { mutableStateOf(false) }

    // Dialoge für Export/Import
    val meldungTitel = remember { mutableStateOf("") }
    val meldungText = remember { mutableStateOf("") }
    val meldungAnzeigen = remember { mutableStateOf(false) }
    // A non-null value opens the import preview dialog and holds the parsed notes until the user
    // confirms or cancels. Setting it back to null closes the dialog.
    val importVorschau = remember { mutableStateOf<List<Notiz>?>(null) }

    // Zu exportierende Daten zwischenspeichern, während der Speicherdialog offen ist
    val exportDaten = remember { mutableStateOf<List<Notiz>?>(null) }

    // Dateispeichern-Launcher (Export)
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        exportAbschluss(kontext, exportDaten, meldungTitel, meldungText, meldungAnzeigen, uri)
    }

    // Datei-öffnen-Launcher (Import)
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        importAbschluss(kontext, importVorschau, meldungTitel, meldungText, meldungAnzeigen, uri)
    }

    // Sortieroptionen
    val sortierOptionen = listOf("Erstellt – neueste zuerst", "Geändert – neueste zuerst", "Titel A–Z")
    // A German collator orders titles by German rules rather than by raw char codes. For example,
    // "Äpfel" sorts next to "Apfel" instead of after "Zwiebel".
    val collator = java.text.Collator.getInstance(java.util.Locale.GERMANY)

    // Gefilterte und sortierte Notizen berechnen
    val sichtbar = notizen.withIndex().filter {
        // withIndex keeps each note's position in the full notizen list, so the card callbacks act
        // on the right entry even when filtering or sorting changes the display order. A search of
        // only spaces trims to an empty string, which every text contains, so all notes are shown.
        val s = suche.value.trim()
        // A note matches if the trimmed search text appears, ignoring case, in its title, its
        // content or the text of any checklist point.
        it.value.titel.contains(s, ignoreCase = true) ||
                it.value.inhalt.contains(s, ignoreCase = true) ||
                it.value.punkte.any { p -> p.text.contains(s, ignoreCase = true) }
    }.sortedWith(
        compareByDescending<IndexedValue<Notiz>> { it.value.angeheftet }.thenComparator { a, b ->
            when (sortierung.value) {
                // Pinned notes always come first: compareByDescending on a Boolean puts true
                // before false. Only within the pinned and the unpinned group does the chosen mode
                // apply.
                1 -> {
                    // The modification time falls back to the creation date when it is blank. A
                    // never-edited note created yesterday therefore still ranks as yesterday. b is
                    // compared against a, which puts the newest first.
                    val tb = b.value.geaendert.ifBlank { b.value.datum }
                    val ta = a.value.geaendert.ifBlank { a.value.datum }
                    zeitwert(tb).compareTo(zeitwert(ta))
                }
                // Titles sort ascending here, unlike the two time modes. sortedWith is stable, so
                // notes with equal keys keep their order from the notizen list.
                2 -> collator.compare(a.value.titel, b.value.titel)
                else -> zeitwert(b.value.datum).compareTo(zeitwert(a.value.datum))
            }
        }
    )

    // Dialogzustände
    val auswahlAnzeigen = remember { mutableStateOf(false) }
    val editorAnzeigen = remember { mutableStateOf(false) }
    // -1 means no delete dialog. Any other value is a position in notizen whose note awaits
    // confirmation.
    val loeschIndex = remember { mutableStateOf(-1) }
    val ungespeichertAnzeigen = remember { mutableStateOf(false) }

    // Editorzustand
    val titel = remember { mutableStateOf("") }
    val inhalt = remember { mutableStateOf("") }
    val datum = remember { mutableStateOf("") }
    val bearbeitungsIndex = remember { mutableStateOf(-1) }
    val istCheckliste = remember { mutableStateOf(false) }
    val neuerPunkt = remember { mutableStateOf("") }
    val checklistenPunkte = remember { mutableStateListOf<ChecklistenPunkt>() }

    LaunchedEffect(Unit) {
        notizen.getOrNull(startIndex)?.let {
            notizenStartseiteBearbeiten(
                kontext, editorAnzeigen, notizen, checklistenPunkte, datum, bearbeitungsIndex, titel, istCheckliste,
                neuerPunkt, inhalt, speicherFehler, ungespeichertAnzeigen, loeschIndex, startIndex, it
            )
        }
    }
    // Back in front with the editor closed, the list shows what storage holds now: another
    // window may have changed it.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (!editorAnzeigen.value) {
            notizen.clear()
            notizen.addAll(notizenLaden(kontext))
        }
    }

    // Zurück-Geste innerhalb des Editors mit der geteilten Logik bearbeiten
    BackHandler(enabled = editorAnzeigen.value) {
        // The handler is active only while the editor is open. Outside the editor, back falls
        // through to the default system behaviour.
        editorSchliessen(
            notizen, checklistenPunkte, bearbeitungsIndex, titel, inhalt, neuerPunkt,
            istCheckliste, ungespeichertAnzeigen, editorAnzeigen
        )
    }

    // ─── Hauptgerüst ───
    Scaffold(
        topBar = {
            notizenStartseiteKopfleiste(
                editorAnzeigen, notizen, checklistenPunkte, bearbeitungsIndex, titel, inhalt, neuerPunkt,
                istCheckliste, ungespeichertAnzeigen, suche, sortierMenue, sortierOptionen, sortierung,
                hauptMenue, exportLauncher, importLauncher, exportDaten, infoAnzeigen
            )
        },
        floatingActionButton = {
            EditorFab(editorAnzeigen, auswahlAnzeigen)
        },
        containerColor = Hintergrund
    ) { innen ->
        if (editorAnzeigen.value) {
            NotizenStartseiteInhalt(
                notizen, sichtbar.map { it.value }, editorAnzeigen, bearbeitungsIndex, titel, inhalt, istCheckliste,
                neuerPunkt, datum, checklistenPunkte, ungespeichertAnzeigen, loeschIndex, kontext, speicherFehler, innen
            )
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Hintergrund)
                    .padding(innen)
            ) {
                // The empty state tells two cases apart. With no notes at all it shows the start hint;
                // when notes exist but the search filters them all out, it shows "Keine Treffer."
                if (sichtbar.isEmpty()) {
                    Box(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = if (notizen.isEmpty())
                                "Noch keine Notizen.\nTippe + um zu starten."
                            else
                                "Keine Treffer.",
                            fontSize = 15.sp, color = NotizenGrau,
                            lineHeight = 21.sp, modifier = Modifier.padding(24.dp)
                        )
                    }
                } else {
                    // The large bottom padding lets the last card scroll up above the floating button.
                    LazyColumn(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 11.dp, bottom = 90.dp),
                        verticalArrangement = Arrangement.spacedBy(9.dp)
                    ) {
                        // Keys must be unique within the list, because LazyColumn rejects duplicate
                        // keys. Stable keys also let animateItemPlacement move cards smoothly when
                        // pinning or the sort mode reorders them. The destructured index is the
                        // position in notizen, not in sichtbar.
                        items(sichtbar, key = { it.value.id }) { (index, notiz) ->
                            NotizZeile(
                                notizen, checklistenPunkte, bearbeitungsIndex, titel, inhalt, datum, istCheckliste,
                                neuerPunkt, ungespeichertAnzeigen, editorAnzeigen, kontext, speicherFehler, loeschIndex,
                                notiz, index,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .animateItemPlacement()
                            )
                        }
                    }
                }
            }
        }
    }

    // ─── Dialog: Ungespeicherte Änderungen ───
    if (ungespeichertAnzeigen.value && editorAnzeigen.value) {
        // The dialog shows only while the editor is still open, so a flag left set after the
        // editor closes shows nothing.
        AlertDialog(
            onDismissRequest = { ungespeichertAnzeigen.value = false },
            confirmButton = { UngespeichertBestaetigen(ungespeichertAnzeigen) },
            title = { Text("Ungespeicherte Änderungen", color = NotizenText) },
            text = {
                UngespeichertInhalt(
                    kontext, checklistenPunkte, istCheckliste, titel, neuerPunkt, inhalt, notizen, bearbeitungsIndex,
                    speicherFehler, ungespeichertAnzeigen, editorAnzeigen
                )
            }
        )
    }

    // ─── Dialog: Löschen ───
    val zuLoeschendeNotiz = notizen.getOrNull(loeschIndex.value)
    // getOrNull turns the -1 sentinel, or an index that no longer exists after a list change, into
    // null. In either case no dialog is shown.
    if (loeschIndex.value >= 0 && zuLoeschendeNotiz != null) {
        // The same word, "Checkliste" or "Notiz", is used in both the dialog title and its text.
        val art = if (zuLoeschendeNotiz.istCheckliste) "Checkliste" else "Notiz"
        AlertDialog(
            onDismissRequest = { loeschIndex.value = -1 },
            confirmButton = {
                LoeschenBestaetigenButton(kontext, notizen, loeschIndex, speicherFehler)
            },
            dismissButton = {
                TextButton(onClick = { loeschIndex.value = -1 }) { Text("Abbrechen", color = NotizenAkzent) }
            },
            title = { Text("$art löschen?", color = NotizenText) },
            text = {
                Text(
                    "Die $art \"${zuLoeschendeNotiz.titel.ifBlank { "Ohne Titel" }}\" wird dauerhaft gelöscht.",
                    color = NotizenText
                )
            }
        )
    }

    // ─── Dialog: Speicherfehler ───
    if (speicherFehler.value) {
        // Shown whenever any save path reports failure. Dismissing it only clears the flag; the
        // in-memory list keeps the unsaved changes.
        AlertDialog(
            onDismissRequest = { speicherFehler.value = false },
            confirmButton = { SpeicherFehlerOkButton(speicherFehler) },
            title = { Text("Speicherfehler", color = NotizenText) },
            text = {
                Text("Deine Daten konnten nicht gespeichert werden.",
                    color = NotizenText)
            }
        )
    }

    // ─── Dialog: Element auswählen ───
    if (auswahlAnzeigen.value) {
        // Picking the kind of new entry happens here. The text content receives the editor state
        // so it can reset it and open the editor.
        AlertDialog(
            onDismissRequest = { auswahlAnzeigen.value = false },
            confirmButton = { AuswahlAbbrechenButton(auswahlAnzeigen) },
            title = { Text("Neues Element", color = NotizenText) },
            text = {
                EintragsArtAuswahl(
                    checklistenPunkte, titel, inhalt, datum, bearbeitungsIndex, istCheckliste, neuerPunkt,
                    ungespeichertAnzeigen, auswahlAnzeigen, editorAnzeigen
                )
            }
        )
    }

    // ─── Dialog: Import-Vorschau ───
    // Zeigt, was eine Import-Datei enthält, bevor irgendetwas gespeichert wird
    val vorschauListe = importVorschau.value
    if (vorschauListe != null) {
        // Each entry counts as either a note or a checklist. Example: three imported entries with
        // one checklist give "2 Notizen" and "1 Checkliste". A count of 0 also takes the plural
        // ending.
        val anzahlNotizen = vorschauListe.count { !it.istCheckliste }
        val anzahlChecklisten = vorschauListe.count { it.istCheckliste }
        // Imported notes go in front of the existing ones via addAll(0, …). The whole list is
        // saved only when "Importieren" is tapped; dismissing or cancelling discards the preview.
        AlertDialog(
            onDismissRequest = { importVorschau.value = null },
            confirmButton = {
                TextButton(onClick = {
                    // Jetzt erst hinzufügen und speichern
                    notizen.addAll(0, vorschauListe)
                    val ok = notizenSpeichern(kontext, notizen.toList())
                    importVorschau.value = null
                    if (ok) {
                        suche.value = ""   // Suche leeren, damit die Importe sichtbar sind
                        meldungTitel.value = "Import erfolgreich"
                        meldungText.value = "Es wurden $anzahlNotizen Notiz${if (anzahlNotizen == 1) "" else "en"} und $anzahlChecklisten Checkliste${if (anzahlChecklisten == 1) "" else "n"} importiert."
                        meldungAnzeigen.value = true
                    } else {
                        // When saving fails, the imported notes stay in the in-memory list. Only
                        // the error dialog appears, not the success message.
                        speicherFehler.value = true
                    }
                }) { Text("Importieren", color = NotizenAkzent, fontWeight = FontWeight.Medium) }
            },
            dismissButton = {
                TextButton(onClick = { importVorschau.value = null }) { Text("Abbrechen", color = NotizenAkzent) }
            },
            title = { Text("Notizen importieren?", color = NotizenText) },
            text = {
                Column {
                    // notizen.size is read while the dialog is open and before anything is added.
                    // It therefore shows the count of existing notes only.
                    Text(
                        "Die Datei enthält:\n" +
                                "• $anzahlNotizen Notiz${if (anzahlNotizen == 1) "" else "en"}\n" +
                                "• $anzahlChecklisten Checkliste${if (anzahlChecklisten == 1) "" else "n"}\n\n" +
                                "Sie werden zu deinen ${notizen.size} vorhandenen Notizen hinzugefügt – keine bestehende Notiz wird überschrieben.",
                        color = NotizenText,
                        lineHeight = 21.sp
                    )
                }
            }
        )
    }

    // ─── Dialog: Ergebnis des Exports/Imports ───
    if (meldungAnzeigen.value) {
        // The title and text are whatever the last export or import step stored; OK or dismissing
        // only hides the dialog.
        AlertDialog(
            onDismissRequest = { meldungAnzeigen.value = false },
            confirmButton = {
                TextButton(onClick = { meldungAnzeigen.value = false }) { Text("OK", color = NotizenAkzent) }
            },
            title = { Text(meldungTitel.value, color = NotizenText) },
            text = { Text(meldungText.value, color = NotizenText) }
        )
    }

    // ─── Dialog: Info ───
    if (infoAnzeigen.value) {
        // A static about dialog; its confirm button receives the flag that closes it.
        AlertDialog(
            onDismissRequest = { infoAnzeigen.value = false },
            confirmButton = { notizenStartseiteInfoSchliessen(infoAnzeigen) },
            title = { Text("Über") },
            text = {
                Text("Notizen\nVersion 3.0", color = NotizenText, lineHeight = 20.sp)
            }
        )
    }
}

// Karte eines Eintrags: sein Inhalt, darunter Anheften, Teilen und Löschen.
@Composable
fun NotizenKarte(
    notiz: Notiz,
    inhalt: NotizKarteInhalt,
    beimBearbeiten: () -> Unit,
    beimLoeschen: () -> Unit,
    beimAnheften: () -> Unit,
    modifier: Modifier = Modifier
) {
    val kontext = LocalContext.current
    Card(onClick = beimBearbeiten, modifier = modifier) {
        inhalt(this)
        Row(Modifier.align(Alignment.End).padding(end = 8.dp, bottom = 4.dp)) {
            IconButton(onClick = beimAnheften, modifier = Modifier.semantics { contentDescription = "Anheften" }) {
                AnheftenSymbol(notiz.angeheftet)
            }
            IconButton(onClick = { notizTeilen(kontext, notiz) }, modifier = Modifier.semantics { contentDescription = "Teilen" }) {
                TeilenSymbol()
            }
            IconButton(onClick = beimLoeschen, modifier = Modifier.semantics { contentDescription = "Löschen" }) {
                PapierkorbSymbol()
            }
        }
    }
}

/*
 * Holds the editor and backup logic for the notes screen. It works on Compose MutableState and
 * SnapshotStateList holders that the caller passes in, and keeps no state of its own. Typed
 * extension properties give each holder a readable name for its value. In the editor,
 * neuenEintragOeffnen resets the draft, punktHinzufuegen and fertigeChecklistenPunkte collect
 * checklist items, kannSpeichern decides whether saving is allowed, and editorSchliessen uses
 * hatUngespeicherteAenderungen to either close the editor or raise the warning.
 * eintraegeAktualisieren saves a new list to storage before copying it into the observed list, and
 * the export and import handlers report their results through meldungSetzen.
 */
/**
 * These accessors only forward to value. Because each is an extension on a whole type such as
 * MutableState<Boolean>, any property of that type works on any holder of that type, so the name
 * alone does not tie it to one holder.
 */
private var MutableState<Boolean>.speicherFehler: Boolean
    get() = value
    set(wert) { value = wert }
private var MutableState<String>.suche: String
    get() = value
    set(wert) { value = wert }
private var MutableState<Int>.sortierung: Int
    get() = value
    set(wert) { value = wert }
private var MutableState<Boolean>.sortierMenue: Boolean
    get() = value
    set(wert) { value = wert }
private var MutableState<Boolean>.hauptMenue: Boolean
    get() = value
    set(wert) { value = wert }
private var MutableState<Boolean>.infoAnzeigen: Boolean
    get() = value
    set(wert) { value = wert }
private var MutableState<String>.meldungTitel: String
    get() = value
    set(wert) { value = wert }
private var MutableState<String>.meldungText: String
    get() = value
    set(wert) { value = wert }
private var MutableState<Boolean>.meldungAnzeigen: Boolean
    get() = value
    set(wert) { value = wert }
private var MutableState<List<Notiz>?>.importVorschau: List<Notiz>?
    get() = value
    set(wert) { value = wert }
private var MutableState<List<Notiz>?>.exportDaten: List<Notiz>?
    get() = value
    set(wert) { value = wert }
/**
 * Title and text are written before the visibility flag, so the new wording is already in place
 * when the flag turns true.
 */
fun meldungSetzen(
    meldungTitel: MutableState<String>,
    meldungText: MutableState<String>,
    meldungAnzeigen: MutableState<Boolean>,
    titel: String,
    text: String
) {
    meldungTitel.meldungTitel = titel
    meldungText.meldungText = text
    meldungAnzeigen.meldungAnzeigen = true
}

// Nach der Auswahl des Export-Orts den Zwischenspeicher leeren, dann speichern und
// Erfolg oder Fehler melden.
private fun exportAbschluss(
    context: Context,
    exportDaten: MutableState<List<Notiz>?>,
    meldungTitel: MutableState<String>,
    meldungText: MutableState<String>,
    meldungAnzeigen: MutableState<Boolean>,
    uri: Uri?
) {
    // The pending list is read and cleared before the null checks, so a cancelled picker with a
    // null uri also discards it, and the next export must supply its data again.
    val notizen = exportDaten.exportDaten
    exportDaten.exportDaten = null
    if (uri == null || notizen == null) return
    try {
        // Any exception from saving becomes an error message, with a fixed fallback text when the
        // exception has no message; the success text counts the entries, for example "3 Einträge".
        backupExportieren(context, uri, notizen)
        meldungSetzen(
            meldungTitel, meldungText, meldungAnzeigen,
            "Datensicherung erstellt", "${notizen.size} Einträge wurden erfolgreich gesichert."
        )
    } catch (e: Exception) {
        meldungSetzen(
            meldungTitel, meldungText, meldungAnzeigen,
            "Datensicherung fehlgeschlagen", e.message ?: "Die Datei konnte nicht gespeichert werden."
        )
    }
}

// Nach der Auswahl der Sicherungsdatei nur prüfen und in die Vorschau übernehmen.
private fun importAbschluss(
    context: Context,
    importVorschau: MutableState<List<Notiz>?>,
    meldungTitel: MutableState<String>,
    meldungText: MutableState<String>,
    meldungAnzeigen: MutableState<Boolean>,
    uri: Uri?
) {
    if (uri == null) return
    try {
        // Only the preview is replaced, and the notes list is left alone, so applying the import
        // is a separate step. On failure the preview keeps its previous value.
        importVorschau.importVorschau = backupImportieren(context, uri)
    } catch (e: Exception) {
        meldungSetzen(
            meldungTitel, meldungText, meldungAnzeigen,
            "Wiederherstellung fehlgeschlagen",
            "Die Datei konnte nicht als gültige Merkwerk-Datensicherung gelesen werden.\n\n" +
                "Deine vorhandenen Einträge bleiben unverändert."
        )
    }
}

// Erzeugt einen Vergleichswert aus "dd.MM.yyyy – HH:mm Uhr".
// Ungültige Werte ergeben Long.MIN_VALUE.
private fun zeitwert(text: String): Long = try {
    // A new formatter is built on each call, so no instance is shared between calls. The pattern
    // needs the en dash and the literal 'Uhr' exactly, and a text with a plain hyphen fails.
    // SimpleDateFormat is lenient by default, so a day of 32 rolls into the next month instead of
    // failing. Failures return Long.MIN_VALUE, which sorts before every valid time in ascending
    // order.
    SimpleDateFormat("dd.MM.yyyy – HH:mm 'Uhr'", Locale.GERMANY).parse(text)?.time
        ?: Long.MIN_VALUE
} catch (_: Exception) { Long.MIN_VALUE }

// Sichtbarkeit der Auswahl für neue Einträge.
private var MutableState<Boolean>.auswahlAnzeigen: Boolean
    get() = value
    set(wert) { value = wert }
// Sichtbarkeit des Notiz-/Checklisten-Editors über der Startseite.
var MutableState<Boolean>.editorAnzeigen: Boolean
    get() = value
    set(wert) { value = wert }
// Index des Eintrags, dessen Löschen bestätigt werden soll.
var MutableState<Int>.loeschIndex: Int
    get() = value
    set(wert) { value = wert }
// Sichtbarkeit der Warnung für Änderungen, die beim Abbrechen verloren wären.
var MutableState<Boolean>.ungespeichertAnzeigen: Boolean
    get() = value
    set(wert) { value = wert }
// Titelzeile des aktuell im Editor bearbeiteten Eintrags oder der neuen Notiz.
var MutableState<String>.titel: String
    get() = value
    set(wert) { value = wert }
// Freier Text der normalen Notiz; Checklisteneinträge liegen separat.
var MutableState<String>.inhalt: String
    get() = value
    set(wert) { value = wert }
// Angezeigter Zeitstempel des Editors.
var MutableState<String>.datum: String
    get() = value
    set(wert) { value = wert }
// -1 beim Anlegen einer Notiz; größer oder gleich 0 beim Bearbeiten vorhandener Einträge.
var MutableState<Int>.bearbeitungsIndex: Int
    get() = value
    set(wert) { value = wert }
// Entscheidet, ob beim Speichern Text oder Checklistenpunkte verwendet werden.
var MutableState<Boolean>.istCheckliste: Boolean
    get() = value
    set(wert) { value = wert }
// Eingabezeile für den nächsten Checklistenpunkt; beim Öffnen eines neuen Eintrags leer.
var MutableState<String>.neuerPunkt: String
    get() = value
    set(wert) { value = wert }

/**
 * The list is saved first. Only when that succeeds does the observed list change, so the screen
 * never shows entries that were not stored. On failure the error flag is set, the list stays as it
 * was, and the method returns false.
 */
fun eintraegeAktualisieren(
    context: Context,
    notizen: SnapshotStateList<Notiz>,
    speicherFehler: MutableState<Boolean>,
    aktualisiert: List<Notiz>
): Boolean {
    if (!notizenSpeichern(context, aktualisiert)) {
        speicherFehler.speicherFehler = true
        return false
    }
    // The list is changed in place with clear and addAll rather than replaced, because the caller
    // holds this same list instance.
    notizen.clear()
    notizen.addAll(aktualisiert)
    return true
}

// Öffnet stets einen frischen Editorzustand.
private fun neuenEintragOeffnen(
    checklistenPunkte: SnapshotStateList<ChecklistenPunkt>,
    titel: MutableState<String>,
    inhalt: MutableState<String>,
    datum: MutableState<String>,
    bearbeitungsIndex: MutableState<Int>,
    istCheckliste: MutableState<Boolean>,
    neuerPunkt: MutableState<String>,
    ungespeichertAnzeigen: MutableState<Boolean>,
    auswahlAnzeigen: MutableState<Boolean>,
    editorAnzeigen: MutableState<Boolean>,
    checkliste: Boolean
) {
    // Every draft field is reset, including pending checklist input and the warning flag, so
    // nothing from a previously edited entry carries over; an index of -1 marks the draft as new.
    titel.titel = ""
    inhalt.inhalt = ""
    datum.datum = zeitJetzt()
    bearbeitungsIndex.bearbeitungsIndex = -1
    istCheckliste.istCheckliste = checkliste
    checklistenPunkte.clear()
    neuerPunkt.neuerPunkt = ""
    ungespeichertAnzeigen.ungespeichertAnzeigen = false
    auswahlAnzeigen.auswahlAnzeigen = false
    editorAnzeigen.editorAnzeigen = true
}

// Öffnet den Editor mit dem Eintrag an index; kontext, notizen, speicherFehler und loeschIndex
// bleiben dabei unberührt.
fun notizenStartseiteBearbeiten(
    kontext: Context,
    editorAnzeigen: MutableState<Boolean>,
    notizen: SnapshotStateList<Notiz>,
    checklistenPunkte: SnapshotStateList<ChecklistenPunkt>,
    datum: MutableState<String>,
    bearbeitungsIndex: MutableState<Int>,
    titel: MutableState<String>,
    istCheckliste: MutableState<Boolean>,
    neuerPunkt: MutableState<String>,
    inhalt: MutableState<String>,
    speicherFehler: MutableState<Boolean>,
    ungespeichertAnzeigen: MutableState<Boolean>,
    loeschIndex: MutableState<Int>,
    index: Int,
    notiz: Notiz
) {
    titel.titel = notiz.titel
    inhalt.inhalt = notiz.inhalt
    datum.datum = notiz.datum
    istCheckliste.istCheckliste = notiz.istCheckliste
    checklistenPunkte.clear()
    checklistenPunkte.addAll(notiz.punkte)
    neuerPunkt.neuerPunkt = ""
    bearbeitungsIndex.bearbeitungsIndex = index
    ungespeichertAnzeigen.ungespeichertAnzeigen = false
    editorAnzeigen.editorAnzeigen = true
}

private fun punktHinzufuegen(
    checklistenPunkte: SnapshotStateList<ChecklistenPunkt>,
    neuerPunkt: MutableState<String>
) {
    // Blank input is ignored and left in the field. Other input is trimmed before it is added, so
    // "  Milch " becomes "Milch", and the field is then cleared.
    if (neuerPunkt.neuerPunkt.isNotBlank()) {
        checklistenPunkte.add(
            ChecklistenPunkt(
                text = neuerPunkt.neuerPunkt.trim()
            )
        )
        neuerPunkt.neuerPunkt = ""
    }
}

private fun fertigeChecklistenPunkte(
    checklistenPunkte: SnapshotStateList<ChecklistenPunkt>,
    istCheckliste: MutableState<Boolean>,
    neuerPunkt: MutableState<String>
): List<ChecklistenPunkt> {
    // A plain note saves no checklist items, even if some are still in the draft.
    if (!istCheckliste.istCheckliste) return emptyList()
    // Blank items are dropped, and text still in the input field is added trimmed, so saving
    // without first adding the last line keeps that line. The result is a read-only copy that does
    // not depend on the state list.
    val punkte = checklistenPunkte
        .filter { it.text.isNotBlank() }
        .toMutableList()
    if (neuerPunkt.neuerPunkt.isNotBlank()) {
        punkte.add(ChecklistenPunkt(neuerPunkt.neuerPunkt.trim()))
    }
    return punkte.toList()
}

/**
 * A checklist can be saved with a title, pending input, or any non-blank item; a plain note needs
 * a title or content. Text made only of whitespace counts as empty, and inhalt is ignored for
 * checklists.
 */
private fun kannSpeichern(
    checklistenPunkte: SnapshotStateList<ChecklistenPunkt>,
    istCheckliste: MutableState<Boolean>,
    titel: MutableState<String>,
    neuerPunkt: MutableState<String>,
    inhalt: MutableState<String>
): Boolean = if (istCheckliste.istCheckliste) {
    titel.titel.isNotBlank() ||
        neuerPunkt.neuerPunkt.isNotBlank() ||
        checklistenPunkte.any { it.text.isNotBlank() }
} else {
    titel.titel.isNotBlank() || inhalt.inhalt.isNotBlank()
}

// Vergleicht den Entwurf im Editor mit dem ursprünglichen Eintrag; ohne Original
// zählt jede Eingabe als Änderung.
private fun hatUngespeicherteAenderungen(
    notizen: SnapshotStateList<Notiz>,
    checklistenPunkte: SnapshotStateList<ChecklistenPunkt>,
    bearbeitungsIndex: MutableState<Int>,
    titel: MutableState<String>,
    inhalt: MutableState<String>,
    neuerPunkt: MutableState<String>,
    istCheckliste: MutableState<Boolean>
): Boolean {
    // getOrNull sends -1 and any out-of-range index into the branch with no original.
    val original = notizen.getOrNull(bearbeitungsIndex.bearbeitungsIndex)
    return if (original == null) {
        // This check uses isNotEmpty, so a single space, or a blank checklist item, counts as a
        // change here, while kannSpeichern treats whitespace as empty.
        titel.titel.isNotEmpty() || inhalt.inhalt.isNotEmpty() ||
            neuerPunkt.neuerPunkt.isNotEmpty() || checklistenPunkte.isNotEmpty()
    } else {
        // toList copies the state list so it is compared as a plain list with original.punkte. Any
        // pending input counts as a change, even when everything else matches the original.
        titel.titel != original.titel ||
            inhalt.inhalt != original.inhalt ||
            istCheckliste.istCheckliste != original.istCheckliste ||
            checklistenPunkte.toList() != original.punkte ||
            neuerPunkt.neuerPunkt.isNotEmpty()
    }
}

/**
 * Both flags are cleared so the warning does not show again the next time the editor opens. The
 * draft fields are kept until neuenEintragOeffnen resets them.
 */
private fun editorEndgueltigSchliessen(
    ungespeichertAnzeigen: MutableState<Boolean>,
    editorAnzeigen: MutableState<Boolean>
) {
    ungespeichertAnzeigen.ungespeichertAnzeigen = false
    editorAnzeigen.editorAnzeigen = false
}

// Schließt den Editor ohne Änderungen sofort, sonst wird erst die Warnung vor
// ungespeicherten Änderungen angezeigt.
fun editorSchliessen(
    notizen: SnapshotStateList<Notiz>,
    checklistenPunkte: SnapshotStateList<ChecklistenPunkt>,
    bearbeitungsIndex: MutableState<Int>,
    titel: MutableState<String>,
    inhalt: MutableState<String>,
    neuerPunkt: MutableState<String>,
    istCheckliste: MutableState<Boolean>,
    ungespeichertAnzeigen: MutableState<Boolean>,
    editorAnzeigen: MutableState<Boolean>
) {
    // When there are changes, only the warning is raised and the editor stays open until
    // editorEndgueltigSchliessen is called.
    if (hatUngespeicherteAenderungen(
            notizen,
            checklistenPunkte,
            bearbeitungsIndex,
            titel,
            inhalt,
            neuerPunkt,
            istCheckliste
        )
    ) {
        ungespeichertAnzeigen.ungespeichertAnzeigen = true
    } else {
        editorEndgueltigSchliessen(ungespeichertAnzeigen, editorAnzeigen)
    }
}

/**
 * Builds the entry from the draft: a new one (index -1) goes in front with the current time as
 * datum, an edited one keeps datum, angeheftet and id and gets geaendert. The editor closes only
 * when the list was stored.
 */
fun speichern(
    notizen: SnapshotStateList<Notiz>,
    checklistenPunkte: SnapshotStateList<ChecklistenPunkt>,
    istCheckliste: MutableState<Boolean>,
    titel: MutableState<String>,
    neuerPunkt: MutableState<String>,
    inhalt: MutableState<String>,
    bearbeitungsIndex: MutableState<Int>,
    context: Context,
    speicherFehler: MutableState<Boolean>,
    ungespeichertAnzeigen: MutableState<Boolean>,
    editorAnzeigen: MutableState<Boolean>
) {
    val punkte = fertigeChecklistenPunkte(checklistenPunkte, istCheckliste, neuerPunkt)
    val index = bearbeitungsIndex.bearbeitungsIndex
    val aktualisiert = if (index == -1) {
        listOf(Notiz(titel.titel, inhalt.inhalt, zeitJetzt(), istCheckliste = istCheckliste.istCheckliste, punkte = punkte)) + notizen
    } else {
        notizen.toMutableList().also {
            it[index] = it[index].copy(
                titel = titel.titel, inhalt = inhalt.inhalt, istCheckliste = istCheckliste.istCheckliste,
                punkte = punkte, geaendert = zeitJetzt()
            )
        }
    }
    if (eintraegeAktualisieren(context, notizen, speicherFehler, aktualisiert)) {
        editorEndgueltigSchliessen(ungespeichertAnzeigen, editorAnzeigen)
    }
}

/*
 * Builds the notes screen's controls: a search field, a sort menu, an overflow menu with export,
 * import and info entries, and an add button. None of these composables owns state. Each one reads
 * and writes MutableState holders passed in by the caller, so what is shown follows the caller's
 * values, and clicks report back only by setting them. Menus open when their Boolean is set to
 * true, and every menu item closes its menu before acting. The sort index chosen here is only
 * stored; applying it is left to whoever reads sortierung.
 */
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

/*
 * Shows one of three states of the notes start screen: an editor column, an empty-state message,
 * or a scrollable list of the visible notes. All state is owned by the caller and passed in as
 * MutableState holders and snapshot lists, so this composable only reads them and writes user
 * input back, and Compose recomposes on every change. Adding, saving and the save check are handed
 * to punktHinzufuegen, speichern and kannSpeichern. The rows of both lists are built by
 * notizenItems and checklisteItems inside the LazyColumn scopes.
 */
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
                        onClick = { punktHinzufuegen(checklistenPunkte, neuerPunkt) },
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
                    // The helper is a LazyListScope extension, so it adds its item entries to this
                    // list.
                    checklisteItems(checklistenPunkte)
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
                notizenItems(
                    sichtbar = sichtbar,
                    checklistenPunkte = checklistenPunkte,
                    editIndex = bearbeitungsIndex,
                    title = titel,
                    content = inhalt,
                    created = datum,
                    istCheckliste = istCheckliste,
                    newPoint = neuerPunkt,
                    ungespeichertAnzeigen = ungespeichertAnzeigen,
                    editorAnzeigen = editorAnzeigen,
                    context = context,
                    notizen = notizen,
                    speicherFehler = speicherFehler,
                    loeschIndex = loeschIndex
                )
            }
        }
    }
}

/*
 * Event handlers and composables for editing notes and checklists. The caller creates every piece
 * of state as a Compose `MutableState` or `SnapshotStateList` and passes it in, so these functions
 * keep no state of their own. Any write here causes the composables that read that state to
 * recompose. The small `on…` functions either write a text field's new value into state or pass
 * their holders unchanged to the save and add-point routines. The `LazyListScope` extensions
 * render one row per checklist point or visible note, and the remaining composables build the
 * unsaved-changes and delete-confirmation dialogs.
 */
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
private fun LazyListScope.checklisteItems(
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
 * All eleven arguments go to `speichern` in the same positional order, so a change
 * to either parameter list must be mirrored in the other.
 */
fun onSpeichern(notizen: SnapshotStateList<Notiz>, checklistenPunkte: SnapshotStateList<ChecklistenPunkt>, istCheckliste: MutableState<Boolean>, title: MutableState<String>, newPoint: MutableState<String>, content: MutableState<String>, editIndex: MutableState<Int>, context: Context, speicherFehler: MutableState<Boolean>, ungespeichertAnzeigen: MutableState<Boolean>, editorAnzeigen: MutableState<Boolean>) {
    speichern(
        notizen,
        checklistenPunkte,
        istCheckliste,
        title,
        newPoint,
        content,
        editIndex,
        context,
        speicherFehler,
        ungespeichertAnzeigen,
        editorAnzeigen,
    )
}

/**
 * `sichtbar` may hold fewer entries than `notizen`, so each row also gets the full `notizen` list
 * and all editor state holders.
 */
private fun LazyListScope.notizenItems(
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
    speicherFehler: MutableState<Boolean>,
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
            speicherFehler = speicherFehler,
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

// Eine Zeile der Checkliste im Editor: Haken, Text und ein Knopf, der den Punkt entfernt.
@Composable
fun ChecklistenPunktZeile(checklistenPunkte: SnapshotStateList<ChecklistenPunkt>, punkt: ChecklistenPunkt) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked = punkt.erledigt,
            onCheckedChange = { checklistenPunkte[checklistenPunkte.indexOf(punkt)] = punkt.copy(erledigt = it) }
        )
        Text(punkt.text, modifier = Modifier.weight(1f))
        IconButton(onClick = { checklistenPunkte.remove(punkt) }) {
            Icon(Icons.Default.Clear, contentDescription = "Punkt entfernen")
        }
    }
}

// Eine Zeile einer Liste von Einträgen: die Karte mit denselben Aktionen wie auf der Startseite.
@Composable
fun NotizZeile(
    notizen: SnapshotStateList<Notiz>,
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
    speicherFehler: MutableState<Boolean>,
    loeschIndex: MutableState<Int>,
    notiz: Notiz,
    // The position in the full list, which every action works on.
    index: Int = notizen.indexOf(notiz),
    modifier: Modifier = Modifier.fillMaxWidth()
) {
    NotizenKarte(
        notiz = notiz,
        inhalt = NotizKarteInhalt(notiz, context, index, notizen, speicherFehler, loeschIndex),
        beimBearbeiten = {
            notizenStartseiteBearbeiten(
                context, editorAnzeigen, notizen, checklistenPunkte, created, editIndex,
                title, istCheckliste, newPoint, content, speicherFehler, ungespeichertAnzeigen,
                loeschIndex, index, notiz
            )
        },
        beimLoeschen = { loeschIndex.value = index },
        beimAnheften = {
            notizen[index] = notizen[index].copy(angeheftet = !notizen[index].angeheftet)
            if (!notizenSpeichern(context, notizen.toList())) speicherFehler.value = true
        },
        modifier = modifier
    )
}

@Composable
fun UngespeichertInhalt(context: Context, checklistenPunkte: SnapshotStateList<ChecklistenPunkt>, istCheckliste: MutableState<Boolean>, title: MutableState<String>, newPoint: MutableState<String>, content: MutableState<String>, notizen: SnapshotStateList<Notiz>, editIndex: MutableState<Int>, speicherFehler: MutableState<Boolean>, ungespeichertAnzeigen: MutableState<Boolean>, editorAnzeigen: MutableState<Boolean>) {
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
                speichern(
                    notizen, checklistenPunkte, istCheckliste,
                    title, newPoint, content, editIndex,
                    context, speicherFehler, ungespeichertAnzeigen, editorAnzeigen,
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
    val weiterBearbeiten: () -> Unit = remember {
        {
            ungespeichertAnzeigen.value = false
        }
    }
    TextButton(onClick = weiterBearbeiten, content = {Text("Weiter bearbeiten")})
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

/*
 * Composable buttons and small helpers that write back into state holders owned by the caller,
 * which reacts to the changed values. A deletion index of -1 and an import preview of null both
 * mean nothing is pending. Deletion works on a copy of the list and hands the result to
 * eintraegeAktualisieren together with the save error flag.
 */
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
    checklistenPunkte: SnapshotStateList<ChecklistenPunkt>,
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
