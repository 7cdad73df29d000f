/*
 * Converts Firestore ride snapshots into the client's Ride model. The small str/num/long/bool
 * readers fetch one typed field and return null when the field is absent or its read fails. toRide
 * builds on them, filling defaults for missing scalars and unknown enum names, and uses placeOf
 * for nested places. The whole conversion runs inside runCatching, so any failure yields a null
 * Ride rather than an exception.
 */
package uz.gotaksi.client.data

import dev.gitlive.firebase.firestore.DocumentSnapshot
import dev.gitlive.firebase.firestore.GeoPoint

fun DocumentSnapshot.str(k: String): String? = runCatching { get<String?>(k) }.getOrNull()
fun DocumentSnapshot.num(k: String): Double? = runCatching { get<Double?>(k) }.getOrNull()
/**
 * Reads the value as a Double first, then truncates toward zero, so 3.9 becomes 3.
 */
fun DocumentSnapshot.long(k: String): Long? = num(k)?.toLong()
fun DocumentSnapshot.bool(k: String): Boolean? = runCatching { get<Boolean?>(k) }.getOrNull()
/**
 * A null name or one matching no constant falls back to def, so an unrecognised status reads as
 * SEARCHING.
 */
private inline fun <reified T : Enum<T>> enumOr(v: String?, def: T): T =
    v?.let { runCatching { enumValueOf<T>(it) }.getOrNull() } ?: def

/** Snapshot hujjatini Ride ga aylantiradi. */
private fun DocumentSnapshot.toRide(): Ride? = runCatching {
    // A missing document yields null instead of a Ride full of defaults.
    if (!exists) return null
    val driverDoc = runCatching { get<DriverDoc?>("driver") }.getOrNull()
    val loc = runCatching { get<GeoPoint?>("driverLocation") }.getOrNull()
    // The fare total is truncated to a whole Long, and it stays null when there is no fare.
    val farePrice = runCatching { get<FareDoc?>("fare") }.getOrNull()?.total?.toLong()
    Ride(
        id = id,
        from = placeOf("from") ?: Place(),
        to = placeOf("to"),
        carClass = enumOr(str("carClass"), CarClass.ECONOM),
        payment = enumOr(str("payment"), Payment.CASH),
        estimatedPrice = long("estimatedPrice") ?: 0L,
        estimatedKm = num("estimatedKm") ?: 0.0,
        status = enumOr(str("status"), OrderStatus.SEARCHING),
        driver = driverDoc?.let {
            DriverInfo(it.name, it.phone, it.car, it.plate, it.rating)
        },
        lat = loc?.latitude,
        lng = loc?.longitude,
        price = farePrice,
        km = num("km"),
        clientRating = long("clientStars")?.toInt(),
        bonusToUse = long("bonusToUse") ?: 0,
        bonusUsed = long("bonusUsed") ?: 0,
        bonusEarned = long("bonusEarned") ?: 0,
        createdAtMs = long("createdAt") ?: 0L,
        finishedAtMs = long("finishedAt"),
        clientComingAtMs = long("clientComingAt"),
    )
}.getOrNull()

private fun DocumentSnapshot.placeOf(field: String): Place? {
    // A missing or unreadable place gives null; toRide then uses an empty Place for "from" but
    // leaves "to" as null.
    val p = runCatching { get<PlaceDoc?>(field) }.getOrNull() ?: return null
    return Place(p.address, p.lat, p.lng)
}
