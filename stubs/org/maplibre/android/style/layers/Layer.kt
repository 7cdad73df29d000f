// Stand-in for MapLibre's org.maplibre.android.style.layers.*Layer: each layer keeps its source,
// filter and the properties set on it, so they can be read back.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/** A layer; the style JSON's types that the code never builds itself (background, fill...) are plain Layers. */
open class Layer(val id: String, val sourceId: String?) {
    /** Paint and layout properties by style-spec name ("line-color", "icon-image"...). */
    val properties = LinkedHashMap<String, Any?>()
    var filter: Expression? = null

    fun setProperties(vararg values: PropertyValue<*>) { for (v in values) properties[v.name] = v.value }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg p: PropertyValue<*>) = apply { setProperties(*p) }
}
class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg p: PropertyValue<*>) = apply { setProperties(*p) }
    fun withFilter(f: Expression) = apply { filter = f }
}
