/*
 * Draws a taxi sprite: a car model made of boxes and quads, measured in metres, is turned about
 * the vertical axis and tilted by a fixed camera pitch. Faces that point away from the camera are
 * dropped, and the rest are sorted by layer and then by depth. Each face is shaded against a light
 * direction and painted onto a square bitmap over a blurred ground shadow. Bitmaps are memoised by
 * angle, state and density, and angleIdx picks which of the ANGLES sprites matches a car's bearing
 * relative to the camera.
 */
package uz.gotaksi.navigator

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Mashina sprayti: oddiy qutilardan yig'ilgan 3D modelni [ANGLES] ta burchakdan
 * [PITCH] qiyalikda bitmapga chizadi.
 */
object Car3D {

    /**
     * Each sprite step is 360/24 = 15 degrees.
     */
    const val ANGLES = 24
    /**
     * This is multiplied by density, so at density 2 one metre is 16.8 px.
     */
    const val PX_PER_M = 8.4f              // model metri → ekran px (≈4.5m mashina ≈ 38dp)

    /**
     * The projection uses cos 55° ≈ 0.574 for ground depth and sin 55° ≈ 0.819 for height.
     */
    private const val PITCH = 55.0         // kamera qiyaligi vertikaldan, gradusda

    /**
     * Layer outranks depth when sorting, so a higher layer always paints over a lower one. When
     * shade is false the colour is used as is and no outline is drawn. A non-zero glow adds a
     * blurred underlay.
     */
    private class Face(
        val pts: List<DoubleArray>,        // 3D nuqtalar, model koordinatasi (m)
        val color: Int,
        val shade: Boolean = true,
        val glow: Int = 0,
        val layer: Int = 1,                // 0=g'ildirak, 1=gavda, 2=chiroqlar, 3=kabina, 4=taksi belgisi
    )

    /**
     * Rotates about the z axis and leaves z unchanged; at 90°, where cRz=0 and sRz=1, the point
     * (x, y) becomes (y, -x).
     */
    private fun rot(cRz: Double, sRz: Double, p: DoubleArray): DoubleArray {
        val x = p[0] * cRz + p[1] * sRz
        val y = -p[0] * sRz + p[1] * cRz
        return doubleArrayOf(x, y, p[2])
    }

    /**
     * The projection is orthographic, with no perspective. Screen y falls as rotated y and height
     * grow. For example, the front-bumper point (0, 2.3, 0) at angle 0 lands 2.3·0.574 ≈ 1.32 m
     * above centre.
     */
    private fun scr(
        cx: Float, ppm: Float, cyG: Float,
        cPt: Double, sPt: Double, cRz: Double, sRz: Double, p: DoubleArray,
    ): Pair<Float, Float> {
        val r = rot(cRz, sRz, p)
        return (cx + r[0] * ppm).toFloat() to
            (cyG - (r[1] * cPt + r[2] * sPt) * ppm).toFloat()
    }

    /**
     * Emits five outward-wound faces and no bottom, because a floor never faces this camera. The
     * winding gives an outward normal only when x0<x1, y0<y1 and z0<z1.
     */
    private fun box(
        out: ArrayList<Face>,
        x0: Double, x1: Double, y0: Double, y1: Double, z0: Double, z1: Double,
        side: Int, top: Int = side, layer: Int = 1,
    ) {
        val a = doubleArrayOf(x0, y0, z0); val b = doubleArrayOf(x1, y0, z0)
        val c = doubleArrayOf(x1, y1, z0); val d = doubleArrayOf(x0, y1, z0)
        val e = doubleArrayOf(x0, y0, z1); val f = doubleArrayOf(x1, y0, z1)
        val g = doubleArrayOf(x1, y1, z1); val h = doubleArrayOf(x0, y1, z1)
        out += Face(listOf(e, f, g, h), top, true, 0, layer)      // tomi
        out += Face(listOf(a, b, f, e), side, true, 0, layer)     // orqa
        out += Face(listOf(c, d, h, g), side, true, 0, layer)     // old
        out += Face(listOf(b, c, g, f), side, true, 0, layer)     // o'ng
        out += Face(listOf(d, a, e, h), side, true, 0, layer)     // chap
    }

