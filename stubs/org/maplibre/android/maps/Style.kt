// Stand-in for MapLibre's org.maplibre.android.maps.Style: the style JSON is parsed (so a broken
// style fails as it would in the renderer) into its sources and layers; sources, layers and images
// added later are kept by id, so what the code puts on the map can be read back.
package org.maplibre.android.maps

import android.graphics.Bitmap
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.Source
import org.maplibre.android.style.sources.VectorSource

class Style internal constructor(json: String) {
    private val sourceMap = LinkedHashMap<String, Source>()
    private val layers = ArrayList<Layer>()
    private val images = LinkedHashMap<String, Bitmap>()

    init {
        val root = JSONObject(json)
        val srcs = root.optJSONObject("sources") ?: JSONObject()
        for (id in srcs.keys()) {
            val s = srcs.getJSONObject(id)
            addSource(when (s.getString("type")) {
                "geojson" -> GeoJsonSource(id).apply {
                    (s.opt("data") as? JSONObject)?.let { setGeoJson(it.toString()) }
                }
                else -> VectorSource(id)
            })
        }
        val ls = root.optJSONArray("layers") ?: JSONArray()
        for (i in 0 until ls.length()) {
            val l = ls.getJSONObject(i)
            val id = l.getString("id"); val src = l.optString("source")
            // Raster, hillshade and heatmap layers, which MapLibre supports, are rejected here as
            // unknown types.
            val layer = when (val type = l.getString("type")) {
                "line" -> LineLayer(id, src)
                "symbol" -> SymbolLayer(id, src)
                "background", "fill", "fill-extrusion", "circle" -> Layer(id, src)
                else -> throw IllegalArgumentException("Unknown layer type $type")
            }
            for (group in listOf("layout", "paint")) l.optJSONObject(group)?.let { g ->
                for (k in g.keys()) layer.properties[k] = g.get(k).let { if (it is JSONArray) Expression.raw(it.toString()) else it }
            }
            l.optJSONArray("filter")?.let { layer.filter = Expression.raw(it.toString()) }
            addLayer(layer)
        }
    }

    fun addSource(source: Source) {
        // A duplicate id throws IllegalArgumentException here; MapLibre throws
        // CannotAddSourceException.
        require(source.id !in sourceMap) { "Source ${source.id} already exists" }
        sourceMap[source.id] = source
    }
    fun getSource(id: String): Source? = sourceMap[id]
    inline fun <reified T : Source> getSourceAs(id: String): T? = getSource(id) as? T

    fun addLayer(layer: Layer) {
        // A duplicate id throws IllegalArgumentException here; MapLibre throws
        // CannotAddLayerException.
        require(layers.none { it.id == layer.id }) { "Layer ${layer.id} already exists" }
        layers += layer
    }
    fun getLayer(id: String): Layer? = layers.firstOrNull { it.id == id }

    fun addImage(name: String, image: Bitmap) { images[name] = image }
    fun getImage(name: String): Bitmap? = images[name]

    fun interface OnStyleLoaded { fun onStyleLoaded(style: Style) }

    class Builder {
        internal var json: String? = null
        fun fromJson(json: String) = apply { this.json = json }
        internal fun build() = Style(json ?: "{\"version\":8,\"sources\":{},\"layers\":[]}")
    }
}
