/*
 * Fetches the current weather for a point over HTTP and parses the current_weather object into a
 * rounded temperature and one of six kinds. Any failure, from the network to a missing field,
 * yields null.
 */
package uz.gotaksi.navigator

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Hozirgi ob-havo: harorat (°C) va turi. */
data class WeatherNow(val temp: Int, val kind: Kind) {
    enum class Kind { CLEAR, CLOUDS, FOG, RAIN, SNOW, STORM }
}

object WeatherApi {
    /** Open-Meteo shaklidagi javob (current_weather: temperature, weathercode); xato bo'lsa null. */
    suspend fun now(p: Pt): WeatherNow? = withContext(Dispatchers.IO) {
        runCatching {
            // A gotaksi.weather.url system property replaces the default host.
            val base = System.getProperty("gotaksi.weather.url") ?: "https://api.open-meteo.com"
            val c = URL("$base/v1/forecast?latitude=${p.lat}&longitude=${p.lng}&current_weather=true")
                .openConnection() as HttpURLConnection
            c.connectTimeout = 8000; c.readTimeout = 8000
            val cw = c.inputStream.bufferedReader().use { JSONObject(it.readText()) }.getJSONObject("current_weather")
            // Codes not listed fall to CLOUDS: 3 gives CLOUDS, 61 RAIN and 73 SNOW.
            val kind = when (cw.getInt("weathercode")) {
                0, 1 -> WeatherNow.Kind.CLEAR
                45, 48 -> WeatherNow.Kind.FOG
                in 51..67, in 80..82 -> WeatherNow.Kind.RAIN
                in 71..77, 85, 86 -> WeatherNow.Kind.SNOW
                in 95..99 -> WeatherNow.Kind.STORM
                else -> WeatherNow.Kind.CLOUDS
            }
            // Math.round rounds half up, so 21.5 gives 22 and -0.5 gives 0.
            WeatherNow(Math.round(cw.getDouble("temperature")).toInt(), kind)
        }.getOrNull()
    }
}
