/*
 * Keeps one shared list of speed cameras for the map by merging cameras from a Firestore
 * collection, cameras placed on this device, and a bundled asset list, minus positions the user
 * hid. load reads the asset and SharedPreferences once; start then attaches a realtime Firestore
 * listener; add and remove change the device lists, persist them, and may write to Firestore. Each
 * of these paths ends in publish, which rebuilds items, so observers of that flow see every
 * update. add, remove and start call load first so the device lists exist before they are merged
 * or rewritten.
 */
package uz.gotaksi.navigator

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.tasks.await

/** Hamjamiyat kameralari: "Kamera qo'yish" → Firestore "cameras",
 *  hamma haydovchi real vaqtda ko'radi. */
object Cameras {

    /**
     * mine marks cameras this user placed; local cameras always set it, remote ones only when the
     * document's uid matches the signed-in user.
     */
    data class Cam(val id: String, val at: Pt, val brg: Float, val limit: Int, val mine: Boolean, val kind: String = "speed")

    /** Ko'rsatiladigan kameralar ro'yxati. */
    val items = MutableStateFlow<List<Cam>>(emptyList())

    /**
     * The sources are kept apart so the listener can replace remote wholesale while publish
     * re-merges the others each time.
     */
    private var remote: List<Cam> = emptyList()
    private var local: List<Cam> = emptyList()
    private var osm: List<Cam> = emptyList()
    /**
     * Hidden entries are positions, not ids, so hiding suppresses any camera from any source
     * within 15 m of that point.
     */
    private var hidden: List<Pt> = emptyList()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("go_nav", Context.MODE_PRIVATE)
    private var reg: ListenerRegistration? = null
    /**
     * Guards load so the asset and stored lists are read once per process; later calls return at
     * once, whatever Context they pass.
     */
    private var loaded = false

    /**
     * Priority is remote, then local, then asset: a lower source's camera within 25 m of a kept
     * one is dropped. Example: a local camera 10 m from a remote one is dropped, one 30 m away
     * stays; an asset camera is compared against both remote and local.
     */
    private fun publish() {
        // Firebase bir xil nuqtani ikki marta qo'shmasin
        val merged = remote + local.filter { l -> remote.none { Geo.dist(it.at, l.at) < 25 } }
        // OSM kamera — real kamera ustiga yozilmasin
        val all = merged + osm.filter { o -> merged.none { Geo.dist(it.at, o.at) < 25 } }
        items.value = all.filterNot { c -> hidden.any { Geo.dist(it, c.at) < 15 } }
    }

    /** 30 m ichidagi eng yaqin kamera. */
    fun near(at: Pt): Cam? = items.value.minByOrNull { Geo.dist(it.at, at) }
        ?.takeIf { Geo.dist(it.at, at) < 30 }

    /** Kamerani yashirish; o'zimniki bo'lsa Firestore'dan ham o'chiriladi. */
    suspend fun remove(ctx: Context, cam: Cam) {
        // Loading first means the appended hidden list and rewritten local list start from the
        // saved values, not from empty lists that would overwrite storage.
        load(ctx)
        // Own cameras are hidden too, so a remote copy disappears here even if the Firestore
        // delete below fails.
        hidden = hidden + cam.at
        prefs(ctx).edit().putString("cams_hidden",
            hidden.joinToString("|") { "${it.lat};${it.lng}" }).apply()
        // Shaxsiy (local) kamera bo'lsa — o'chiramiz; hamjamiyat kamerasi bo'lsa
        // faqat MENDA yashiriladi
        if (local.any { it.id == cam.id }) {
            local = local.filter { it.id != cam.id }
            prefs(ctx).edit().putString("cams",
                local.joinToString("|") { "${it.at.lat};${it.at.lng};${it.brg};${it.limit}" }).apply()
        }
        // The Firestore delete is attempted only for mine cameras; any failure is swallowed and
        // the camera stays hidden locally.
        publish()
        // Firestore'dan o'chirish
        if (cam.mine && !cam.id.startsWith("") && !cam.id.startsWith("")) runCatching {
            FirebaseFirestore.getInstance().collection("cameras").document(cam.id).delete().await()
        }
    }

