// Stand-in for MapLibre's org.maplibre.android.style.layers PropertyValue and PropertyFactory: a
// property is its style-spec name and the value given (a constant or an Expression).
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

class PropertyValue<T>(@JvmField val name: String, @JvmField val value: T) {
    override fun toString() = "$name=$value"
}

object PropertyFactory {
    /**
     * Every property here is a plain PropertyValue; MapLibre returns PaintPropertyValue or
     * LayoutPropertyValue, so paint and layout properties are not told apart.
     */
    private fun <T> p(name: String, value: T) = PropertyValue(name, value)
    @JvmStatic fun visibility(v: String) = p("visibility", v)
    @JvmStatic fun lineColor(v: String) = p("line-color", v)
    @JvmStatic fun lineWidth(v: Float) = p("line-width", v)
    @JvmStatic fun lineOpacity(v: Float) = p("line-opacity", v)
    @JvmStatic fun lineBlur(v: Float) = p("line-blur", v)
    @JvmStatic fun lineCap(v: String) = p("line-cap", v)
    @JvmStatic fun lineJoin(v: String) = p("line-join", v)
    @JvmStatic fun lineDasharray(v: Array<Float>) = p("line-dasharray", v)
    @JvmStatic fun iconImage(v: String) = p("icon-image", v)
    @JvmStatic fun iconImage(v: Expression) = p("icon-image", v)
    @JvmStatic fun iconRotate(v: Expression) = p("icon-rotate", v)
    @JvmStatic fun iconAnchor(v: String) = p("icon-anchor", v)
    @JvmStatic fun iconAnchor(v: Expression) = p("icon-anchor", v)
    @JvmStatic fun iconOffset(v: Expression) = p("icon-offset", v)
    @JvmStatic fun iconRotationAlignment(v: String) = p("icon-rotation-alignment", v)
    @JvmStatic fun iconPitchAlignment(v: String) = p("icon-pitch-alignment", v)
    @JvmStatic fun iconAllowOverlap(v: Boolean) = p("icon-allow-overlap", v)
    @JvmStatic fun iconIgnorePlacement(v: Boolean) = p("icon-ignore-placement", v)
    @JvmStatic fun textField(v: Expression) = p("text-field", v)
    @JvmStatic fun textOffset(v: Array<Float>) = p("text-offset", v)
}
