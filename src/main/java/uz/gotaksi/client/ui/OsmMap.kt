/*
 * Renders an osmdroid MapView inside Compose and rebuilds all of its overlays from the given pins
 * and route on every recomposition. The MapView is created once per composition, after initOsm has
 * loaded the shared osmdroid configuration, and screen lifecycle events are forwarded to it until
 * the composable leaves. Camera fitting runs only when fitKey changes, and a recenter flow on
 * GoMapBus animates back to the first fitted pin. Marker icons come from helper functions that
 * rasterize drawables or sprites into bitmaps and keep them in process-wide caches keyed by size.
 */
package uz.gotaksi.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.ViewOutlineProvider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.CopyrightOverlay
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import uz.gotaksi.client.data.LatLng
import uz.gotaksi.client.shared.R
import uz.gotaksi.navigator.GoArt
import uz.gotaksi.navigator.GoMapBus

/** Colour of offline cars; [carIcon] draws the grey arrow for it. */
const val OFFLINE_GRAY = 0xFF8A9099.toInt()

/** OSMDroid map view. [line] draws a polyline between points; a new [fitKey] refits the camera. */
@Composable
fun OsmMap(
    modifier: Modifier,
    pins: List<MapPin>,
    line: List<LatLng> = emptyList(),
    fitKey: Any? = pins.map { it.at },
    onTap: ((LatLng) -> Unit)? = null,
    focusOffsetY: Float = 0f,
) {
    val ctx = LocalContext.current
    // Keeps the latest callback in a State, so the tap receiver built in update always calls the
    // current lambda even though the MapView itself is remembered once.
    val currentOnTap = rememberUpdatedState(onTap)
    // последний ключ кадрирования; смена ключа — повторное кадрирование
    val state = remember { object { var lastFit: Any? = Unit } }
    // Remembered with no keys, so the same MapView survives recompositions; initOsm runs before
    // construction so osmdroid already has the cache paths and user agent set.
    val mapView =
        remember {
            initOsm(ctx)
            MapView(ctx).apply {
                setTileSource(TileSourceFactory.MAPNIK)
                setMultiTouchControls(true)
                zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
                setTilesScaledToDpi(true)
                // клип по рамке, чтобы тайлы не вылезали за границы вью
                outlineProvider = ViewOutlineProvider.BOUNDS
                clipToOutline = true
                setMinZoomLevel(5.0)
                // стартуем с масштаба уровня улиц, а не глобуса (0)
                controller.setZoom(15.0)
                controller.setCenter(GeoPoint(UYCHI.latitude, UYCHI.longitude))
            }
        }

    // Read during composition, so a theme change recomposes and the update block reapplies or
    // clears the tile filter.
    val darkUi = isDarkUi()

    // Recenter signal: animate back to the primary focus (the first pin flagged inFit)
    // without a bounding-box refit. Skip the very first emission (the current value,
    // delivered on collect, would move the initial view).
    val latestPins = rememberUpdatedState(pins)
    LaunchedEffect(mapView) {
        var first = true
        GoMapBus.recenter.collect {
            if (first) {
                first = false
                return@collect
            }
            // Nothing happens if no pin is flagged inFit; otherwise it animates over 600 ms to
            // zoom 17.5, the same zoom used for a single fitted point.
            latestPins.value.firstOrNull { it.inFit }?.at?.let {
                mapView.controller.animateTo(GeoPoint(it.latitude, it.longitude), 17.5, 600L)
            }
        }
    }

    // Tie the map to the screen lifecycle; detach it when the effect is disposed.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on lifecycle: if the owner changes, the old observer is removed and the map detached
    // before a new observer is added.
    DisposableEffect(lifecycle) {
        val observer =
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> mapView.onResume()
                    Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                    else -> Unit
                }
            }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            mapView.onDetach()
        }
    }

    // clipToBounds(): карта не рисует за пределами своей рамки.
    AndroidView(
        factory = { mapView },
        modifier = modifier.clipToBounds(),
        update = { mv ->
            mv.overlays.clear()
            // тёмная тема — затемняем плитки; в светлой фильтр снимается
            mv.overlayManager.tilesOverlay.setColorFilter(if (darkUi) darkTiles else null)
            // tap on map → typed coords (picker)
            mv.overlays.add(
                MapEventsOverlay(
                    object : MapEventsReceiver {
                        // Returning true consumes the tap; with no onTap set it returns false and
                        // the map handles the tap normally.
                        override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                            val cb = currentOnTap.value ?: return false
                            cb(LatLng(p.latitude, p.longitude))
                            return true
                        }

                        // Long presses are never consumed.
                        override fun longPressHelper(p: GeoPoint): Boolean = false
                    },
                ),
            )
            // ride path
            if (line.size >= 2) {
                // Needs at least two points to form a segment; it is added before the markers, and
                // osmdroid draws overlays in list order, so markers appear above the line.
                mv.overlays.add(
                    Polyline(mv).apply {
                        setPoints(line.map { GeoPoint(it.latitude, it.longitude) })
                        // Stroke width is in raw pixels, not dp.
                        outlinePaint.color = 0xFFFFC21A.toInt()
                        outlinePaint.strokeWidth = 12f
                    },
                )
            }
            pins.forEach { p ->
                mv.overlays.add(
                    Marker(mv).apply {
                        position = GeoPoint(p.at.latitude, p.at.longitude)
                        // Figures are anchored at their bottom edge, at horizontal fraction
                        // anchorX, so the figure stands on the coordinate; cars and dots are
                        // centred on it.
                        if (p.figure != null) setAnchor(p.anchorX, 1f) else setAnchor(0.5f, 0.5f)
                        icon =
                            when {
                                // для клиента — спрайт человечка; если спрайт не загрузился —
                                // пин-фигура
                                p.figure == PinFigure.CLIENT -> {
                                    goMan(mv.context, p.sizeDp)
                                        ?: figureIcon(mv.context, p.figure.res, p.sizeDp)
                                }
                                p.figure != null -> figureIcon(mv.context, p.figure.res, p.sizeDp)
                                // Cars prefer the taxi sprite and fall back to the rasterized
                                // arrow only when the sprite call returns null.
                                p.car -> goTaxi(mv.context, p.sizeDp) ?: carIcon(mv.context, p.sizeDp, p.color)
                                else -> dot(mv.context, p.color, p.sizeDp, null)
                            }
                        // Flat markers turn with the map; rotation is the negated bearing, so a
                        // bearing of 90 gives a rotation of -90.
                        if (p.car) {
                            isFlat = true
                            rotation = -p.bearing
                        }
                        title = p.title
                        // A null info window means tapping a marker opens no popup.
                        infoWindow = null
                    },
                )
            }
            // OSM attribution
            mv.overlays.add(CopyrightOverlay(mv.context))

            if (state.lastFit != fitKey) {
                // The key is recorded before the posted fit runs, so later recompositions with the
                // same key skip fitting even while the post is pending. lastFit starts as Unit,
                // which differs from the default key list, so the first update fits.
                state.lastFit = fitKey
                // Есть машина в кадре — добавляем и линию маршрута; без машины — только
                // точки, отмеченные inFit.
                val hasCar = pins.any { it.car && it.inFit }
                // Example: a car pin and a client pin both inFit with a three-point line give five
                // points; without a fitted car the line is ignored and only the flagged pins
                // count.
                val pts =
                    (pins.filter { it.inFit }.map { it.at } + if (hasCar) line else emptyList())
                        .map { GeoPoint(it.latitude, it.longitude) }
                // ждём реальный размер вью перед кадрированием
                mv.post {
                    if (pts.size >= 2) {
                        // Failures while building the box or zooming are swallowed, leaving the
                        // camera unchanged.
                        runCatching {
                            val box = BoundingBox.fromGeoPointsSafe(pts)
                            // Spans are floored at 0.002 degrees so identical points still give a
                            // usable box. Padding is 0.55 span north, 0.3 span east and west, and
                            // 0.25 or 1.4 span south; with latSpan 0.01 and a positive
                            // focusOffsetY the box grows 0.0055 north and 0.014 south.
                            val latSpan = (box.latNorth - box.latSouth).coerceAtLeast(0.002)
                            val lonSpan = (box.lonEast - box.lonWest).coerceAtLeast(0.002)
                            // нижний запас: при смещении фокуса вниз (>0) он больше, и точки
                            // уходят в верхнюю часть кадра
                            val k = if (focusOffsetY > 0f) 1.4 else 0.25
                            val padX = lonSpan * 0.3
                            // No animation and zero border, since the padding is already in the
                            // box.
                            mv.zoomToBoundingBox(
                                BoundingBox(
                                    box.latNorth + 0.55 * latSpan,
                                    box.lonEast + padX,
                                    box.latSouth - latSpan * k,
                                    box.lonWest - padX,
                                ),
                                false,
                                0,
                            )
                        }
                        return@post
                    }
                    // An empty point list leaves the camera where it is.
                    if (pts.size == 1) {
                        mv.controller.setZoom(17.5)
                        mv.controller.setCenter(pts[0])
                        // одна точка: сдвигаем вид на долю высоты
                        if (focusOffsetY != 0f) {
                            // Posted again so the scroll runs after zoom and centre are applied;
                            // an offset of 0.2 on a 1000-pixel-high view scrolls by 200 pixels.
                            mv.post { mv.scrollBy(0, (mv.height * focusOffsetY).toInt()) }
                        }
                    }
                }
            }
            mv.invalidate()
        },
    )
}

