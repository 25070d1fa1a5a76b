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
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// ============================================================
// Farben & Helfer
// ============================================================
val Bordeaux = Color(0xFF7F1734)
val Hintergrund = Color(0xFFF5F5F5)

/**
 * Used both for display and for the backup's "erstellt" field.
 */
fun zeitJetzt(): String =
    SimpleDateFormat("dd.MM.yyyy – HH:mm 'Uhr'", Locale.GERMANY).format(Date())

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

private fun notizenLaden(context: Context): List<Notiz> {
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
