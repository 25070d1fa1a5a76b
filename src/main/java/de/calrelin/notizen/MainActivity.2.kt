// Haupt-Hintergrundfarbe
val Hintergrund = Color(0xFFF5F5F5)

@Composable
fun NotizenStartseite() {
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
    val exportDaten = remember { mutableStateOf<String?>(null) }

    // Dateispeichern-Launcher (Export)
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        val daten = exportDaten.value
        // A cancelled save picker delivers a null uri. If nothing is held in exportDaten, the
        // callback also does nothing and shows no message.
        if (uri != null && daten != null) {
            try {
                // The use block closes the stream even when write throws. The exception then
                // reaches the catch branch.
                kontext.contentResolver.openOutputStream(uri)?.use { out ->
                    out.write(daten.toByteArray(Charsets.UTF_8))
                }
                // Both outcomes reuse the single result dialog further down, which is driven by
                // meldungTitel, meldungText and meldungAnzeigen.
                meldungTitel.value = "Export erfolgreich"
                meldungText.value = "Alle Notizen wurden erfolgreich exportiert."
                meldungAnzeigen.value = true
            } catch (e: Exception) {
                meldungTitel.value = "Exportfehler"
                meldungText.value = "Die Datei konnte nicht geschrieben werden."
                meldungAnzeigen.value = true
            }
        }
    }

    // Datei-öffnen-Launcher (Import)
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            try {
                // bufferedReader without an argument decodes as UTF-8, the same charset the export
                // writes. The whole file is read into one string before parsing.
                kontext.contentResolver.openInputStream(uri)?.use { input: InputStream ->
                    val text = input.bufferedReader().readText()
                    // An empty result is treated as "nothing readable". A file that parses but
                    // contains zero notes gets the same message as unreadable content.
                    val importiert = notizenImportieren(text)
                    if (importiert.isEmpty()) {
                        meldungTitel.value = "Import fehlgeschlagen"
                        meldungText.value = "Die Datei enthält keine lesbaren Notizen."
                        meldungAnzeigen.value = true
                    } else {
                        // Noch nicht speichern – zuerst in der Vorschau bestätigen lassen
                        importVorschau.value = importiert
                    }
                }
            } catch (e: Exception) {
                // Any exception from opening, reading or notizenImportieren lands here. The
                // current list stays untouched.
                meldungTitel.value = "Import fehlgeschlagen"
                meldungText.value = "Die Datei konnte nicht gelesen werden."
                meldungAnzeigen.value = true
            }
        }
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
                    notizenStartseiteZeitwert(tb).compareTo(notizenStartseiteZeitwert(ta))
                }
                // Titles sort ascending here, unlike the two time modes. sortedWith is stable, so
                // notes with equal keys keep their order from the notizen list.
                2 -> collator.compare(a.value.titel, b.value.titel)
                else -> notizenStartseiteZeitwert(b.value.datum).compareTo(notizenStartseiteZeitwert(a.value.datum))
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

    // Zurück-Geste innerhalb des Editors mit der geteilten Logik bearbeiten
    BackHandler(enabled = editorAnzeigen.value) {
        // The handler is active only while the editor is open. Outside the editor, back falls
        // through to the default system behaviour.
        notizenStartseiteZurueck(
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
            notizenStartseiteNeuKnopf(editorAnzeigen, auswahlAnzeigen)
        },
        containerColor = Hintergrund
    ) { innen ->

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
                        NotizenKarte(
                            notiz = notiz,
                            ansBearbeitungAnhaengen = {
                                notizenStartseiteBearbeiten(
                                    kontext, editorAnzeigen, notizen, checklistenPunkte, datum, bearbeitungsIndex,
                                    titel, istCheckliste, neuerPunkt, inhalt, speicherFehler, ungespeichertAnzeigen,
                                    loeschIndex, index, notiz
                                )
                            },
                            ansLoeschenAnhaengen = { loeschIndex.value = index },
                            umschalteLieblingAnhaengen = {
                                notizen[index] = notizen[index].copy(angeheftet = !notizen[index].angeheftet)
                                if (!notizenSpeichern(kontext, notizen.toList())) speicherFehler.value = true
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .animateItemPlacement()
                        )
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
            confirmButton = { notizenStartseiteUngespeichertKnopf(ungespeichertAnzeigen) },
            title = { Text("Ungespeicherte Änderungen", color = NotizenText) },
            text = {
                notizenStartseiteUngespeichertText(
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
                notizenStartseiteLoeschKnopf(kontext, notizen, loeschIndex, speicherFehler)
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
            confirmButton = { notizenStartseiteSpeicherfehlerKnopf(speicherFehler) },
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
            confirmButton = { notizenStartseiteAuswahlKnopf(auswahlAnzeigen) },
            title = { Text("Neues Element", color = NotizenText) },
            text = {
                notizenStartseiteAuswahlText(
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
        val anzahlCheckllisten = vorschauListe.count { it.istCheckliste }
        // Imported notes go in front of the existing ones via addAll(0, …). The whole list is
        // saved only when "Importieren" is tapped; dismissing or cancelling discards the preview.
        AlertDialog(
            onDismissRequest = { importVorschau.value = null },
            confirmButton = {
                TextButton(onClick = {
                    // Jetzt erst hinzufügen und speichern
                    val neueNotizen = vorschauListe.count { !it.istCheckliste }
                    val neueChecklisten = vorschauListe.count { it.istCheckliste }
                    notizen.addAll(0, vorschauListe)
                    val ok = notizenSpeichern(kontext, notizen.toList())
                    importVorschau.value = null
                    if (ok) {
                        suche.value = ""   // Suche leeren, damit die Importe sichtbar sind
                        // The counts are recomputed from the same preview list, so they always
                        // match the numbers shown in the preview.
                        meldungTitel.value = "Import erfolgreich"
                        meldungText.value = "Es wurden $neueNotizen Notiz${if (neueNotizen == 1) "" else "en"} und $neueChecklisten Checkliste${if (neueChecklisten == 1) "" else "n"} importiert."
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
                                "• $anzahlCheckllisten Checkliste${if (anzahlCheckllisten == 1) "" else "n"}\n\n" +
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
            confirmButton = { notizenStartseiteInfoKnopf(infoAnzeigen) },
            title = { Text("Über") },
            text = {
                Text("Notizen\nVersion 3.0", color = NotizenText, lineHeight = 20.sp)
            }
        )
    }
}
