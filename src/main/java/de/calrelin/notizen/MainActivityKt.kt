/*
 * Four composables each draw a small icon on a fixed-size Canvas, placing every point as a
 * fraction of the canvas width and height so the shape scales with the requested dp size. Share,
 * sort and menu always paint in the shared Bordeaux colour. The pin icon picks Bordeaux or gray
 * from its flag. Nothing else is shared between them.
 */
package de.calrelin.notizen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

// Icon symbols (share, pin, sort and menu) drawn on a Canvas.
internal val Bordeaux = Color(0xFF7F1734)

// ── Teilen-Symbol (Netzwerk in Bordeaux, als Canvas gezeichnet) ─────────
@Composable
fun TeilenSymbol() {
    Canvas(Modifier.size(22.dp)) {
        val w = size.width
        val h = size.height
        val linie = 1.8.dp.toPx()
        val punkt = 3.dp.toPx()
        // Positions are fractions of the 22 dp canvas, so the left node lands at about (4.4, 11)
        // dp and the right nodes at about (17.16, 3.52) and (17.16, 18.48) dp.
        val links = Offset(w * 0.20f, h * 0.50f)
        val oben = Offset(w * 0.78f, h * 0.16f)
        val unten = Offset(w * 0.78f, h * 0.84f)
        drawLine(Bordeaux, links, oben, strokeWidth = linie, cap = StrokeCap.Round)
        drawLine(Bordeaux, links, unten, strokeWidth = linie, cap = StrokeCap.Round)
        // The dots are drawn after the lines so they cover the rounded line ends.
        drawCircle(Bordeaux, radius = punkt, center = links)
        drawCircle(Bordeaux, radius = punkt, center = oben)
        drawCircle(Bordeaux, radius = punkt, center = unten)
    }
}

// ── Anheften-Symbol (angeheftet = Bordeaux, sonst grau) ────────────────
@Composable
fun AnheftenSymbol(angeheftet: Boolean) {
    Canvas(Modifier.size(22.dp)) {
        val farbe = if (angeheftet) Bordeaux else Color.Gray
        val w = size.width
        val h = size.height
        val stift = 1.8.dp.toPx()
        // The needle runs from 65% to 95% of the height, below the head rectangle (12% to 54%),
        // and starts at the crossbar drawn at 65%.
        drawLine(farbe, Offset(w * 0.50f, h * 0.65f), Offset(w * 0.50f, h * 0.95f), strokeWidth = stift, cap = StrokeCap.Round)
        drawRect(farbe, topLeft = Offset(w * 0.32f, h * 0.12f), size = androidx.compose.ui.geometry.Size(w * 0.36f, h * 0.42f),
            style = androidx.compose.ui.graphics.drawscope.Stroke(width = stift))
        drawLine(farbe, Offset(w * 0.18f, h * 0.65f), Offset(w * 0.82f, h * 0.65f), strokeWidth = stift, cap = StrokeCap.Round)
        // The filled rectangle uses the same bounds as the outline and is painted after it, so an
        // unpinned icon stays hollow.
        if (angeheftet) {
            // Markierung „angeheftet“: gefüllte Innenfläche
            drawRect(farbe, topLeft = Offset(w * 0.32f, h * 0.12f), size = androidx.compose.ui.geometry.Size(w * 0.36f, h * 0.42f))
        }
    }
}

// ── Sortier-Symbol (drei absteigende Balken in Bordeaux) ───────────────
@Composable
fun SortierSymbol() {
    Canvas(Modifier.size(24.dp)) {
        val w = size.width
        val h = size.height
        val linie = 2.dp.toPx()
        // All bars start at 10% of the width and end at 90%, 65% and 40%, which is about 19.2,
        // 13.2 and 7.2 dp long on 24 dp.
        drawLine(Bordeaux, Offset(w * 0.10f, h * 0.20f), Offset(w * 0.90f, h * 0.20f), strokeWidth = linie, cap = StrokeCap.Round)
        drawLine(Bordeaux, Offset(w * 0.10f, h * 0.50f), Offset(w * 0.65f, h * 0.50f), strokeWidth = linie, cap = StrokeCap.Round)
        drawLine(Bordeaux, Offset(w * 0.10f, h * 0.80f), Offset(w * 0.40f, h * 0.80f), strokeWidth = linie, cap = StrokeCap.Round)
    }
}

// ── Menü-Symbol (drei vertikale Punkte in Bordeaux) ────────────────────
@Composable
fun MenueSymbol() {
    Canvas(Modifier.size(24.dp)) {
        val radius = 1.9.dp.toPx()
        // The dots sit on the vertical centre line at 20%, 50% and 80% of the height, which is
        // 4.8, 12 and 19.2 dp on 24 dp.
        listOf(0.20f, 0.50f, 0.80f).forEach { y ->
            drawCircle(Bordeaux, radius = radius, center = Offset(size.width / 2f, size.height * y))
        }
    }
}
