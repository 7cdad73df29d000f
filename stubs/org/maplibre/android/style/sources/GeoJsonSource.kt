// Stand-in for MapLibre's org.maplibre.android.style.sources: a GeoJSON source keeps the last data
// set on it (the real org.maplibre.geojson types), a vector source its URL.
package org.maplibre.android.style.sources

import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

abstract class Source(val id: String)

class VectorSource(id: String, val uri: String?) : Source(id)

class GeoJsonSource(id: String) : Source(id) {
    /** The data last set, as a feature collection (empty until data is set). */
    @Volatile var featureCollection: FeatureCollection = FeatureCollection.fromFeatures(emptyList<Feature>())
        private set

    constructor(id: String, features: FeatureCollection) : this(id) { setGeoJson(features) }

    fun setGeoJson(features: FeatureCollection?) {
        featureCollection = features ?: FeatureCollection.fromFeatures(emptyList<Feature>())
    }
    fun setGeoJson(feature: Feature) = setGeoJson(FeatureCollection.fromFeature(feature))
    fun setGeoJson(json: String) = setGeoJson(parse(json))

    fun querySourceFeatures(): List<Feature> = featureCollection.features().orEmpty()

    companion object {
        internal fun parse(json: String): FeatureCollection =
            if (org.json.JSONObject(json).optString("type") == "FeatureCollection") FeatureCollection.fromJson(json)
            else FeatureCollection.fromFeature(Feature.fromJson(json))
    }
}