    /** Vertikal ravonda joylashgan chiroq (bosh/oxirgi/ko'rsatgich). */
    private fun lamp(
        out: ArrayList<Face>,
        x0: Double, x1: Double, y: Double, z0: Double, z1: Double,
        col: Int, glow: Int = 0,
    ) {
        // Vertex order flips with the sign of y so the normal points along +y for front lamps and
        // along -y for rear ones. Without this flip, one end's lamps would be culled.
        out += if (y > 0) Face(
            listOf(doubleArrayOf(x1, y, z0), doubleArrayOf(x0, y, z0),
                doubleArrayOf(x0, y, z1), doubleArrayOf(x1, y, z1)),
            col, false, glow, 2,
        ) else Face(
            listOf(doubleArrayOf(x0, y, z0), doubleArrayOf(x1, y, z0),
                doubleArrayOf(x1, y, z1), doubleArrayOf(x0, y, z1)),
            col, false, glow, 2,
        )
    }

    /**
     * Builds a closed polygon from the projected vertices, in list order.
     */
    private fun path(pts: List<DoubleArray>, s: (DoubleArray) -> Pair<Float, Float>): Path =
        Path().apply {
            pts.forEachIndexed { i, p ->
                val pr = s(p)
                if (i == 0) moveTo(pr.first, pr.second) else lineTo(pr.first, pr.second)
            }
            close()
        }

    /**
     * Uses only the first three vertices, so the face is assumed planar. The normal's direction
     * follows the vertex winding.
     */
    private fun normal(p: List<DoubleArray>): DoubleArray {
        val u = sub(p[1], p[0]); val v = sub(p[2], p[0])
        return norm(doubleArrayOf(
            u[1] * v[2] - u[2] * v[1],
            u[2] * v[0] - u[0] * v[2],
            u[0] * v[1] - u[1] * v[0],
        ))
    }

    private fun sub(a: DoubleArray, b: DoubleArray) =
        doubleArrayOf(a[0] - b[0], a[1] - b[1], a[2] - b[2])

