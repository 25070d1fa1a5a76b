package de.calrelin.notizen

import android.app.Activity
import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue

// Helpers the tests share: stored entries, the app's start, and finders for its controls.
val kontext: Context get() = ApplicationProvider.getApplicationContext()

fun speichere(vararg eintraege: Notiz) = eintraege.toList().dauerhaftSpeichern(kontext)

fun gespeichert(): List<Notiz> = notizenLaden(kontext)

// Every started window; each test class closes them after each test, so no window lives on into the next.
val offen = mutableListOf<ActivityScenario<*>>()

fun starte(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { offen += it }

fun schliesseAlle() {
    offen.forEach { it.close() }
    offen.clear()
}

fun <A : Activity> ActivityScenario<A>.aktivitaet(): A {
    lateinit var a: A
    onActivity { a = it }
    return a
}

fun ComposeTestRule.feld(beschriftung: String) = onNode(hasSetTextAction() and hasText(beschriftung, substring = true))

// The + button: the one button on the start screen with neither text nor description.
fun ComposeTestRule.neuKnopf() = onNode(SemanticsMatcher("+") {
    it.config.getOrNull(SemanticsProperties.Role) == Role.Button &&
        SemanticsProperties.ContentDescription !in it.config && SemanticsProperties.Text !in it.config
})

// The cards' titles from top to bottom.
fun ComposeTestRule.reihenfolge(vararg titel: String) {
    val oben = titel.map { onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
    assertTrue("${titel.toList()} at $oben", oben.zipWithNext().all { (a, b) -> a < b })
}
