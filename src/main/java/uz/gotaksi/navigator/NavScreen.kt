/*
 * The navigator screen: the map with its controls, the guidance (next step, distance, remaining,
 * speed limit), the search, home, menu, theme and shop sheets, recent chips, weather and traffic.
 * Everything it shows is read from NavViewModel's flows; taps go back to the view model, Cameras
 * and Shops. The theme is loaded once and saved when picked.
 */
package uz.gotaksi.navigator

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.Calendar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private enum class Sheet { NONE, SEARCH, MENU, THEMES }

@Composable
fun NavScreen(
    vm: NavViewModel,
    wake: Boolean,
    onClose: () -> Unit,
    bottomBar: (@Composable () -> Unit)? = null,
) {
    // ctx feeds the theme, places, tiles, cameras and search helpers below; NavTiles.ensure
    // receives its applicationContext, not the activity.
    val ctx = LocalContext.current
    // Coroutines launched from this scope are cancelled when NavScreen leaves the composition.
    // They cover the long-press reverse lookup, shop removal, and camera add and remove.
    val scope = rememberCoroutineScope()
    // The location is kept as its State object as well as a value, because meState itself is
    // handed to the recent-chip and home-card builders further down.
    val meState = vm.me.collectAsState()
    val me = meState.value
    val heading by vm.heading.collectAsState()
    val speed by vm.speedKmh.collectAsState()
    val dest by vm.dest.collectAsState()
    val route by vm.route.collectAsState()
    val navigating by vm.navigating.collectAsState()
    val following by vm.following.collectAsState()
    val busy by vm.busy.collectAsState()
    val message by vm.message.collectAsState()
    val muted by vm.muted.collectAsState()
    val weather by vm.weather.collectAsState()
    val step by vm.nextStep.collectAsState()
    val toNext by vm.toNext.collectAsState()
    val remainingM by vm.remainingM.collectAsState()
    val remainingS by vm.remainingS.collectAsState()
    val blink by vm.turnBlink.collectAsState()
    val limit by vm.speedLimit.collectAsState()
    val over by vm.overSpeed.collectAsState()
    // The camera list comes from the Cameras singleton, not the view model. Only the positions
    // reach the map, and a tap is mapped back to a camera with Cameras.near.
    val cams by Cameras.items.collectAsState()

    // remember reads the theme from storage once for the composition's lifetime, and only the
    // theme sheet writes it back. resolve(navNight()) picks the concrete day or night colours on
    // every recomposition.
    var theme by remember { mutableStateOf(NavTheme.load(ctx)) }
    val ui = theme.resolve(navNight())
    var sheet by remember { mutableStateOf(Sheet.NONE) }
    var flat by remember { mutableStateOf(false) }
    // zoomReq pairs a tap counter with a direction, +1.0 for in and -1.0 for out. The counter
    // rises on every tap, so two taps the same way give two unequal pairs, e.g. (1, 1.0) then (2,
    // 1.0).
    var zoomReq by remember { mutableStateOf<Pair<Int, Double>?>(null) }
    // The map centre starts at UYCHI and is updated by the map's onCenter. It stands in for the
    // car position for search, shop and camera placement while there is no fix.
    var center by remember { mutableStateOf(UYCHI) }
    // Bumping placesTick, like a change of dest, makes both remembered lists below be read again
    // from NavPlaces.
    var placesTick by remember { mutableIntStateOf(0) }
    val recents = remember(placesTick, dest) { NavPlaces.recent(ctx).take(8) }
    val frequent = remember(placesTick, dest) { NavPlaces.frequent(ctx).take(6) }
    val selPoi = remember { mutableStateOf<Poi?>(null) }
    var selCam by remember { mutableStateOf<Cameras.Cam?>(null) }
    val addingShop = remember { mutableStateOf(false) }
    val assistant = remember { mutableStateOf(false) }
    // These are labelled points the assistant passes back through its callback; each call replaces
    // the whole list drawn on the map.
    var marks by remember { mutableStateOf(emptyList<Pair<String, Pt>>()) }

    // Both effects are keyed on Unit, so cameras are loaded and started, and shops started, once
    // per entry into the composition rather than on each recomposition.
    LaunchedEffect(Unit) { Cameras.load(ctx); Cameras.start(ctx) }
    LaunchedEffect(Unit) { Shops.start() }
    // The effect is keyed on NavTiles.key of the position, so tiles are ensured again only when
    // that key changes, not on every GPS update. With no fix the key is null and nothing is
    // fetched.
    LaunchedEffect(me?.let { NavTiles.key(it) }) { me?.let { NavTiles.ensure(ctx.applicationContext, it) } }
    // A message is cleared 4 s after it appears. A different message restarts the effect and its 4
    // s, and setting the message to null ends the effect early.
    LaunchedEffect(message) { if (message != null) { delay(4000); vm.message.value = null } }
    // This re-runs whenever blink changes. The sound starts for any nonzero value, and the
    // returned disposable runs when the value changes again or the screen leaves.
    DisposableEffect(blink) { if (blink != 0) BlinkSound.start(); BlinkSoundDisposable() }
    // Recent places may change while away (another screen), so they are reread on each return.
    val owner = LocalLifecycleOwner.current
    // An observer added while the owner is already resumed is brought up to that state and so also
    // receives ON_RESUME. That bumps placesTick once just after the first composition.
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) placesTick++ }
        owner.lifecycle.addObserver(obs)
        // Disposing removes this observer; because the effect is keyed on the owner, a new owner
        // gets a fresh observer.
        LifecycleObserverDisposable(owner, obs)
    }

    // The car has covered route length less what is left; the next maneuver lies toNext further.
    val passed = route?.let { (it.meters - remainingM).coerceAtLeast(0.0) } ?: 0.0
    // This is the turn side for the map arrow, taken from the action text with right tested first.
    // An action containing right gives 1, one containing left gives -1, and anything else or no
    // step gives 0.
    val nextTurn = when { step?.action?.contains("right") == true -> 1; step?.action?.contains("left") == true -> -1; else -> 0 }

    // Children are stacked in order: the map at the bottom, the controls over it, then the cards
    // and sheets, and the assistant last, above everything.
    Box(Modifier.fillMaxSize().background(ui.bg)) {
        // Progress along the route is passed only while navigating, 0.0 otherwise. With a 5,000 m
        // route and 3,200 m left, passed is 1,800, and with 250 m to the next maneuver nextAlong
        // is 2,050. If remainingM exceeds the route length, passed is clamped to 0.
        NavMap(
            Modifier.fillMaxSize(), me, heading, route, if (navigating) passed else 0.0, dest?.second,
            following, navigating, speed,
            nextAlong = if (navigating && step != null) passed + toNext else null, nextTurn = nextTurn,
            night = ui.dark,
            onLongPress = { p -> scope.launch { reverseDestination(vm, p) } },
            onUserMove = { vm.following.value = false },
            onPoiTap = { selPoi.value = it },
            onCenter = { center = it },
            onCamTap = { p -> selCam = Cameras.near(p) },
            routeColor = ui.route, routeGlow = ui.routeGlow,
            premiumCar = ui.dark, zoomReq = zoomReq, cams = cams.map { it.at }, blink = blink, flat = flat,
            marks = marks,
        )

        // The top area shows guidance while navigating with a step, and the search bar and recent
        // chips only when no destination is set. With a destination but no trip, only the pills
        // and the message show.
        Column(Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(12.dp)) {
            // step is a delegated state, so Kotlin cannot smart-cast it after the null check and
            // it must be asserted with !!.
            if (navigating && step != null) Guidance(step!!, toNext, ui)
            else if (dest == null) {
                // Tapping the bar only opens the search sheet; the typing happens in SearchSheet.
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(ui.bg)
                    .clickable { sheet = Sheet.SEARCH }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Search, null, tint = ui.muted)
                    Spacer(Modifier.width(10.dp))
                    Text("Qayerga boramiz?", color = ui.muted, fontSize = 16.sp)
                }
                Spacer(Modifier.height(8.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(2.dp)) {
                    val chip = RecentChipContent(recents, ui, vm, meState)
                    // Items are keyed by place name. Lazy-list keys must be distinct, so a name
                    // may appear only once among these eight recents.
                    items(recents.size, RecentItemKey({ (it as NavPlaces.Place).name }, recents),
                        RecentItemContentType(NoRecentItemType, recents)) { chip(this, it) }
                }
            }
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                weather?.let { Pill("${it.temp}° ${weatherText(it.kind)}", ui) }
                // The traffic score is recomputed on each recomposition from the current clock and
                // the weather kind, which is null when no weather has arrived.
                val score = TrafficScore.estimate(Calendar.getInstance(), weather?.kind)
                Pill("$score/10 · ${TrafficScore.label(score)}", ui)
            }
            // The message bubble sits under the pills until the timed effect clears it.
            message?.let {
                Text(it, color = ui.onAccent, fontSize = 15.sp, modifier = Modifier.padding(top = 8.dp)
                    .clip(RoundedCornerShape(12.dp)).background(ui.accent).padding(12.dp))
            }
        }

        Column(Modifier.align(Alignment.CenterEnd).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Both zoom buttons advance the shared counter; only the second half of the pair
            // carries the direction.
            MapBtn(Icons.Filled.Add, "Yaqinlaştiriş", ui) { zoomReq = (zoomReq?.first ?: 0) + 1 to 1.0 }
            MapBtn(Icons.Filled.Remove, "Uzoqlaştiriş", ui) { zoomReq = (zoomReq?.first ?: 0) + 1 to -1.0 }
            // Recentre turns following back on, since the map turns it off on user movement, and
            // also signals GoMapBus.
            MapBtn(Icons.Filled.MyLocation, "Markazga", ui, on = following) { vm.following.value = true; GoMapBus.recenter() }
            // The label names the current mode, and the button is highlighted while the 3D view is
            // on.
            MapBtn(Icons.Filled.Layers, if (flat) "2D" else "3D", ui, on = !flat) { flat = !flat }
            MapBtn(if (muted) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp, "Ovoz", ui, on = !muted) { vm.toggleMute() }
            MapBtn(Icons.Filled.Menu, "Menyu", ui) { sheet = Sheet.MENU }
        }

        // The bottom column holds the speed, music and mic row, then the rounded sheet whose
        // content depends on the trip state.
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SpeedBadge(speed, limit, over, ui)
                MusicPill(ui)
                // The mic only sets the assistant flag. GoAssistant, at the end of the Box, reads
                // the same state and is also given the wake flag.
                MapBtn(Icons.Filled.Mic, "Ovozli yordam\u00e7i", ui, on = assistant.value) { assistant.value = true }
            }
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)).background(ui.bg).padding(16.dp)) {
                // dest and route are delegated states, so they are copied into locals (d here, r
                // below) to allow smart casts inside the branches.
                val d = dest
                // Branches are tested in order: navigating wins even when dest is set, then a
                // chosen destination, else the home cards.
                when {
                    navigating -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // daq floors to whole minutes with a minimum of 1, so 59 s shows 1 daq
                            // and 150 s shows 2 daq.
                            Text("${daq(remainingS)} · ${km(remainingM)}", color = ui.ink,
                                fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            Text(d?.first ?: "", color = ui.muted, fontSize = 13.sp, maxLines = 1)
                        }
                        Button(onClick = { vm.stop() }, content = cancelButtonContent)
                    }
                    d != null -> {
                        Text(d.first, color = ui.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                        val r = route
                        // While busy, the calculating text wins even if an older route is present.
                        // When not busy and there is no route, the line is left empty.
                        Text(if (busy) "Yöl hisoblanmoqda…" else if (r != null) "${km(r.meters)} · ${daq(r.seconds)}" else "",
                            color = ui.muted, fontSize = 14.sp)
                        Spacer(Modifier.height(12.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Start stays disabled until a route exists.
                            Button(onClick = { vm.start() }, enabled = r != null, modifier = Modifier.weight(1f).height(52.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = ui.accent, contentColor = ui.onAccent),
                                content = startTripButtonContent)
                            TextButton(onClick = { vm.clearDestination() }, content = cancelButtonContent)
                        }
                    }
                    else -> {
                        val top = frequent
                        // With no frequent places a hint is shown; the LazyRow below is still
                        // composed, just with no items.
                        if (top.isEmpty()) Text("Manzilni qidiring yoki xaritada uzoq bosing", color = ui.muted, fontSize = 14.sp)
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            val card = HomeSheetItem(top, ui, vm, meState)
                            items(top.size, contentType = HomeSheetItemPlaceholder(top)) { card(this, it) }
                        }
                    }
                }
                // The optional bottomBar goes inside the sheet, under whichever of the three
                // states it shows.
                bottomBar?.invoke()
            }
        }

        // This is the card for a tapped map place; it stays until dismissed or until Go is
        // pressed.
        selPoi.value?.let { poi ->
            Card(ui, { selPoi.value = null }) {
                Text(poi.name, color = ui.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                poi.phone?.let { Text(it, color = ui.muted) }
                Row {
                    // The card is closed first, then the view model is asked to route to the
                    // place's name and point.
                    Button(onClick = { selPoi.value = null; vm.navigateTo(poi.name, poi.at) }, content = goButtonContent)
                    val id = poi.shopId
                    // Delete is offered only for shop places owned by the current user. Testing
                    // uid for null first keeps a place with no uid from matching when myUid is
                    // also null.
                    if (id != null && poi.uid != null && poi.uid == Shops.myUid.value)
                        TextButton(onClick = { scope.launch { removeShop(id, vm, selPoi) } }, content = deleteButtonContent)
                }
            }
        }
        // The camera card opens on a tap near a camera marker. Cameras.near supplies the camera,
        // or null, in which case nothing shows.
        selCam?.let { cam ->
            Card(ui, { selCam = null }) {
                Text("Kamera · ${cam.limit} km/s", color = ui.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Row {
                    // The card is closed before the removal coroutine starts, so it does not stay
                    // open while the work runs.
                    TextButton(onClick = { selCam = null; scope.launch { removeCameraAndNotify(ctx, cam, vm) } }, content = removeCameraButtonContent)
                    TextButton(onClick = { selCam = null }, content = cancelButtonContent)
                }
            }
        }
        // The shop form is placed at the car's position, or at the map centre when there is no
        // fix. addingShop is passed so the form can close itself.
        if (addingShop.value) ShopForm(me ?: center, vm, addingShop, ui)
        // Only one sheet shows at a time, since all of them are one enum value; opening another
        // replaces the current one.
        when (sheet) {
            Sheet.SEARCH -> SearchSheet(vm, me ?: center, ui) { sheet = Sheet.NONE }
            Sheet.THEMES -> Card(ui, { sheet = Sheet.NONE }) {
                val all = NavTheme.entries
                LazyColumn(Modifier.heightIn(max = 480.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Picking a theme updates the state, which recolours the screen at once, and
                    // saves it. The sheet stays open so other themes can be tried.
                    val row = NavThemeItem(all, theme, ui) { t -> theme = t; NavTheme.save(ctx, t) }
                    // Theme rows are keyed by enum name, which is unique per entry.
                    items(all.size, ThemeItemKeyAt({ (it as NavTheme).name }, all), ThemeItemContentTypeAt(ThemeItemNoType, all)) {
                        with(row) { invoke(it) }
                    }
                }
            }
            Sheet.MENU -> Card(ui, { sheet = Sheet.NONE }) {
                // The decorative strip is drawn only for themes whose deco is not NONE.
                if (ui.deco != Deco.NONE) Box(Modifier.fillMaxWidth().height(40.dp)) { GlowBlobs(ui); GoldDust(ui) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Tile(Icons.Filled.VolumeUp, "Ovoz", !muted, null, ui, Modifier.weight(1f)) { vm.toggleMute() }
                    Tile(Icons.Filled.Layers, "3D", !flat, null, ui, Modifier.weight(1f)) { flat = !flat }
                    // This tile flips following both ways, unlike the recentre button, which only
                    // turns it on.
                    Tile(Icons.Filled.Explore, "Kuzatiş", following, null, ui, Modifier.weight(1f)) { vm.following.value = !following }
                }
                Spacer(Modifier.height(10.dp))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Action(Icons.Filled.Palette, "Mavzu: ${theme.label}", ui, gold = true) { sheet = Sheet.THEMES }
                    Action(Icons.Filled.CameraAlt, "Kamera qöşiş", ui) {
                        // The menu closes before the camera is added at the car's position, or at
                        // the map centre with no fix.
                        sheet = Sheet.NONE; scope.launch { addCamera(vm, ctx, me ?: center) }
                    }
                    Action(Icons.Filled.Store, "Dökon qöşiş", ui) { sheet = Sheet.NONE; addingShop.value = true }
                    // The cancel-route action is listed only while a destination exists.
                    if (dest != null) Action(Icons.Filled.Close, "Marşrutni bekor qiliş", ui) { sheet = Sheet.NONE; vm.clearDestination() }
                    // Closing the navigator leaves the sheet state as it is and hands control to
                    // the caller's onClose.
                    Action(Icons.Filled.Close, "Navigatorni yopiş", ui, danger = true) { onClose() }
                }
            }
            Sheet.NONE -> {}
        }
        // The assistant sits at the top centre and draws above all sheets; the points it returns
        // replace the marks on the map.
        Box(Modifier.align(Alignment.TopCenter)) { GoAssistant(vm, assistant, ui, wake) { marks = it } }
    }
}