/**
 * Process-wide flag, so the global osmdroid configuration is loaded only for the first map
 * created.
 */
private var osmReady = false

private fun initOsm(ctx: Context) {
    if (osmReady) return
    osmReady = true
    Configuration.getInstance().apply {
        // Stored settings are loaded first, so the values assigned after this line replace
        // whatever the preferences held.
        load(ctx, ctx.getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
        // osmdroid sends this value as the User-Agent to tile servers, so requests carry the app's
        // package name.
        userAgentValue = ctx.packageName
        osmdroidBasePath = File(ctx.cacheDir, "osm")
        // Tiles are cached inside the app cache directory, which the system may clear.
        osmdroidTileCache = File(ctx.cacheDir, "osm/tiles")
    }
}

/** Dark-theme tiles: partial desaturation, inversion, then a slight dim with a bluish tint. */
private val darkTiles: ColorMatrixColorFilter by lazy {
    // The matrices apply in order: saturation 0.3, then inversion, then the dim. For one channel
    // after desaturation, 200 inverts to 255 - 200 = 55, and red then dims to 0.80 × 55 + 14 = 58.
    val m = ColorMatrix()
    m.setSaturation(0.3f)
    val invert =
        ColorMatrix(
            floatArrayOf(
                -1f,
                0f,
                0f,
                0f,
                255f,
                0f,
                -1f,
                0f,
                0f,
                255f,
                0f,
                0f,
                -1f,
                0f,
                255f,
                0f,
                0f,
                0f,
                1f,
                0f,
            ),
        )
    m.postConcat(invert)
    val dim =
        ColorMatrix(
            floatArrayOf(
                0.80f,
                0f,
                0f,
                0f,
                14f,
                0f,
                0.82f,
                0f,
                0f,
                16f,
                0f,
                0f,
                0.88f,
                0f,
                22f,
                0f,
                0f,
                0f,
                1f,
                0f,
            ),
        )
    // Blue keeps the largest factor and offset, 0.88 and 22, which gives the tint; alpha passes
    // through every step unchanged.
    m.postConcat(dim)
    ColorMatrixColorFilter(m)
}

// pin figure cache by (res, height)
private val figureCache = HashMap<Pair<Int, Int>, Drawable>()

// top-view taxi and client sprites, cached per size
private val goTaxiCache = HashMap<Int, Drawable>()
private val goManCache = HashMap<Int, Drawable>()

/** Filled circle with a white ring, optionally with an icon inside. */
fun dot(
    ctx: Context,
    color: Int,
    sizeDp: Int,
    icon: Int?,
): Drawable {
    // Sizes are in dp and converted with the screen density; a 24 dp dot at density 2 is 48 px
    // with a 6 px white ring.
    val dp = ctx.resources.displayMetrics.density
    val px = (sizeDp * dp).toInt()
    val circle =
        GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
            setStroke((3f * dp).toInt(), Color.WHITE)
            setSize(px, px)
        }
    if (icon == null) return circle
    // Falls back to the plain circle both when no icon is given and when the resource can't be
    // loaded.
    val iconDrawable = ContextCompat.getDrawable(ctx, icon) ?: return circle
    return LayerDrawable(arrayOf(circle, iconDrawable)).apply {
        // The icon is inset by 20% of the size on each side, e.g. 48 × 0.2 = 9.6, truncated to 9
        // px.
        val pad = (px * 0.2f).toInt()
        setLayerInset(1, pad, pad, pad, pad)
        // keep the circle layer at its full size
        setLayerSize(0, px, px)
    }
}

