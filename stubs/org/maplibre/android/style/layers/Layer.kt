// Stand-in for MapLibre's org.maplibre.android.style.layers.*Layer: each layer keeps its source,
// filter, zoom range and the properties set on it, so they can be read back.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

abstract class Layer(val id: String, val sourceId: String?) {
    /** Paint and layout properties by style-spec name ("line-color", "icon-image"...). */
    val properties = LinkedHashMap<String, Any?>()
    var filter: Expression? = null
    var minZoom = 0f
    var maxZoom = 24f

    fun setProperties(vararg values: PropertyValue<*>) { for (v in values) properties[v.name] = v.value }
    fun getVisibility(): PropertyValue<String> =
        PropertyValue("visibility", properties["visibility"] as? String ?: "visible")
}

class BackgroundLayer(id: String) : Layer(id, null) {
    fun withProperties(vararg p: PropertyValue<*>) = apply { setProperties(*p) }
}
class LineLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg p: PropertyValue<*>) = apply { setProperties(*p) }
    fun withFilter(f: Expression) = apply { filter = f }
}
class FillLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg p: PropertyValue<*>) = apply { setProperties(*p) }
    fun withFilter(f: Expression) = apply { filter = f }
}
class FillExtrusionLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg p: PropertyValue<*>) = apply { setProperties(*p) }
    fun withFilter(f: Expression) = apply { filter = f }
}
class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg p: PropertyValue<*>) = apply { setProperties(*p) }
    fun withFilter(f: Expression) = apply { filter = f }
}
class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg p: PropertyValue<*>) = apply { setProperties(*p) }
    fun withFilter(f: Expression) = apply { filter = f }
}
