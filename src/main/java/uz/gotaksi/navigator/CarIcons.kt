/*
 * Draws small picture assets into newly created bitmaps with the Android Canvas API: a rear-view
 * car with optional brake, turn-signal and roof-sign states; roadside props such as trees, lamps,
 * traffic lights, crossings and arrows; building facades; landmark and point-of-interest markers;
 * and arrow and pin icons. Almost every function sizes its bitmap as a fixed design grid times
 * scale, then scales the canvas so all drawing coordinates stay in grid units whatever the output
 * size. Each call builds its own Canvas and Paint, so nothing is shared between calls. The only
 * internal reuse is poi3d calling shade and glyph, and glyph calling poiColor. Within a function
 * the draw order is the layering, with later shapes covering earlier ones.
 */
package uz.gotaksi.navigator

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import androidx.core.graphics.createBitmap
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Holds no state; every function allocates and draws a new bitmap, so repeated calls with the same
 * arguments redo all the drawing.
 */
object CarIcons {

    /** Orqa tomondan ko‘rinadigan mashina.
     *  [brake] — tormoz chiroqlari yoniq, [blink] — ko'rsatkich (manfiy=chap, musbat=o'ng, 0=o'chiq),
     *  [taxi] — tomdagi TAXI belgisi. */
    fun rear(bodyColor: Int, taxi: Boolean,
             scale: Float, brake: Boolean = false, blink: Int = 0): Bitmap {
        // The design grid is 64 by 62 units; toInt truncates, so at scale 1.3 the height is 80 px,
        // not 80.6.
        val w = (64 * scale).toInt(); val h = (62 * scale).toInt()
        val bmp = createBitmap(w, h)
        // The 6-unit downward shift is applied before scale, so it is given in pixels as 6*scale.
        // It makes room for the roof sign: its top at y=-3 lands at 3*scale px, and the ground
        // shadow's bottom at 55.5 lands at 61.5*scale, just inside the 62*scale height.
        val c = Canvas(bmp).apply { translate(0f, 6f * scale); scale(scale, scale) }
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Shared outline stroke for the cab, spoiler and body; its width is in grid units and
        // grows with scale. Its color and width are changed later for the plate, so those outlines
        // must be drawn first.
        val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 0.8f; color = 0x38000000
        }

        // erga tushgan soya
        p.color = 0x48000000
        // The shadow is drawn first so the wheels and body paint over it.
        c.drawOval(RectF(1f, 44.5f, 63f, 55.5f), p)

        // g'ildiraklar
        p.color = 0xFF111111.toInt()
        // Wheels come before the body, whose rectangle from y=27 to 45 hides their upper parts, so
        // only the parts below 45 stay visible.
        c.drawRoundRect(RectF(6f, 38f, 17f, 51f), 3f, 3f, p)
        c.drawRoundRect(RectF(47f, 38f, 58f, 51f), 3f, 3f, p)

        // kabina
        val cab = Path().apply {
            moveTo(12f, 23f); lineTo(18f, 7f)
            quadTo(32f, 3f, 46f, 7f); lineTo(52f, 23f); close()
        }
        p.color = bodyColor
        // Filling and then stroking the same path puts the outline on top of the body color.
        c.drawPath(cab, p); c.drawPath(cab, outline)
        val hl = Path().apply {
            moveTo(19f, 8f); quadTo(32f, 4.5f, 45f, 8f); lineTo(44f, 11f)
            quadTo(32f, 8f, 20f, 11f); close()
        }
        // A translucent white strip along the roof edge serves as a highlight.
        p.color = 0x64FFFFFF; c.drawPath(hl, p)         // yuqori yorug'lik chizig'i
        val gl = Path().apply {
            moveTo(16f, 22f); lineTo(21f, 11f)
            quadTo(32f, 9f, 43f, 11f); lineTo(48f, 22f); close()
        }
        // While a shader is set it replaces the paint color, so the window gets the vertical
        // gradient between y=9 and 22, clamped outside that range. Clearing it right after is
        // required, or every later fill would use the gradient.
        p.shader = LinearGradient(0f, 9f, 0f, 22f, 0xFF6E8499.toInt(), 0xFF141B22.toInt(), Shader.TileMode.CLAMP)
        c.drawPath(gl, p)                               // gradientli orqa oyna
        p.shader = null

        // bagaj ustidagi spoyler lab
        p.color = bodyColor
        // The spoiler band is drawn after the rear window, so its top edge at y=21 overlaps the
        // window bottom at 22.
        c.drawRoundRect(RectF(4f, 21f, 60f, 31f), 5f, 5f, p)
        c.drawRoundRect(RectF(4f, 21f, 60f, 31f), 5f, 5f, outline)
        p.color = 0x5AFFFFFF; c.drawRoundRect(RectF(6f, 21.5f, 58f, 25.5f), 2f, 2f, p)