/** Navigation arrow for a car marker, grey when offline. Cached per (size, offline). */
fun carIcon(
    ctx: Context,
    sizeDp: Int,
    color: Int,
): Drawable {
    // Offline is decided only by exact equality with OFFLINE_GRAY; any other colour selects the
    // online arrow, and the colour itself is never drawn.
    val offline = color == OFFLINE_GRAY
    val key = sizeDp to offline
    return carCache.getOrPut(key) {
        val dp = ctx.resources.displayMetrics.density
        // At least one pixel, since a bitmap can't be created with zero width or height.
        val px = (sizeDp * dp).toInt().coerceAtLeast(1)
        val arrow =
            ContextCompat.getDrawable(
                ctx,
                if (offline) R.drawable.ic_nav_off else R.drawable.ic_nav_on,
            )!!
        // rasterize into a bitmap
        val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        arrow.setBounds(0, 0, px, px)
        arrow.draw(Canvas(bmp))
        BitmapDrawable(ctx.resources, bmp)
    }
}

private val carCache = HashMap<Pair<Int, Boolean>, Drawable>()

/** Rasterizes a pin figure keeping the drawable's aspect.
 *  [heightDp] sets the height; width follows the drawable's intrinsic proportions. */
fun figureIcon(
    ctx: Context,
    res: Int,
    heightDp: Int,
): Drawable =
    figureCache.getOrPut(res to heightDp) {
        // The non-null assertion makes a missing resource throw rather than return null.
        val vec = ContextCompat.getDrawable(ctx, res)!!
        val dp = ctx.resources.displayMetrics.density
        val h = (heightDp * dp).toInt().coerceAtLeast(1)
        // Width follows the intrinsic aspect: a 24×32 drawable at 32 dp and density 2 gives h = 64
        // and w = 48.
        val w = (h.toFloat() * vec.intrinsicWidth / vec.intrinsicHeight).toInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        vec.setBounds(0, 0, w, h)
        vec.draw(Canvas(bmp))
        BitmapDrawable(ctx.resources, bmp)
    }

