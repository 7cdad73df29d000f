/*
 * Stands in for the weather service that WeatherApi calls (Open-Meteo's
 * /v1/forecast?latitude=&longitude=&current_weather=true): answers with the current weather of the
 * station in stubs/weather.txt nearest to the asked point.
 */
package uz.gotaksi.stubs

import java.io.File
import org.json.JSONObject

object Weather {
    fun now(path: String, query: Map<String, String>): String? {
        val lat = query["latitude"]?.toDoubleOrNull() ?: return null
        val lng = query["longitude"]?.toDoubleOrNull() ?: return null
        val station = File("stubs/weather.txt").readLines().filter { it.isNotBlank() && !it.startsWith("#") }
            .map { it.trim().split(Regex("\\s+")) }
            .minByOrNull { (it[0].toDouble() - lat) * (it[0].toDouble() - lat) + (it[1].toDouble() - lng) * (it[1].toDouble() - lng) }
            ?: return null
        val current = JSONObject().put("temperature", station[2].toDouble()).put("weathercode", station[3].toInt())
        return JSONObject().put("current_weather", current).toString()
    }
}
