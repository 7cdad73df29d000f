/*
 * Converts the client's map pins and route line into the navigator's GoPin and Pt types and passes
 * them to GoMapView. Each pin takes one of three paths: an animated person for a CLIENT figure
 * once its frames are ready, a car sprite turned by its bearing, or a cached raster of a figure or
 * dot. Taps come back as Pt and are turned into LatLng before reaching the caller.
 */
package uz.gotaksi.client.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uz.gotaksi.client.data.LatLng
import uz.gotaksi.navigator.GoArt
import uz.gotaksi.navigator.GoMapView
import uz.gotaksi.navigator.GoPin
import uz.gotaksi.navigator.Pt

/**
 * Mijoz xaritasi: pinlar va chiziqni navigator GoMapView uchun GoPin/Pt ko'rinishiga o'tkazadi.
 */
@Composable
fun GoClientMap(
    modifier: Modifier,
    pins: List<MapPin>,
    line: List<LatLng>,
    fitKey: Any?,
    onTap: ((LatLng) -> Unit)?,
    focusOffsetY: Float,
) {
    val context = LocalContext.current

    // SDK'da pinlar bitmap bo'lib keladi — shakl pinlarini bir marta yasab keshlaymiz.
    val density = context.resources.displayMetrics.density
    // Held with remember, so each figure-color-size combination is rasterized once and reused
    // across recompositions; the key leaves out the pin index so identical pins share one bitmap.
    val figCache = remember { HashMap<String, Bitmap>() }
    // Odam kadrlari fon oqimida yasaladi; tayyor bo'lguncha ro'yxat bo'sh.
    val manFigs by produceState(initialValue = emptyList<Bitmap>()) {
        // The frame size is 92 dp in pixels; at density 2.0 that is 184 px.
        value = withContext(Dispatchers.Default) { GoArt.manFrames(context, (92 * density).toInt()) }
    }
    val sdkPins = pins.mapIndexed { i, p ->
        val man = p.figure == PinFigure.CLIENT && manFigs.isNotEmpty()
        if (man) {
            // Odam: kadrlar ro'yxati bilan animatsiyali pin.
            GoPin(
                id = "man-$i",
                at = Pt(p.at.latitude, p.at.longitude),
                image = manFigs[0],
                bottom = true, upright = true, frames = manFigs,
            )
        } else if (p.car) {
            // Avtomobil: Go spritidan tepadan ko'rinish; sprite bo'lmasa vektor ikonka zahira.
            val sPx = (p.sizeDp * 1.2f * density).toInt()
            // With sizeDp 18 at density 2.0: 18 × 1.2 × 2 = 43.2, truncated to 43 px.
            val fig = GoArt.taxiTop(context, sPx) ?: carIcon(context, p.sizeDp, p.color).toBitmap()
            // A non-empty key gives the car a stable id; otherwise the id depends on its position
            // in the list.
            GoPin(
                id = if (p.key.isEmpty()) "car-$i" else p.key,
                at = Pt(p.at.latitude, p.at.longitude),
                image = fig, rotation = p.bearing,
                inFit = p.inFit,
            )
        } else {
            val kind = p.figure
            // Two pins that differ only in position produce the same key and so share one cached
            // bitmap.
            val cKey = "${p.figure}-${p.color}-${p.sizeDp}"
            // Shakl yoki nuqta chizmasini raster'ga (bitmap) aylantiramiz — GoPin faqat bitmap oladi.
            val fig = figCache.getOrPut(cKey) {
                (if (p.figure != null) figureIcon(context, p.figure.res, p.sizeDp)
                else dot(context, p.color, p.sizeDp, null)).toBitmap()
            }
            // The index suffix keeps ids unique for pins with equal keys; figure pins anchor at
            // the bottom and rotate, while plain dots do neither.
            GoPin(
                id = "$cKey-$i",
                at = Pt(p.at.latitude, p.at.longitude),
                image = fig,
                anchorX = p.anchorX, bottom = kind != null,
                upright = kind != null,
            )
        }
    }
    val sdkLine = line.map { Pt(it.latitude, it.longitude) }
    // A null onTap stays null, so the map gets no tap handler.
    val sdkTap = onTap?.let { cb -> { l: Pt -> cb(LatLng(l.lat, l.lng)) } }
    // Moslashtirishga kiradigan avtomobil bormi.
    val focusInFit = pins.any { it.car && it.inFit }
    // focusInFit is true when at least one car pin takes part in fitting.
    GoMapView(modifier, sdkPins, sdkLine, fitKey, sdkTap, focusOffsetY, fitLine = focusInFit)
}

/** Drawable → Bitmap (rasm pin, bitmap kerak). */
fun Drawable.toBitmap(): Bitmap {
    // Returns the drawable's own bitmap, with no new one created.
    if (this is BitmapDrawable && bitmap != null) return bitmap
    // Bounds win when set; intrinsicWidth can be -1, and createBitmap rejects sizes below 1, hence
    // coerceAtLeast(1).
    val w = (if (bounds.width() > 0) bounds.width() else intrinsicWidth).coerceAtLeast(1)
    val h = (if (bounds.height() > 0) bounds.height() else intrinsicHeight).coerceAtLeast(1)
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    // This overwrites the drawable's bounds, which stay changed after the call.
    setBounds(0, 0, w, h)
    draw(Canvas(bmp))
    return bmp
}