/** The next maneuver: its title, the distance to it and the street. */
@Composable
private fun Guidance(step: Step, toNext: Double, ui: Ui) {
    // The distance to the maneuver sits on the left in large text, with the title and street on
    // the right. The street line is left out when its name is empty.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(shineBrush(ui)).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(km(toNext), color = ui.onAccent, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(14.dp))
        Column {
            Text(step.title, color = ui.onAccent, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            if (step.name.isNotEmpty()) Text(step.name, color = ui.onAccent, fontSize = 14.sp, maxLines = 1)
        }
    }
}

/** Speed, with the road's limit beside it; red and pulsing while over it. */
@Composable
private fun SpeedBadge(speed: Int, limit: Int?, over: Boolean, ui: Ui) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // When over the limit, the circle turns red and its alpha follows pulse(). Otherwise it
        // stays fully opaque on the theme background.
        Column(Modifier.size(64.dp).clip(CircleShape).background(if (over) Color(0xFFE53935) else ui.bg)
            .alpha(if (over) pulse() else 1f), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("$speed", color = if (over) Color.White else ui.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text("km/s", color = if (over) Color.White else ui.muted, fontSize = 10.sp)
        }
        // The limit sign is a red 44 dp disc with 4 dp padding, then a white disc clipped inside
        // it, giving a red ring around the number. With no limit, no sign is drawn.
        if (limit != null) Box(Modifier.padding(start = 6.dp).size(44.dp).clip(CircleShape).background(Color(0xFFE53935)).padding(4.dp)
            .clip(CircleShape).background(Color.White), contentAlignment = Alignment.Center) {
            Text("$limit", color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun Pill(text: String, ui: Ui) =
    Text(text, color = ui.ink, fontSize = 13.sp, modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(ui.bg)
        .padding(horizontal = 12.dp, vertical = 6.dp))

/**
 * The when covers all six kinds with no else, so a new Kind fails to compile here until it gets a
 * label.
 */
private fun weatherText(k: WeatherNow.Kind) = when (k) {
    WeatherNow.Kind.CLEAR -> "Oçiq"; WeatherNow.Kind.CLOUDS -> "Bulutli"; WeatherNow.Kind.FOG -> "Tuman"
    WeatherNow.Kind.RAIN -> "Yomğir"; WeatherNow.Kind.SNOW -> "Qor"; WeatherNow.Kind.STORM -> "Momaqaldiroq"
}

@Composable
private fun MapBtn(icon: ImageVector, desc: String, ui: Ui, on: Boolean = false, onClick: () -> Unit) {
    // Highlighted buttons swap to the accent background and onAccent tint; the whole 48 dp circle
    // is the tap target.
    Box(Modifier.size(48.dp).clip(CircleShape).background(if (on) ui.accent else ui.bg).clickable(onClick = onClick),
        contentAlignment = Alignment.Center) { Icon(icon, desc, tint = if (on) ui.onAccent else ui.ink) }
}

/** A sheet over the lower part of the screen with a close button. */
@Composable
private fun BoxScope.Card(ui: Ui, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // As a BoxScope extension, it aligns itself to the bottom of the enclosing Box. The close icon
    // sits top-right and the content follows below it.
    Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
        .background(ui.bg).padding(16.dp)) {
        Box(Modifier.fillMaxWidth()) {
            Icon(Icons.Filled.Close, "Yopiş", tint = ui.muted, modifier = Modifier.align(Alignment.TopEnd).clickable(onClick = onDismiss))
        }
        content()
    }
}

/** Name search (NavRouting.search near the car or the map centre); a picked row becomes the destination. */
@Composable
private fun BoxScope.SearchSheet(vm: NavViewModel, near: Pt, ui: Ui, onClose: () -> Unit) {
    var q by remember { mutableStateOf("") }
    var found by remember { mutableStateOf(emptyList<Pair<String, Pt>>()) }
    // Each keystroke changes q and restarts this effect, cancelling the pending delay, so a search
    // runs only once typing pauses for 300 ms. Under 2 trimmed characters the list is emptied: " a
    // " clears it, while "ab" searches.
    LaunchedEffect(q) {
        delay(300)
        found = if (q.trim().length >= 2) NavRouting.search(q.trim(), near) else emptyList()
    }
    // Unlike Card, this column fills the whole screen.
    Column(Modifier.fillMaxSize().background(ui.bg).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(q, { q = it }, Modifier.weight(1f), placeholder = { Text("Manzil yoki joy nomi") }, singleLine = true)
            TextButton(onClick = onClose, content = cancelButtonContent)
        }
        val list = found
        LazyColumn {
            // The row builder gets setDestination as a reference together with onClose, so the
            // chosen result and the sheet closing are wired in here.
            val row = SearchItemContent(list, vm::setDestination, vm, onClose, ui)
            // Rows are keyed by the pair's string form, name plus point, so two results clash as
            // keys only if both name and point match.
            items(list.size, SearchItemKeyAt({ it.toString() }, list), SearchItemContentTypeAt(SearchItemNoType, list)) { row(this, it) }
        }
    }
}

/** The add-shop form: name, category, optional phone; saved at the car's place. */
@Composable
private fun BoxScope.ShopForm(at: Pt, vm: NavViewModel, adding: androidx.compose.runtime.MutableState<Boolean>, ui: Ui) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // The category starts at the first key in Shops.CATS; each chip below selects its own key and
    // shows its label.
    var cat by remember { mutableStateOf(Shops.CATS.first().first) }
    Card(ui, { adding.value = false }) {
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = shopNameLabel, singleLine = true)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(Shops.CATS.size) { i ->
                val (k, label) = Shops.CATS[i]
                FilterChip(cat == k, { cat = k }, { Text(label) })
            }
        }
        OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = phoneLabel, singleLine = true)
        Spacer(Modifier.height(8.dp))
        // Saving runs addShop in the form's own scope with the entered name, category, phone and
        // place, and passes the adding state along.
        Button(onClick = { scope.launch { addShop(name, cat, phone, at, vm, adding) } }, Modifier.fillMaxWidth(),
            content = saveButtonContent)
    }
}

/** Yo'l vaqti daqiqada, kamida 1. */
private fun daq(seconds: Double) = "${(seconds / 60).toInt().coerceAtLeast(1)} daq"
