/*
 * Supplies vehicle and pedestrian bitmaps decoded from drawables, stretched to the requested pixel
 * size. Every decode goes through one synchronized cache keyed by resource and size. The rear-view
 * picker maps brake and turn-signal state to one of six images, choosing the taxi or plain-car set
 * from the shared taxiLivery flag. premium builds a fresh, uncached bitmap around any base image.
 * It draws a coloured glow and a shadow under the image and places the vehicle in the upper part.
 */
package uz.gotaksi.navigator

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import uz.gotaksi.navcore.R

/**
 * `drawable`dan yuklanadigan rasmlar: kerakli o'lchamga keltiriladi va keshlanadi.
 */
object GoArt {
    /**
     * Keyed by "resource:width:height"; shown code only adds entries, and access happens inside
     * load's synchronized block.
     */
    private val cache = HashMap<String, Bitmap>()

    /** true bo'lsa [rear] taksi rasmlarini, aks holda oddiy avto rasmlarini beradi. */
    @Volatile var taxiLivery: Boolean = false

    // Piyoda yurishining 8 kadri.
    private val manRes = intArrayOf(
        R.drawable.go_man_0, R.drawable.go_man_1, R.drawable.go_man_2, R.drawable.go_man_3,
        R.drawable.go_man_4, R.drawable.go_man_5, R.drawable.go_man_6, R.drawable.go_man_7,
    )

