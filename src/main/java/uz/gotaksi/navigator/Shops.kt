/*
 * Keeps a live list of active user-added points from the Firestore "shops" collection, and lets
 * the current user add or delete entries. start signs in once (anonymously if no user exists) and
 * registers a single snapshot listener. That listener maps documents to Poi values and publishes
 * them in items. add checks the input and writes a new document, and remove deletes one by id.
 * Every uid() call also publishes the resolved uid into myUid.
 */
package uz.gotaksi.navigator

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.tasks.await

/**
 * Tadbirkor do'konlari. Anonim kirish (Firebase Anonymous auth) — har
 * joylovchi o'z nuqtasini qo'shib o'chira oladi.
 */
object Shops {
  /** Qo'shish kategoriyalari */
  val CATS = listOf(
    "shop" to "D\u00f6kon",
    "food" to "Kafe / o\u015fxona",
    "service" to "Xizmat",
    "car" to "Avtoservis",
    "pharmacy" to "Dorixona",
    "other" to "Bo\u015fqa",
  )

  /**
   * Replaced as a whole on every snapshot; documents missing lat, lng or name are left out.
   */
  val items = MutableStateFlow<List<Poi>>(emptyList())
  /** Men qo'shgan nuqtamni o'zim tahrirlashim uchun */
  val myUid = MutableStateFlow<String?>(null)
  /**
   * Non-null once listening, so repeated start calls do nothing; nothing here ever clears it.
   */
  private var reg: ListenerRegistration? = null

  /**
   * Yields null on any failure, including a failed anonymous sign-in, and stores the result in
   * myUid either way.
   */
  private suspend fun uid(): String? = runCatching {
    val auth = FirebaseAuth.getInstance()
    (auth.currentUser ?: auth.signInAnonymously().await().user)?.uid
  }.getOrNull().also { myUid.value = it }

  /** Faol do'konlarni tinglab boshlash (Firebase ulanmagan bo'lsa — jim o'tadi) */
  suspend fun start() {
    if (reg != null) return
    // With no user the listener is not registered, so a later start call tries again.
    if (uid() == null) return
    reg = FirebaseFirestore.getInstance().collection("shops")
      .whereEqualTo("status", "active")
      .addSnapshotListener { snap, _ ->
        if (snap == null) return@addSnapshotListener
        items.value = snap.documents.mapNotNull { d ->
          val lat = d.getDouble("lat") ?: return@mapNotNull null
          val lng = d.getDouble("lng") ?: return@mapNotNull null
          // A missing category falls back to "shop" instead of dropping the document.
          val cat = d.getString("cat") ?: "shop"
          val name = d.getString("name") ?: return@mapNotNull null
          Poi(
            cat, Pt(lat, lng), PoiData.uzName(name),
            d.id, d.getString("uid"), d.getString("phone"),
          )
        }
      }
  }

  /** Yangi do'kon qo'shish; xato bo'lsa matnini qaytaradi */
  suspend fun add(name: String, cat: String, phone: String, at: Pt): String? = runCatching {
    // This return leaves add directly with the message, without passing through getOrElse.
    val u = uid() ?: return "Internetga ulanib b\u00f6lmadi"
    val n = name.trim()
    // Counts trimmed characters, so "  A  " has length 1 and is rejected.
    if (n.length !in 2..60) return "Nomi 2\u201360 harf b\u00f6lsin"
    val data: MutableMap<String, Any> = hashMapOf(
      "name" to n, "cat" to cat,
      "lat" to at.lat, "lng" to at.lng,
      "uid" to u, "status" to "active", "createdAt" to FieldValue.serverTimestamp(),
    )
    // A blank phone is left out, and longer input is cut to its first 20 characters.
    phone.trim().takeIf { it.isNotEmpty() }?.let { data["phone"] = it.take(20) }
    FirebaseFirestore.getInstance().collection("shops").add(data).await()
    null // muvaffaqiyat
  }.getOrElse { "Saqlanmadi: " + (it.message ?: "xato") }

  /** O'zimning nuqtamni o'chirish */
  suspend fun remove(id: String): Boolean = runCatching {
    FirebaseFirestore.getInstance().collection("shops").document(id)
      .delete().await()
    // Any thrown error, such as a rejected delete, turns into false through getOrDefault.
    true
  }.getOrDefault(false)
}
