/*
 * Models a circular city zone and estimates how much of a trip lies outside it. kmTo measures
 * distance from the centre, and contains and outKmEstimate compare that distance with radiusKm.
 * fromDoc builds a zone from a loosely typed map, and current holds the shared active zone.
 */
package uz.gotaksi.client.data

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Shahar zonasi: markaz va radius bo'yicha doira. Buyurtma nuqtalari shu doiraga nisbatan baholanadi:
 *  • ichki: start+end shu doira ichida → tashqi masofa 0;
 *  • chiqib ketadi/kiradi: bitta nuqta ichkarida, ikkinchisi tashqarida → chegaradan tashqaridagi masofa;
 *  • tashqi: ikkalasi doiradan tashqarida → nuqtalar orasidagi masofa.
 * Tashqi masofa 1.3 koeffitsiyentga ko'paytiriladi va yo'l uzunligidan oshmaydi.
 */

data class CityZone(
    val lat: Double = 41.0304,
    val lng: Double = 71.8514,
    val radiusKm: Double = 3.5,
) {
    /**
     * Haversine great-circle distance in km from the zone centre to the point, using an Earth
     * radius of 6371 km; degrees become radians via PI/180.
     */
    fun kmTo(aLat: Double, aLng: Double): Double {
        val R = 6371.0
        val dLat = (aLat - lat) * (PI / 180)
        val dLng = (aLng - lng) * (PI / 180)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(lat * (PI / 180)) * cos(aLat * (PI / 180)) * (sin(dLng / 2) * sin(dLng / 2))
        return R * 2 * asin(sqrt(a))
    }

    /** Nuqta doira ichidami. */
    fun contains(aLat: Double, aLng: Double): Boolean = kmTo(aLat, aLng) <= radiusKm

    /**
     * Tashqi segment (doiradan tashqaridagi qismning estimat km'i). 0 = hech qanchasi tashqarida
     * emas (oddiy ichki buyurtma). Yo'ldagi km'ni egri-koeffitsiyent bilan taxmin qilamiz —
     * real yo'l uzunligini emas; natija routeKm dan oshmaydi.
     */
    fun outKmEstimate(fLat: Double, fLng: Double, tLat: Double, tLng: Double, routeKm: Double): Double {
        val dFrom = kmTo(fLat, fLng)
        val dTo = kmTo(tLat, tLng)
        val fromIn = dFrom <= radiusKm
        val toIn = dTo <= radiusKm
        // Example: with radius 3.5, a start inside and an end 5 km from the centre give 1.5 km.
        // When both points are outside, a zero-radius zone centred on the start measures the
        // start-to-end distance.
        val out = when {
            fromIn && toIn -> return 0.0     // ikkalasi ham ichkarida — chegaradan tashqari qo'shimcha yo'q
            fromIn -> dTo - radiusKm         // ichki → tashqi: chegaradan tashqaridagi masofa
            toIn -> dFrom - radiusKm         // tashqi → ichki: chegaragacha bo'lgan tashqi masofa
            else -> CityZone(fLat, fLng, 0.0).kmTo(tLat, tLng) // ikkalasi ham tashqarida: nuqtalar orasidagi masofa
        }
        // The 1.5 km becomes 1.95 after the 1.3 factor, or 1.8 if routeKm is 1.8.
        return (out.coerceAtLeast(0.0) * 1.3).coerceAtMost(routeKm)
    }

    companion object {
        val current = MutableStateFlow(CityZone())

        /** Hujjat xaritasidan; yo'q yoki son bo'lmagan maydon standart qiymatdan olinadi. */
        fun fromDoc(m: Map<String, Any?>): CityZone {
            // Any Number type (Int, Long, Double) is accepted; other types become null and fall
            // back to the default.
            fun num(k: String): Double? = (m[k] as? Number)?.toDouble()
            val d = CityZone()
            return CityZone(
                lat = num("lat") ?: d.lat,
                lng = num("lng") ?: d.lng,
                radiusKm = num("radiusKm") ?: d.radiusKm,
            )
        }
    }
}