    /**
     * Locks on the object so concurrent callers never decode the same key twice or corrupt the
     * map.
     */
    private fun load(ctx: Context, res: Int, w: Int, h: Int): Bitmap? = synchronized(this) {
        val key = "$res:$w:$h"
        // A hit returns the same Bitmap instance, so all callers share it and must not recycle or
        // mutate it.
        cache[key]?.let { return it }
        val opts = BitmapFactory.Options().apply {
            inScaled = false; inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // A failed decode returns null without caching, so a later call tries again.
        val raw = BitmapFactory.decodeResource(ctx.resources, res, opts) ?: return null
        // Sizes are clamped to at least 1 because Bitmap.createBitmap rejects zero dimensions.
        val outW = w.coerceAtLeast(1); val outH = h.coerceAtLeast(1)
        val out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        // The whole source is stretched into the target rectangle, so the aspect ratio follows w
        // and h, not the drawable.
        Canvas(out).drawBitmap(raw, Rect(0, 0, raw.width, raw.height), Rect(0, 0, outW, outH),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        raw.recycle()
        // Sets the bitmap's density to the display's so drawing code does not rescale it again.
        out.density = ctx.resources.displayMetrics.densityDpi
        cache[key] = out
        out
    }

    /** Taksining tepadan ko'rinishi. */
    fun taxiTop(ctx: Context, heightPx: Int): Bitmap? =
        load(ctx, R.drawable.go_taxi_top, heightPx * 160 / 340, heightPx)

    /** Avtoning orqadan ko'rinishi.
     *  @param blink <0 chapga burilish / >0 o'ngga / 0 o'chgan. */
    fun rear(ctx: Context, brake: Boolean, blink: Int, w: Int, h: Int): Bitmap? {
        // Combined brake-and-signal cases are checked first; e.g. brake true with blink -1 picks
        // the braking left-signal image, and brake false with blink 0 picks the plain one.
        val res = if (taxiLivery) {
            when {
                brake && blink < 0 -> R.drawable.go_taxi_rear_b_l
                brake && blink > 0 -> R.drawable.go_taxi_rear_b_r
                brake -> R.drawable.go_taxi_rear_b
                blink < 0 -> R.drawable.go_taxi_rear_l
                blink > 0 -> R.drawable.go_taxi_rear_r
                else -> R.drawable.go_taxi_rear
            }
        } else when {
            brake && blink < 0 -> R.drawable.go_car_rear_b_l
            brake && blink > 0 -> R.drawable.go_car_rear_b_r
            brake -> R.drawable.go_car_rear_b
            blink < 0 -> R.drawable.go_car_rear_l
            blink > 0 -> R.drawable.go_car_rear_r
            else -> R.drawable.go_car_rear
        }
        return load(ctx, res, w, h)
    }

    /**
     * Avto ostiga [glow] rangli yorug'lik va soya chizilgan, avto esa yuqori qismga
     * kichraytirib joylangan yangi bitmap.
     */
    fun premium(base: Bitmap, glow: Int): Bitmap {
        // The output keeps the base size and density; the base itself is left unchanged.
        val w = base.width; val h = base.height
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        out.density = base.density
        val cv = Canvas(out)
        // Rangli yorug'lik: yassilangan dumaloq gradient.
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // The glow is centred horizontally near the bottom, at 86% of the height, with a radius of
        // 55% of the width.
        val cx = w / 2f; val cy = h * 0.86f
        val r = w * 0.55f
        val r0 = Color.red(glow); val g0 = Color.green(glow); val b0 = Color.blue(glow)
        // Alpha fades 170, then 60 at 55% radius, then transparent; only the RGB of glow is used,
        // its alpha is ignored.
        p.shader = RadialGradient(cx, cy, r, intArrayOf(
            Color.argb(170, r0, g0, b0), Color.argb(60, r0, g0, b0), 0),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        // Vertical scale 0.32 about the centre flattens the circle into a low ellipse;
        // save/restore keeps that scale off later drawing.
        cv.save(); cv.scale(1f, 0.32f, cx, cy); cv.drawCircle(cx, cy, r, p); cv.restore()
        // Avto ostidagi soya.
        p.shader = RadialGradient(cx, cy, w * 0.42f,
            intArrayOf(0x99000000.toInt(), 0), null, Shader.TileMode.CLAMP)
        // The shadow is smaller and flatter than the glow, at 0.42 of the width and a 0.22
        // vertical scale.
        cv.save(); cv.scale(1f, 0.22f, cx, cy); cv.drawCircle(cx, cy, w * 0.42f, p); cv.restore()
        // Avtoning o'zi alohida qatlamda.
        p.shader = null
        // The vehicle fills the top 92% of the height and 92% of the width, leaving the bottom
        // strip for the glow.
        val topH = h * 0.92f
        val carW = w * 0.92f
        val dst = RectF(cx - carW / 2, 0f, cx + carW / 2, topH)
        // The vehicle is drawn into its own offscreen layer, which restoreToCount then composites
        // onto the glow and shadow.
        val layer = cv.saveLayer(0f, 0f, w.toFloat(), h.toFloat(), null)
        cv.drawBitmap(base, null, dst, p)
        val sh = Paint(Paint.ANTI_ALIAS_FLAG)
        sh.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
        sh.shader = LinearGradient(0f, 0f, w.toFloat(), topH * 0.7f, intArrayOf(
            0x00FFFFFF, 0x55FFFFFF, 0x00FFFFFF, 0x22FFFFFF, 0x00FFFFFF),
            floatArrayOf(0f, 0.32f, 0.45f, 0.7f, 0.85f), Shader.TileMode.CLAMP)
        cv.drawRect(dst, sh)
        sh.shader = LinearGradient(0f, 0f, 0f, topH, intArrayOf(
            0x30FFFFFF, 0x00000000, 0x40000000), floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        cv.drawRect(dst, sh)
        cv.restoreToCount(layer)
        return out
    }

    /** Turgan piyoda va piyoda yurishining kadrlari. */
    fun manStill(ctx: Context, heightPx: Int): Bitmap? = load(ctx, R.drawable.go_man_2, heightPx * 180 / 270, heightPx)
    /**
     * mapNotNull drops frames that fail to decode, so the list can hold fewer than eight; each
     * frame is 180:270 width to height.
     */
    fun manFrames(ctx: Context, heightPx: Int): List<Bitmap> = manRes.asList().mapNotNull {
        load(ctx, it, heightPx * 180 / 270, heightPx)
    }
}