    private fun dot(a: DoubleArray, b: DoubleArray) = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]

    private fun norm(a: DoubleArray): DoubleArray {
        // A degenerate face gives length 0, or NaN, which the negated test also catches. In that
        // case the divisor becomes 1 to avoid dividing by zero.
        var l = Math.sqrt(dot(a, a)); if (!(l > 0.0)) l = 1.0
        return doubleArrayOf(a[0] / l, a[1] / l, a[2] / l)
    }

    /**
     * Scales RGB by k, clamps each channel to 0–255 and keeps the alpha.
     */
    private fun shadeColor(c: Int, k: Double): Int = Color.argb(
        Color.alpha(c),
        (Color.red(c) * k).toInt().coerceIn(0, 255),
        (Color.green(c) * k).toInt().coerceIn(0, 255),
        (Color.blue(c) * k).toInt().coerceIn(0, 255),
    )

    /**
     * Bir burilish — bir bitmap (s=state: 0=oddiy, 1=tormoz, 2=chap xabar, 3=o'ng xabar).
     * Soya bitmap ichida.
     */
    fun render(
        angleIdx: Int, state: Int, density: Float,
        body: Int = 0xFFFFC928.toInt(), taxi: Boolean = true,
    ): Bitmap {
        val ppm = PX_PER_M * density
        val span = 6.6               // tuval kengligi metrda
        // At density 2 the canvas is 6.6·16.8 = 110 px square.
        val size = (span * ppm).toInt()
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // An index outside 0 until ANGLES still works, because the trig functions wrap it.
        val ang = Math.toRadians(angleIdx * 360.0 / ANGLES)
        val pt = Math.toRadians(PITCH)
        val cRz = cos(ang); val sRz = sin(ang)
        val cPt = cos(pt); val sPt = sin(pt)
        val cx = size / 2f
        // The model origin, on the ground under the car's centre, sits at the bitmap centre.
        val cyG = size / 2f

        // Yorug'lik yo'nalishi
        val lum = doubleArrayOf(-0.35, -0.45, 0.82).let {
            // Normalises the light vector so the dot product in the shading stays within -1..1.
            val l = Math.sqrt(dot(it, it)); doubleArrayOf(it[0] / l, it[1] / l, it[2] / l)
        }
        // This is the depth axis in rotated coordinates. The top normal (0,0,1) gives -0.574, so
        // tops face the camera, and a positive dot means the face points away from the camera.
        val viewDir = doubleArrayOf(0.0, sPt, -cPt)   // kamera nuqtai nazaridan "uzoq"

        val faces = ArrayList<Face>()
        val tireDark = 0xFF15191C.toInt()   // shinali g'ildirak

        // Drop shadow (zamin tekisligida)
        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(80, 0, 0, 0)
            maskFilter = BlurMaskFilter(0.35f * ppm, BlurMaskFilter.Blur.NORMAL)
        }
        // The shadow is painted straight onto the canvas before any face, so the whole car covers
        // it. It is a 2.1×4.9 m rectangle at z=0, blurred by 0.35 m.
        canvas.drawPath(path(listOf(
            doubleArrayOf(-1.05, -2.45, 0.0), doubleArrayOf(1.05, -2.45, 0.0),
            doubleArrayOf(1.05, 2.45, 0.0), doubleArrayOf(-1.05, 2.45, 0.0),
        )) { p -> scr(cx, ppm, cyG, cPt, sPt, cRz, sRz, p) }, shadowPaint)

        // G'ILDIRAKLAR: har tomonda old va orqa
        for (side in listOf(-1.0, 1.0)) {
            for (yc in listOf(-1.45, 1.45)) {
                // Wheels reach ±0.93, just past the body at ±0.90, so their sides show.
                val sx0 = if (side < 0) -0.93 else 0.7
                val sx1 = if (side < 0) -0.7 else 0.93
                box(faces, sx0, sx1, yc - 0.33, yc + 0.33, 0.0, 0.62, tireDark, layer = 0)
            }
        }
        // Gavda
        box(faces, -0.90, 0.90, -2.30, 2.30, 0.28, 0.92, body)
        // Bamperlar (orqa va old)
        box(faces, -0.88, 0.88, -2.33, -2.25, 0.30, 0.50, 0xFF3A3F44.toInt())
        box(faces, -0.88, 0.88, 2.25, 2.33, 0.30, 0.50, 0xFF3A3F44.toInt())
        // Kabina
        val base = arrayOf(
            doubleArrayOf(-0.82, -1.25, 0.92), doubleArrayOf(0.82, -1.25, 0.92),
            doubleArrayOf(0.82, 1.00, 0.92), doubleArrayOf(-0.82, 1.00, 0.92),
        )
        val top = arrayOf(
            doubleArrayOf(-0.68, -0.85, 1.42), doubleArrayOf(0.68, -0.85, 1.42),
            doubleArrayOf(0.68, 0.55, 1.42), doubleArrayOf(-0.68, 0.55, 1.42),
        )
        faces += Face(top.toList(), body, layer = 3)          // tom
        // These four sides slant from the 0.92 m base up to the narrower 1.42 m roof. The base
        // quad itself is never drawn.
        faces += Face(listOf(base[0], base[1], top[1], top[0]), 0xFF2B3A46.toInt(), layer = 3)  // orqa kom
        faces += Face(listOf(base[2], base[3], top[3], top[2]), 0xFF2B3A46.toInt(), layer = 3)  // old kom
        faces += Face(listOf(base[1], base[2], top[2], top[1]), 0xFF2B3A46.toInt(), layer = 3)  // o'ng yon
        faces += Face(listOf(base[3], base[0], top[0], top[3]), 0xFF2B3A46.toInt(), layer = 3)  // chap yon
        // Taksometr rangli shashka bandi (kabina tepasi — o'rtaroqqa)
        if (taxi) box(faces, -0.30, 0.30, -0.25, 0.05, 1.42, 1.62, 0xFF0B1A12.toInt(), 0xFFFFD400.toInt(), layer = 4)
        // OLDINGI FARALAR
        lamp(faces, -0.82, -0.48, 2.305, 0.62, 0.82, 0xFFFFF6C8.toInt(), 0)
        lamp(faces, 0.48, 0.82, 2.305, 0.62, 0.82, 0xFFFFF6C8.toInt(), 0)
        // ORQA FARALAR (qizil, tormozda yorqin + glow)
        val stop = if (state == 1) 0xFFFF2A2A.toInt() else 0xFFB3262B.toInt()
        val stopGlow = if (state == 1) 0x88FF2A2A.toInt() else 0
        lamp(faces, -0.86, -0.50, -2.305, 0.60, 0.80, stop, stopGlow)
        lamp(faces, 0.50, 0.86, -2.305, 0.60, 0.80, stop, stopGlow)
        // BURILISH CHIROQLARI — old va orqada
        if (state == 2 || state == 3) {
            // State 2 lights the negative-x side and state 3 the positive-x side. The indicator
            // lamps sit at ±2.310, slightly outside the lamps at ±2.305.
            val sx = if (state == 2) Pair(-0.88, -0.70) else Pair(0.70, 0.88)
            lamp(faces, sx.first, sx.second, -2.310, 0.60, 0.80, 0xFFFFB020.toInt(), 0x99FFA000.toInt())
            lamp(faces, sx.first, sx.second, 2.310, 0.60, 0.80, 0xFFFFB020.toInt(), 0x99FFA000.toInt())
        }

        // Chizish tartibi: qatlam bo'yicha, so'ng chuqurlik bo'yicha
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 0.6f * density
            color = Color.argb(40, 0, 0, 0)
        }
        // The -0.02 threshold also drops faces seen almost edge-on. Depth is the mean of dot(p,
        // viewDir), and larger values are farther away. Sorting descending within a layer paints
        // far faces first, as in a painter's algorithm.
        val queue = faces.mapNotNull { f ->
            val scr3 = f.pts.map { rot(cRz, sRz, it) }   // burilgan nuqtalar (z yuqoriga)
            val n = normal(scr3)
            val d = dot(n, viewDir)
            // kameraga qaramagan yuzalar chizilmaydi
            if (d >= -0.02) return@mapNotNull null
            Triple(f, scr3.fold(0.0) { acc, p -> acc + dot(p, viewDir) } / scr3.size, n)
        }.sortedWith(compareBy({ it.first.layer }, { -it.second }))  // qatlam asc, chuqurlik desc
        for ((f, _, n) in queue) {
            val col = if (f.shade)
                // The brightness factor runs from 0.58 for faces turned away from the light up to
                // 1.0 for faces lit head-on.
                shadeColor(f.color, 0.58 + 0.42 * max(0.0, dot(n, lum))) else f.color
            val path = path(f.pts) { p -> scr(cx, ppm, cyG, cPt, sPt, cRz, sRz, p) }
            // The glow is drawn beneath the face, blurred by 0.5 m, so it shows as a halo around
            // the lamp.
            if (f.glow != 0) {
                val gp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = f.glow
                    maskFilter = BlurMaskFilter(0.5f * ppm, BlurMaskFilter.Blur.NORMAL)
                }
                canvas.drawPath(path, gp)
            }
            canvas.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = col })
            // Flat faces such as lamps get no outline.
            if (f.shade) canvas.drawPath(path, stroke)
        }
        return bmp
    }

    /**
     * Produces strings like "car3d-5-1", which unlike the cache key carry no density.
     */
    fun name(angleIdx: Int, state: Int) = "car3d-$angleIdx-$state"

    /**
     * Nothing is ever removed, so it holds one bitmap per distinct angle, state and density.
     */
    private val cache = HashMap<String, Bitmap>()
    /**
     * Rendering runs while the lock is held, so concurrent callers wait. The default body colour
     * and taxi=true are always used.
     */
    fun cached(angleIdx: Int, state: Int, density: Float): Bitmap = synchronized(cache) {
        cache.getOrPut("$angleIdx-$state-$density") { render(angleIdx, state, density) }
    }

    /** Mashina burchagidan, kamera ko'rinishiga nisbatan sprite indeksi. */
    fun angleIdx(carBearing: Double, camBearing: Double): Int {
        // Folds negative differences into [0, 360): a car at 10 with the camera at 350 gives 20,
        // so 20/15+0.5 = 1.83 → index 1. For 355°, 23.67+0.5 truncates to 24, and the final modulo
        // wraps it to 0.
        val rel = ((carBearing - camBearing) % 360.0 + 360.0) % 360.0
        return (rel / (360.0 / ANGLES) + 0.5).toInt() % ANGLES
    }
}