        // asosiy korpus + pastki qism
        p.color = bodyColor
        c.drawRoundRect(RectF(3f, 27f, 61f, 45f), 6f, 6f, p)
        c.drawRoundRect(RectF(3f, 27f, 61f, 45f), 6f, 6f, outline)
        // A translucent dark band over the lower 8 units of the body, from y=37 to 45.
        p.color = 0x38000000                            // bamper soyasi
        c.drawRoundRect(RectF(3f, 37f, 61f, 45f), 4f, 4f, p)

        // orqa chiroqlar
        p.color = 0xFFE23B3B.toInt()
        // The normal tail lamps are always drawn; the brake branch paints brighter versions over
        // the same rectangles rather than replacing them.
        c.drawRoundRect(RectF(5f, 29f, 18f, 34f), 2f, 2f, p)
        c.drawRoundRect(RectF(46f, 29f, 59f, 34f), 2f, 2f, p)
        if (brake) {                                    // tormoz: yorqinroq chiroqlar
            p.color = 0x66FF2A2A.toInt()                // halo
            // The halo circles are centered on each lamp rectangle: 11.5 is the midpoint of 5..18,
            // 52.5 the midpoint of 46..59, and 31.5 the midpoint of 29..34.
            c.drawCircle(11.5f, 31.5f, 8.5f, p); c.drawCircle(52.5f, 31.5f, 8.5f, p)
            p.color = 0xFFFF3B30.toInt()
            c.drawRoundRect(RectF(5f, 29f, 18f, 34f), 2f, 2f, p)
            c.drawRoundRect(RectF(46f, 29f, 59f, 34f), 2f, 2f, p)
            p.color = 0xFFFFC4C0.toInt()                // chiroq o'rtasidagi yorug' iz
            c.drawRoundRect(RectF(8f, 30.3f, 15f, 32.7f), 1f, 1f, p)
            c.drawRoundRect(RectF(49f, 30.3f, 56f, 32.7f), 1f, 1f, p)
            p.color = 0xFFFF3B30.toInt()                // markaziy tormoz chizig'i
            // A third brake strip near the top edge of the rear window, centered on x=32.
            c.drawRoundRect(RectF(27f, 9.2f, 37f, 10.8f), 0.8f, 0.8f, p)
        }
        if (blink != 0) {                               // ko'rsatkich: manfiy — chap, musbat — o'ng
            // Any negative value picks the left lamp center and any positive value the right; only
            // the sign matters. For example, blink=-3 gives bx=7.5, so the amber box spans
            // 4.5..10.5 over the left lamp.
            val bx = if (blink < 0) 7.5f else 56.5f
            p.color = 0x77FFA000                        // sariq halo
            c.drawCircle(bx, 31.5f, 7.5f, p)
            p.color = 0xFFFFB020.toInt()
            c.drawRoundRect(RectF(bx - 3f, 29f, bx + 3f, 34f), 1.5f, 1.5f, p)
            p.color = 0xFFFFF0C0.toInt()
            c.drawCircle(bx, 31.5f, 1.3f, p)
        }
        p.color = 0xFFF4F4F4.toInt()
        c.drawRoundRect(RectF(25f, 35f, 39f, 41f), 1f, 1f, p)   // davlat raqami plitkasi
        // The outline paint is reused here for the plate border; any outline drawn after this
        // point would get the darker color and thinner width.
        outline.color = 0xFF333333.toInt(); outline.strokeWidth = 0.6f
        c.drawRoundRect(RectF(25f, 35f, 39f, 41f), 1f, 1f, outline)