    /** OSM, yashirilgan va shaxsiy kameralarni yuklaydi. */
    fun load(ctx: Context) {
        if (loaded) return; loaded = true
        // A missing or unreadable asset yields no asset cameras; blank lines and lines starting
        // with '#' are skipped.
        osm = runCatching {
            ctx.assets.open("cams_osm.txt").bufferedReader().readLines()
        }.getOrDefault(emptyList()).filter { it.isNotBlank() && !it.startsWith("#") }.mapNotNull { line ->
            val p = line.split(*charArrayOf())
            // Rows need five fields and numeric coordinates; bearing falls back to -1, the limit
            // to 60, and the fifth field becomes kind.
            if (p.size < 5) return@mapNotNull null
            val lat = p[0].toDoubleOrNull() ?: return@mapNotNull null
            val lng = p[1].toDoubleOrNull() ?: return@mapNotNull null
            Cam("${lat},${lng}", Pt(lat, lng), p[2].toFloatOrNull() ?: -1f,
                p[3].toIntOrNull() ?: 60, false, p[4])
        }
        // Stored hidden points with fewer than two parts or non-numeric coordinates are skipped.
        hidden = prefs(ctx).getString("cams_hidden", "")!!.split(*charArrayOf()).mapNotNull { s ->
            val p = s.split(*charArrayOf()); if (p.size < 2) null
            else Pt(p[0].toDoubleOrNull() ?: return@mapNotNull null, p[1].toDoubleOrNull() ?: return@mapNotNull null)
        }
        val s = prefs(ctx).getString("cams", "")!!
        local = s.split(*charArrayOf()).mapNotNull { p ->
            val a = p.split(*charArrayOf()); if (a.size < 4) return@mapNotNull null
            // The id concatenates the two coordinate fields, matching how add builds ids, so
            // remove can find the camera by id after a restart.
            Cam("${a[0]}${a[1]}", Pt(a[0].toDoubleOrNull() ?: return@mapNotNull null,
                a[1].toDoubleOrNull() ?: return@mapNotNull null), a[2].toFloatOrNull() ?: 0f, a[3].toIntOrNull() ?: 60, true)
        }
        publish()
    }

    /** Boshqalarning kameralarini real vaqtda (anonim auth bilan eshitadi). */
    suspend fun start(ctx: Context) {
        load(ctx)
        // reg is set only after sign-in succeeds, so a failed start leaves it null and a later
        // start retries, while a successful one never stacks a second listener.
        if (reg != null) return
        runCatching {
            val me = FirebaseAuth.getInstance().currentUser
                ?: FirebaseAuth.getInstance().signInAnonymously().await().user
            val uid = me?.uid
            // Xato bo'lsa snapshot null keladi — jimgina o'tkazib yuboriladi
            reg = FirebaseFirestore.getInstance().collection("cameras").addSnapshotListener { snap, _ ->
                if (snap == null) return@addSnapshotListener
                // Documents without lat or lng are skipped; the limit defaults to 60.
                remote = snap.documents.mapNotNull { d ->
                    val lat = d.getDouble("lat") ?: return@mapNotNull null
                    val lng = d.getDouble("lng") ?: return@mapNotNull null
                    Cam(d.id, Pt(lat, lng), d.getDouble("")?.toFloat() ?: 0f,
                        d.getLong("limit")?.toInt() ?: 60, d.getString("uid") == uid)
                }
                publish()
            }
        }
    }

    /** Kamera qo'yish — Firebase bo'lmasa ham shu qurilmada saqlanadi. */
    suspend fun add(ctx: Context, at: Pt, brg: Float, limit: Int): String {
        load(ctx)
        // Refuses to add when any shown camera is within 40 m, e.g. one 35 m away blocks, one 45 m
        // away does not; hidden cameras do not block.
        if (items.value.any { Geo.dist(it.at, at) < 40 }) return ""
        // Stored and published before any network call, so the camera shows at once and survives
        // having no connection.
        local = local + Cam("${at.lat}${at.lng}", at, brg, limit, mine = true)
        prefs(ctx).edit().putString("cams",
            local.joinToString("|") { "${it.at.lat};${it.at.lng};${it.brg};${it.limit}" }).apply()
        publish()
        // Succeeds only if sign-in and the Firestore write both complete; the local copy remains,
        // and publish drops it once the remote copy arrives within 25 m.
        val shared = runCatching {
            val me = FirebaseAuth.getInstance().currentUser
                ?: FirebaseAuth.getInstance().signInAnonymously().await().user
            val uid = me?.uid ?: error("kirish yöq")
            FirebaseFirestore.getInstance().collection("cameras").add(hashMapOf(
                "lat" to at.lat, "lng" to at.lng, "" to brg.toDouble(), "limit" to limit,
                "uid" to uid, "kind" to "speed", "createdAt" to FieldValue.serverTimestamp()
            )).await()
        }.isSuccess
        return if (shared) "Kamera qöşildi — hamma haydovçilar köradi"
        else "Kamera telefoningizda saqlandi"
    }

    /** Qizil-oq yumaloq ikonka. */
    fun icon(scale: Float): Bitmap {
        // Side is 21 px per unit of scale; at scale 2 the bitmap is 42 px, the white ring 3.6 px
        // wide, and the white camera body 19.32 by 12.6 px centred slightly below the middle.
        val s = (21 * scale).toInt()
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = 0xFFFFFFFF.toInt(); c.drawCircle(s / 2f, s / 2f, s / 2f, p)
        p.color = 0xFFE53935.toInt(); c.drawCircle(s / 2f, s / 2f, s / 2f - 1.8f * scale, p)
        // kamera belgisi
        p.color = 0xFFFFFFFF.toInt()
        val w = 0.46f * s
        val h = s * 0.3f
        val cy = s / 2f + 0.03f * s
        val top = cy - h / 2f
        c.drawRoundRect(s / 2f - w / 2f, top, w / 2f + s / 2f, h / 2f + cy, 2f * scale, 2f * scale, p)
        c.drawRect(s / 2f - w * 0.18f, top - s * 0.07f, s / 2f + w * 0.18f, top, p)
        p.color = 0xFFE53935.toInt()
        c.drawCircle(s / 2f, cy, h * 0.32f, p)
        return bmp
    }
}
