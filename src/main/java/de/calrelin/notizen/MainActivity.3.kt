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
package de.calrelin.notizen

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.text.SimpleDateFormat
import java.util.Locale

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
private var MutableState<List<Notiz>>.importVorschau: List<Notiz>
    get() = value
    set(wert) { value = wert }
private var MutableState<List<Notiz>?>.exportDaten: List<Notiz>?
    get() = value
    set(wert) { value = wert }
/**
 * Title and text are written before the visibility flag, so the new wording is already in place
 * when the flag turns true.
 */
private fun meldungSetzen(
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
    val pakete = exportDaten.exportDaten
    exportDaten.exportDaten = null
    if (uri == null || pakete == null) return
    try {
        // Any exception from saving becomes an error message, with a fixed fallback text when the
        // exception has no message; the success text counts the entries, for example "3 Einträge".
        backupExportieren(context, uri, pakete)
        meldungSetzen(
            meldungTitel, meldungText, meldungAnzeigen,
            "Datensicherung erstellt", "${pakete.size} Einträge wurden erfolgreich gesichert."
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
    importVorschau: MutableState<List<Notiz>>,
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
private fun editorSchliessen(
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