        // The roof sign uses negative y and is visible only because of the initial translate.
        if (taxi) {   // tomdagi TAXI chiroq korobkasi
            p.color = 0xFF06140D.toInt()                // to'q korpus
            c.drawRoundRect(RectF(22f, -3f, 42f, 5f), 1.5f, 1.5f, p)
            // textSize is in grid units too, so the text scales with the bitmap. Center alignment
            // centers it on x=32, half of the 64-unit width.
            p.color = 0xFFFFD400.toInt(); p.textSize = 5.4f
            p.typeface = Typeface.DEFAULT_BOLD; p.textAlign = Paint.Align.CENTER
            c.drawText("TAXI", 32f, 3.2f, p)
        }
        return bmp
    }

    /** Daraxt: tana + ko‘kat aylanalari. */
    fun tree(scale: Float, night: Boolean): Bitmap {
        // The tree uses a 40 by 60 grid with no shift, so all drawing stays within 0..40 and
        // 0..60.
        val w = (40 * scale).toInt(); val h = (60 * scale).toInt()
        val bmp = createBitmap(w, h)
        val c = Canvas(bmp).apply { scale(scale, scale) }
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Three greens, darker at night, used back to front below.
        val dark = if (night) 0xFF1E4A2B.toInt() else 0xFF2F8A43.toInt()
        val mid = if (night) 0xFF285E36.toInt() else 0xFF3E9B4F.toInt()
        val lite = if (night) 0xFF3A7A4A.toInt() else 0xFF62C06F.toInt()
        // Erga tushgan soya (3D chuqurlik).
        p.color = 0x38000000; c.drawOval(RectF(8f, 54f, 36f, 60f), p)
        p.color = if (night) 0xFF4A3520.toInt() else 0xFF6B4A2B.toInt()
        c.drawRoundRect(RectF(18f, 34f, 22f, 57f), 1.5f, 1.5f, p)
        // Two side canopy circles come first, then a larger center circle over them, then a small
        // highlight, so depth comes from overlap.
        p.color = dark; c.drawCircle(13f, 30f, 10f, p); c.drawCircle(27f, 30f, 10f, p)
        p.color = mid; c.drawCircle(20f, 22f, 14f, p)
        // Setting color resets alpha to that color's own alpha, so alpha must be set after color;
        // the highlight is drawn at 200 of 255 opacity.
        p.color = lite; p.alpha = 200; c.drawCircle(15f, 16f, 6f, p)
        return bmp
    }

    /** Ko‘cha chirog‘i. [night]=true — chiroq yoniq. */
    fun lamp(scale: Float, night: Boolean): Bitmap {
        // The lamp uses a 30 by 84 grid; the post stands at x≈20 and the head hangs to the left at
        // x 3..13.
        val w = (30 * scale).toInt(); val h = (84 * scale).toInt()
        val bmp = createBitmap(w, h)
        val c = Canvas(bmp).apply { scale(scale, scale) }
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val metal = if (night) 0xFF56606A.toInt() else 0xFF7C8784.toInt()   // tunda biroz qoraroq metall
        p.color = 0x32000000; c.drawOval(RectF(15f, 80f, 25f, 84f), p)          // soya
        p.color = metal
        c.drawRoundRect(RectF(18.6f, 14f, 21.4f, 82f), 1.2f, 1.2f, p)           // ustun
        c.drawRoundRect(RectF(17.4f, 74f, 22.6f, 82f), 1f, 1f, p)               // poydevor
        // The arm is stroked rather than filled, and round caps soften its ends. Style must return
        // to FILL before the head is drawn.
        p.style = Paint.Style.STROKE; p.strokeWidth = 2.2f
        p.strokeCap = Paint.Cap.ROUND
        val arm = Path().apply {                                                 // egilgan quvur
            // The arm rises from the post top at (20,16), curves left to (13,9), then runs
            // straight to (9,9), where the head hangs.
            moveTo(20f, 16f); quadTo(20f, 9f, 13f, 9f); lineTo(9f, 9f)
        }
        c.drawPath(arm, p)
        p.style = Paint.Style.FILL
        // At night the glow circles are drawn before the cap, so the cap and plate cover their
        // upper part. The branch only picks the cap color; the cap is drawn after it in both
        // cases.
        if (night) {                                                             // kechada yorug'lik aylanasi
            p.color = 0x55FFD27A; c.drawCircle(8f, 12f, 8f, p)
            p.color = 0x99FFE2A6.toInt(); c.drawCircle(8f, 12f, 4.5f, p)
            p.color = 0xFF3A4048.toInt()                                        // qopqoq (tun)
        } else {
            p.color = 0xFF5E6865.toInt()                                        // qopqoq (kunduz)
        }
        c.drawRoundRect(RectF(3f, 7.5f, 13f, 11f), 1.5f, 1.5f, p)
        p.color = if (night) 0xFFFFF1C8.toInt() else 0xFFE4E9E7.toInt()         // chiroq plastinkasi
        c.drawRoundRect(RectF(4f, 10.5f, 12f, 12.5f), 1f, 1f, p)
        return bmp
    }

    /** Svetofor: qora korpus + 3 ta chiroq.
     *  [on]: 0 qizil, 1 sariq, 2 yashil; boshqa qiymat — hammasi o'chiq. */
    fun trafficLight(scale: Float, on: Int): Bitmap {
        // The traffic light uses a 30 by 80 grid: the housing spans y 0..34, the pole 30..78, and
        // the shadow sits at the bottom.
        val w = (30 * scale).toInt(); val h = (80 * scale).toInt()
        val bmp = createBitmap(w, h)
        val c = Canvas(bmp).apply { scale(scale, scale) }
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = 0x32000000; c.drawOval(RectF(9f, 76f, 21f, 80f), p)           // erga tushgan soya
        p.color = 0xFF5E6865.toInt()
        c.drawRoundRect(RectF(13.6f, 30f, 16.4f, 78f), 1f, 1f, p)                // tirgak
        p.color = 0xFF14181A.toInt()
        c.drawRoundRect(RectF(6f, 0f, 24f, 34f), 4f, 4f, p)                      // korpus
        // A stroke over the housing fill gives it a colored border; style is switched back to FILL
        // right after so the lamps are filled.
        p.color = 0xFFF5C518.toInt(); p.style = Paint.Style.STROKE; p.strokeWidth = 1.2f
        c.drawRoundRect(RectF(6f, 0f, 24f, 34f), 4f, 4f, p)                      // chet (kontur)
        p.style = Paint.Style.FILL
        // Parallel arrays indexed by lamp position, top to bottom: red, yellow, green.
        val lit = intArrayOf(0xFFFF3B30.toInt(), 0xFFFFC928.toInt(), 0xFF2EE06F.toInt())
        val off = intArrayOf(0xFF4A1414.toInt(), 0xFF4A3A10.toInt(), 0xFF123A22.toInt())
        for (i in 0..2) {
            // Lamp centers fall at y=6, 17 and 28 for i=0, 1 and 2.
            val cy = 6f + i * 11f
            // on is compared with each index, so a value outside 0..2, such as -1, matches none
            // and all three lamps show their off colors.
            if (i == on) {                                                       // faol: nur + chiroq
                // Keeps the lit color's RGB and replaces its alpha with 0x66, giving a translucent
                // halo of the same hue; for example, 0xFF2EE06F becomes 0x662EE06F.
                p.color = (lit[i] and 0xFFFFFF) or 0x66_000000
                c.drawCircle(15f, cy, 7.5f, p)
                p.color = lit[i]
            } else p.color = off[i]
            c.drawCircle(15f, cy, 4.2f, p)
            // A small white glint appears only on the active lamp, up and left of its center.
            if (i == on) {                                                       // yaltiroq nuqta
                p.color = 0xCCFFFFFF.toInt(); c.drawCircle(13.8f, cy - 1.2f, 1.2f, p)
            }
        }
        return bmp
    }

    /** Piyodalar o‘tish yo‘lagi — navbatma-navbat oq va sariq chiziqlar. */
    fun zebra(scale: Float): Bitmap {
        // The crossing uses a 100 by 34 grid.
        val w = (100 * scale).toInt(); val h = (34 * scale).toInt()
        val bmp = createBitmap(w, h)
        val c = Canvas(bmp).apply { scale(scale, scale) }
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        var x = 4f; var i = 0
        // Stripes start at x=4 and step 11 units while x<96: x=4, 15, …, 92 gives nine stripes 6.5
        // units wide, the last ending at 98.5. Even indices are white and odd ones yellow, so both
        // end stripes are white.
        while (x < 96f) {
            p.color = if (i % 2 == 0) 0xF2FFFFFF.toInt() else 0xF2F5C518.toInt()
            c.drawRect(x, 1f, x + 6.5f, 33f, p); x += 11f; i++
        }
        return bmp
    }

    /** Dala qatorlari teksturasi (kvadrat, kamida 32 px). */
    fun fieldRows(scale: Float): Bitmap {
        // Unlike the other functions, this one does not scale the canvas. The side is 48*scale
        // pixels but never below 32; for example, scale 0.5 gives 24, which is raised to 32.
        val n = (48 * scale).toInt().coerceAtLeast(32)
        val bmp = createBitmap(n, n)
        val c = Canvas(bmp)
        // Converts grid units to pixels by hand; with n=32, u≈0.667, and every coordinate below is
        // multiplied by u to keep the 48-unit layout.
        val u = n / 48f                     // 48 birlikli to'rdagi bitta birlik
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = 0xFFCDE4BC.toInt(); c.drawRect(0f, 0f, n.toFloat(), n.toFloat(), p)   // asos
        p.color = 0xFFC0DCAB.toInt()                                                      // qator chiziqlari
        var r = 2f
        // Eight darker bands at r=2, 8, …, 44, each 1.6 units tall.
        while (r < 48f) { c.drawRect(0f, r * u, n.toFloat(), (r + 1.6f) * u, p); r += 6f }
        p.color = 0xFFD6EAC7.toInt()                                                      // ochiq chiziq
        // The light band at 45..46.2 is drawn after the last dark band (44..45.6), so it covers
        // their overlap from 45 to 45.6.
        c.drawRect(0f, 45f * u, n.toFloat(), 46.2f * u, p)
        return bmp
    }

    /** Fara nuri konusi — pastdan yuqoriga shaffof gradient. */
    fun beam(scale: Float): Bitmap {
        // The beam uses a 90 by 170 grid.
        val w = (90 * scale).toInt(); val h = (170 * scale).toInt()
        val bmp = createBitmap(w, h)
        val c = Canvas(bmp).apply { scale(scale, scale) }
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // The gradient runs from the bottom (y=170) to the top (y=0): transparent at the bottom,
        // alpha 0x80 at 18% of the way up (y≈139.4), then fading to transparent at the top.
        p.shader = LinearGradient(0f, 170f, 0f, 0f,
            intArrayOf(0x00FFF4D6, 0x80FFF4D6.toInt(), 0x00FFF4D6),
            floatArrayOf(0f, 0.18f, 1f), Shader.TileMode.CLAMP)
        val poly = Path().apply {
            // The shape is narrow at the bottom (x 33..57) and wide at the top (x 4..86). The
            // control point at y=-4 lies outside the bitmap, but the curve itself peaks at y=1 (a
            // quarter of 6, plus half of -4, plus a quarter of 6), so the top edge stays inside.
            moveTo(33f, 170f); lineTo(4f, 6f); quadTo(45f, -4f, 86f, 6f); lineTo(57f, 170f); close()
        }
        c.drawPath(poly, p)
        return bmp
    }

    /** Bir tomonlama yo‘l ko‘rsatkichi (strelka). */
    fun oneway(scale: Float, night: Boolean): Bitmap {
        // The arrow uses a 28 by 14 grid and points right: a shaft from x=2 to 16 between y=5 and
        // 9, then a head from x=16 to the tip at (26,7).
        val w = (28 * scale).toInt(); val h = (14 * scale).toInt()
        val bmp = createBitmap(w, h)
        val c = Canvas(bmp).apply { scale(scale, scale) }
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (night) 0xFF8C9892.toInt() else 0xFFFFFFFF.toInt()
        }
        val arrow = Path().apply {
            moveTo(2f, 5f); lineTo(16f, 5f); lineTo(16f, 1f); lineTo(26f, 7f)
            lineTo(16f, 13f); lineTo(16f, 9f); lineTo(2f, 9f); close()
        }
        c.drawPath(arrow, p)
        // The same path is stroked after the fill with a thin translucent dark line as an edge,
        // with stronger alpha at night.
        p.style = Paint.Style.STROKE; p.strokeWidth = 0.8f
        p.color = if (night) 0x55000000 else 0x33000000
        c.drawPath(arrow, p)
        return bmp
    }

    /** Bino peshtoqi: asos + 2×2 oyna to‘ri; tunda bitta oyna yoniq. */
    fun facade(night: Boolean): Bitmap {
        // A fixed 64 px square with no scale parameter and no anti-aliasing; every rectangle is
        // axis aligned.
        val bmp = createBitmap(64, 64)
        val c = Canvas(bmp)
        val p = Paint()
        p.color = if (night) 0xFF0E1614.toInt() else 0xFF161A19.toInt()
        c.drawRect(0f, 0f, 64f, 64f, p)
        // i selects the row and j the column; each window is 18 by 16 px at x=7+32j, y=8+32i. At
        // night the lit window is i=0, j=1, the top-right one at x 39..57, y 8..24.
        for (i in 0..1) for (j in 0..1) {
            p.color = if (night && i == 0 && j == 1) 0xFFE8B866.toInt()          // bir oyna doim yorug'
                else if (night) 0xFF18231F.toInt() else 0xFF262D2B.toInt()
            c.drawRect(7f + j * 32f, 8f + i * 32f, 25f + j * 32f, 24f + i * 32f, p)
        }
        return bmp
    }

    /** Landmark belgisi: ustun ustidagi rangli plitka + turiga mos belgi. */
    fun landmark(kind: String, scale: Float): Bitmap {
        // The landmark uses a 40 by 56 grid: the tile spans y 0..32, the post 30..53, and the
        // shadow sits at the bottom.
        val w = (40 * scale).toInt(); val h = (56 * scale).toInt()
        val bmp = createBitmap(w, h)
        val c = Canvas(bmp).apply { scale(scale, scale) }
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Unknown kinds get gray here and a plain dot in the symbol step below.
        val col = when (kind) {                                     // turiga qarab plitka rangi
            "bazaar" -> 0xFFE07A1F.toInt()
            "hospital" -> 0xFFC42B2B.toInt(); "fuel" -> 0xFF1E2422.toInt()
            "mosque" -> 0xFF0E8A5F.toInt(); "school" -> 0xFF2F5FA8.toInt()
            else -> 0xFF6B7672.toInt()
        }
        p.color = 0x40000000; c.drawOval(RectF(11f, 50.5f, 29f, 55.5f), p)   // soya
        p.color = 0xFF5B6662.toInt()                                          // ustun
        c.drawRect(19f, 30f, 21f, 53f, p)
        p.color = col; c.drawRoundRect(RectF(2f, 0f, 38f, 32f), 10f, 10f, p) // plitka
        // After the white border the paint stays white and is switched back to fill, so every
        // symbol below draws white unless a branch changes the color.
        p.style = Paint.Style.STROKE; p.strokeWidth = 2.5f; p.color = 0xFFFFFFFF.toInt()
        c.drawRoundRect(RectF(2f, 0f, 38f, 32f), 10f, 10f, p)
        p.style = Paint.Style.FILL
        when (kind) {                                               // oq belgi
            "mosque" -> {                                          // gumbaz + minora
                val d = Path().apply { moveTo(10f, 26f); lineTo(10f, 19f); quadTo(17f, 9f, 24f, 19f); lineTo(24f, 26f); close() }
                c.drawPath(d, p)
                c.drawRect(27f, 9f, 30.5f, 26f, p)
                val cp = Path().apply { moveTo(26.5f, 9f); lineTo(28.75f, 4f); lineTo(31f, 9f); close() }
                c.drawPath(cp, p)
            }
            "school" -> {                                          // shapka + tasma
                val c1 = Path().apply { moveTo(7f, 14f); lineTo(20f, 8f); lineTo(33f, 14f); lineTo(20f, 20f); close() }
                c.drawPath(c1, p)
                // The cap's strap is an open stroked path; style goes back to FILL after it is
                // drawn.
                p.style = Paint.Style.STROKE; p.strokeWidth = 2f
                val c2 = Path().apply { moveTo(13f, 17f); lineTo(13f, 22f); quadTo(20f, 26f, 27f, 22f); lineTo(27f, 17f) }
                c.drawPath(c2, p); p.style = Paint.Style.FILL
            }
            "bazaar" -> {                                          // tepada soyabon + peshtaxta
                val tent = Path().apply { moveTo(8f, 13f); lineTo(32f, 13f); lineTo(30f, 8f); lineTo(10f, 8f); close() }
                c.drawPath(tent, p)
                p.style = Paint.Style.STROKE; p.strokeWidth = 2f
                // The counter is an outlined box, and fill is restored right after.
                c.drawRect(11f, 16f, 29f, 26f, p); p.style = Paint.Style.FILL
            }
            "hospital" -> {                                        // oq xoch
                c.drawRect(17.5f, 7f, 22.5f, 25f, p); c.drawRect(11f, 13.5f, 29f, 18.5f, p)
            }
            "fuel" -> {                                            // kolonka + shlang
                c.drawRoundRect(RectF(11f, 7f, 23f, 26f), 1.5f, 1.5f, p)
                // A window is cut into the pump by painting the tile color over the white body;
                // the paint then returns to white for the hose.
                p.color = col; c.drawRect(13.5f, 10f, 20.5f, 15f, p)
                p.color = 0xFFFFFFFF.toInt(); p.style = Paint.Style.STROKE; p.strokeWidth = 2f
                val hose = Path().apply { moveTo(23f, 12f); lineTo(26f, 12f); quadTo(28f, 12f, 28f, 14f)
                    lineTo(28f, 22f); quadTo(28f, 24f, 30f, 24f) }
                c.drawPath(hose, p); p.style = Paint.Style.FILL
            }
            else -> c.drawCircle(20f, 16f, 5f, p)                 // qolganlari yagona nuqta
        }
        return bmp
    }

    /** POI kategoriyasining asosiy rangi. */
    fun poiColor(cat: String): Int = when (cat) {
        "pharmacy" -> 0xFF14A44D.toInt()
        "bazaar" -> 0xFFE07A1F.toInt()
        "mosque" -> 0xFF0E8A5F.toInt()
        "school" -> 0xFF2F5FA8.toInt()
        "hospital" -> 0xFFD32F2F.toInt()
        "bus" -> 0xFF0097A7.toInt()
        "car" -> 0xFF546E7A.toInt()
        "gas" -> 0xFF1E73D8.toInt()
        "gov" -> 0xFF37474F.toInt()
        "bank" -> 0xFF6A4FBF.toInt()
        "food" -> 0xFFEF8A1A.toInt()
        "fuel" -> 0xFFE0432F.toInt()
        "shop" -> 0xFF9C3FB0.toInt()
        "service" -> 0xFF00897B.toInt()
        else -> 0xFF6B7672.toInt()
    }

    /** 3D POI belgisi: ustun ustidagi kategoriya rangidagi toj + oq glif. */
    fun poi3d(cat: String, scale: Float): Bitmap {
        // The marker uses a 48 by 66 grid: the crown spans y 1..43, the post 34..62, and the
        // shadow 58..65.
        val bmp = createBitmap((48 * scale).toInt(), (66 * scale).toInt())
        val c = Canvas(bmp).apply { scale(scale, scale) }
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Unknown categories fall back to gray through poiColor.
        val base = poiColor(cat)
        // erga tushgan soya
        p.color = 0x46000000; c.drawOval(RectF(14f, 58f, 34f, 65f), p)
        // metall ustun
        p.shader = LinearGradient(21f, 0f, 27f, 0f, 0xFF9AA3A8.toInt(), 0xFF5E676C.toInt(), Shader.TileMode.CLAMP)
        // A horizontal gradient across the 4-unit post, from x=21 to 27, makes it look like
        // rounded metal; the shader is cleared right after.
        c.drawRoundRect(RectF(22f, 34f, 26f, 62f), 1.5f, 1.5f, p); p.shader = null
        // toj: pastki chekka (qoraroq) → gradient sirt → yuqori yaltiroq + oq chegara
        p.color = shade(base, 0.55f)
        // A darker copy of the crown, shifted 4 units down (5..43 against the face's 1..39), shows
        // only as a band below the face, giving the crown thickness.
        c.drawRoundRect(RectF(3f, 5f, 45f, 43f), 12f, 12f, p)
        // The face gradient runs from 18% lighter than the base color at the top to 18% darker at
        // the bottom.
        p.shader = LinearGradient(0f, 1f, 0f, 39f, shade(base, 1.18f), shade(base, 0.82f), Shader.TileMode.CLAMP)
        c.drawRoundRect(RectF(3f, 1f, 45f, 39f), 12f, 12f, p)
        p.shader = null
        // yuqori yaltiroq
        p.shader = LinearGradient(0f, 2f, 0f, 20f, 0x78FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP)
        // A highlight over the upper half fades from alpha 0x78 white at y=2 to transparent by
        // y=20.
        c.drawRoundRect(RectF(6f, 3f, 42f, 21f), 9f, 9f, p); p.shader = null
        // oq chegara
        p.style = Paint.Style.STROKE; p.strokeWidth = 2f; p.color = 0xE6FFFFFF.toInt()
        // The border uses the face's exact rectangle, so it frames the face and not the offset
        // edge.
        c.drawRoundRect(RectF(3f, 1f, 45f, 39f), 12f, 12f, p); p.style = Paint.Style.FILL
        // avval siljitilgan glif soyasi, keyin oq glif
        c.save()
        c.translate(0.8f, 1.2f)
        // The same glyph shape in translucent black (alpha 70), moved 0.8 right and 1.2 down; the
        // white glyph is then drawn over it.
        glyph(c, cat, Color.argb(70, 0, 0, 0))
        c.restore()
        glyph(c, cat, 0xFFFFFFFF.toInt())
        return bmp
    }

    /** Rangni [k] marta yorqinlashtiradi yoki qoraytiradi (kanallar 0..255 oralig'ida). */
    private fun shade(color: Int, k: Float): Int = Color.rgb(
        (Color.red(color) * k).toInt().coerceIn(0, 255),
        (Color.green(color) * k).toInt().coerceIn(0, 255),
        (Color.blue(color) * k).toInt().coerceIn(0, 255))

    /** Kategoriya glifi [color] rangida, 48 birlikli toj koordinatalarida. */
    private fun glyph(c: Canvas, cat: String, color: Int) {
        // Both paints are built on each call, so changes such as the stroke width set for
        // "service" do not carry over to the next call.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        // A stroke paint for lines and open paths, with round caps and joins.
        val ln = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color; style = Paint.Style.STROKE; strokeWidth = 2.4f
            strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        // Pharmacy and hospital share the same cross; unknown categories draw a filled dot at the
        // crown center.
        when (cat) {
            "pharmacy", "hospital" -> { c.drawRoundRect(RectF(20.5f, 8f, 27.5f, 32f), 1.5f, 1.5f, p)
                            c.drawRoundRect(RectF(12f, 16.5f, 36f, 23.5f), 1.5f, 1.5f, p) }
            "bus" -> { c.drawRoundRect(RectF(12f, 8f, 36f, 29f), 4f, 4f, p)
                       c.drawCircle(17f, 31f, 2.6f, p); c.drawCircle(31f, 31f, 2.6f, p) }
            "car" -> { val ch = Path().apply {
                            moveTo(10f, 26f); lineTo(12f, 18f); lineTo(16f, 12f)
                            lineTo(32f, 12f); lineTo(36f, 18f); lineTo(38f, 26f); close() }
                       c.drawPath(ch, p)
                       c.drawCircle(16f, 28f, 3f, p); c.drawCircle(32f, 28f, 3f, p) }
            "gas" -> { val dr = Path().apply {                                   // alanga
                           // The flame is a closed outline of cubic and quadratic curves that
                           // starts and ends at the tip (24,6).
                           moveTo(24f, 6f); cubicTo(32f, 14f, 34f, 22f, 30f, 28f)
                           quadTo(24f, 34f, 18f, 28f); cubicTo(14f, 22f, 17f, 16f, 22f, 12f)
                           quadTo(21f, 18f, 25f, 20f); quadTo(26f, 13f, 24f, 6f); close() }
                       c.drawPath(dr, p) }
            "school" -> { val hat = Path().apply {
                              moveTo(9f, 16f); lineTo(24f, 9f); lineTo(39f, 16f); lineTo(24f, 23f); close() }
                          c.drawPath(hat, p)
                          val strap = Path().apply { moveTo(15f, 19f); lineTo(15f, 26f)
                              quadTo(24f, 32f, 33f, 26f); lineTo(33f, 19f) }
                          // The strap is an open path, so it is drawn with the stroke paint.
                          c.drawPath(strap, ln) }
            "gov" -> { c.drawLine(15f, 7f, 15f, 33f, ln)
                       val flag = Path().apply { moveTo(16f, 8f); lineTo(34f, 12f)
                           lineTo(16f, 18f); close() }
                       c.drawPath(flag, p) }
            "bank" -> { val g = Path().apply { moveTo(10f, 15f); lineTo(24f, 8f); lineTo(38f, 15f); close() }
                        c.drawPath(g, p)
                        // Four columns centered at x=13, 20, 27 and 34, each 3 units wide.
                        for (x in listOf(13f, 20f, 27f, 34f))
                            c.drawRect(x - 1.5f, 17f, x + 1.5f, 28f, p)
                        c.drawRect(10f, 29f, 38f, 32f, p) }
            "food" -> { c.drawLine(17f, 8f, 17f, 32f, ln)
                        c.drawLine(13.5f, 8f, 13.5f, 16f, ln)
                        c.drawLine(20.5f, 8f, 20.5f, 16f, ln)
                        val pk = Path().apply { moveTo(31f, 32f); lineTo(31f, 8f)
                            quadTo(36f, 12f, 35f, 21f); lineTo(31f, 21f) }
                        c.drawPath(pk, ln) }
            "fuel" -> { c.drawRoundRect(RectF(13f, 8f, 27f, 32f), 2f, 2f, p)
                       // oq glifda oynacha POI rangida, soyada esa soya rangida
                       p.color = if (color == 0xFFFFFFFF.toInt()) poiColor(cat) else color
                       // On the white pass, color equals opaque white, so the window takes
                       // poiColor("fuel") and looks like a colored cutout. On the shadow pass it
                       // keeps the shadow color, so the shadow is a solid silhouette.
                       c.drawRect(15.5f, 11f, 24.5f, 17f, p)
                       val nz = Path().apply { moveTo(27f, 14f); lineTo(31f, 14f)
                           quadTo(33f, 14f, 33f, 16f); lineTo(33f, 26f)
                           quadTo(33f, 28f, 35f, 28f) }
                       c.drawPath(nz, ln) }
            "shop" -> { c.drawRoundRect(RectF(12f, 14f, 36f, 32f), 3f, 3f, p)
                        val bag = Path().apply { moveTo(18f, 16f); lineTo(18f, 12f)
                            quadTo(24f, 5f, 30f, 12f); lineTo(30f, 16f) }
                        c.drawPath(bag, ln) }
            "service" -> { ln.strokeWidth = 4f
                           // The wrench handle uses the width of 4 set just above.
                           c.drawLine(15f, 29f, 30f, 14f, ln)   // kalit
                           c.drawCircle(32f, 12f, 5f, p) }
            "mosque" -> {                                      // gumbaz + minora
                            val dome = Path().apply {
                                moveTo(12f, 31f); lineTo(12f, 22f)
                                quadTo(19f, 9f, 26f, 22f); lineTo(26f, 31f); close() }
                            c.drawPath(dome, p)
                            c.drawRect(30f, 11f, 34f, 31f, p)
                            val crs = Path().apply { moveTo(29.5f, 11f); lineTo(32f, 5f)
                                lineTo(34.5f, 11f); close() }
                            c.drawPath(crs, p) }
            "bazaar" -> {                                      // soyabon + peshtaxta
                            val tent = Path().apply { moveTo(9f, 15f); lineTo(39f, 15f)
                                lineTo(36f, 8f); lineTo(12f, 8f); close() }
                            c.drawPath(tent, p)
                            // The counter is a rectangle stroked with ln, so only its outline
                            // appears.
                            c.drawRect(12f, 18f, 36f, 32f, ln) }
            else -> c.drawCircle(24f, 20f, 7f, p)
        }
    }

    fun arrowHead(scale: Float): Bitmap {
        // The arrowhead uses a 40 by 34 grid: a triangle pointing up, with its tip at (20,2) and
        // base at y=30.
        val bmp = createBitmap((40 * scale).toInt(), (34 * scale).toInt())
        val c = Canvas(bmp).apply { scale(scale, scale) }
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val path = Path().apply {
            moveTo(20f, 2f); lineTo(38f, 30f); lineTo(2f, 30f); close()
        }
        // The stroke is drawn first and the same path filled on top. The fill covers the inner
        // half of the 3.5-unit stroke, leaving a white border of 1.75 units outside the green;
        // round joins soften the corners.
        p.color = 0xFFFFFFFF.toInt(); p.style = Paint.Style.STROKE
        p.strokeWidth = 3.5f; p.strokeJoin = Paint.Join.ROUND
        c.drawPath(path, p)
        p.style = Paint.Style.FILL; p.color = 0xFF00D66B.toInt()
        c.drawPath(path, p)
        return bmp
    }

    fun pin(scale: Float): Bitmap {
        // The pin uses a 28 by 38 grid, with the drop's tip at (14,37).
        val bmp = createBitmap((28 * scale).toInt(), (38 * scale).toInt())
        val c = Canvas(bmp).apply { scale(scale, scale) }
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val drop = Path().apply {
            moveTo(14f, 37f)
            // The left side curves from the tip up to (1,13).
            cubicTo(6f, 26f, 1f, 20f, 1f, 13f)
            // The arc on the oval 1..27 by 0..26 starts at 180°, the left point (1,13), and sweeps
            // 180° clockwise over the top to (27,13). Because the path already ends at the arc's
            // start, no connecting segment is added.
            arcTo(RectF(1f, 0f, 27f, 26f), 180f, 180f)
            // The right side mirrors the left and returns to the tip.
            cubicTo(27f, 20f, 22f, 26f, 14f, 37f)
            close()
        }
        p.color = 0xFFF04444.toInt(); c.drawPath(drop, p)
        // A white stroke after the red fill gives a border; switching back to fill then draws the
        // white center dot at (14,13), the arc's center.
        p.style = Paint.Style.STROKE; p.strokeWidth = 2f; p.color = 0xFFFFFFFF.toInt()
        c.drawPath(drop, p)
        p.style = Paint.Style.FILL
        c.drawCircle(14f, 13f, 5f, p)
        return bmp
    }
}
