// Stand-in for MapLibre's org.maplibre.android.style.sources: a GeoJSON source keeps the last data
// set on it (the real org.maplibre.geojson types); a vector source is only its id.
package org.maplibre.android.style.sources

import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

abstract class Source(val id: String)

class VectorSource(id: String) : Source(id)

class GeoJsonSource(id: String) : Source(id) {
    @Volatile private var features: List<Feature> = emptyList()

    fun setGeoJson(collection: FeatureCollection?) { features = collection?.features().orEmpty() }
    fun setGeoJson(json: String) = setGeoJson(
        if (org.json.JSONObject(json).optString("type") == "FeatureCollection") FeatureCollection.fromJson(json)
        else FeatureCollection.fromFeature(Feature.fromJson(json)))

    /** The features of the data last set (none until data is set). */
    fun querySourceFeatures(): List<Feature> = features
}