/** Drawable resource for each pin figure. */
val PinFigure.res: Int
    get() =
        when (this) {
            PinFigure.CLIENT -> R.drawable.ic_pin_client
            PinFigure.FLAG -> R.drawable.ic_pin_flag
        }

/** Top-view taxi sprite for the map. null if the sprite didn't load. */
fun goTaxi(
    ctx: Context,
    sizeDp: Int,
): Drawable? =
    goTaxiCache[sizeDp] ?: run {
        // Only non-null results are cached, so a failed load is retried on the next call; the
        // sprite is 1.2 times the requested size, e.g. 40 dp at density 2 gives 96 px.
        val dp = ctx.resources.displayMetrics.density
        GoArt.taxiTop(ctx, (sizeDp * 1.2f * dp).toInt())
            ?.let { BitmapDrawable(ctx.resources, it) }
            ?.also { goTaxiCache[sizeDp] = it }
    }

/** Standing man sprite for the client pin. null → caller falls back to the pin figure. */
fun goMan(
    ctx: Context,
    sizeDp: Int,
): Drawable? =
    goManCache[sizeDp] ?: run {
        // Same caching as goTaxi but scaled by 1.6, so 40 dp at density 2 asks for a 128 px
        // sprite.
        val dp = ctx.resources.displayMetrics.density
        GoArt.manStill(ctx, (sizeDp * 1.6f * dp).toInt())
            ?.let { BitmapDrawable(ctx.resources, it) }
            ?.also { goManCache[sizeDp] = it }
    }
