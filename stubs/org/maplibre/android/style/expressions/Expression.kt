// Stand-in for MapLibre's org.maplibre.android.style.expressions.Expression: an expression is kept
// as its JSON array form (what the native renderer would be handed).
package org.maplibre.android.style.expressions

import org.json.JSONArray
import org.json.JSONObject

open class Expression private constructor(private val json: String) {
    constructor(operator: String, vararg arguments: Expression) :
        this(JSONArray().put(operator).also { a -> arguments.forEach { a.put(it.toJsonValue()) } }.toString())

    internal fun toJsonValue(): Any = JSONArray("[$json]").get(0)

    override fun toString() = json
    override fun equals(other: Any?) = other is Expression && other.json == json
    override fun hashCode() = json.hashCode()

    companion object {
        // raw stores the text unchecked, so bad JSON fails only when nested in another expression;
        // MapLibre parses it at once.
        @JvmStatic fun raw(json: String) = Expression(json)
        @JvmStatic fun literal(value: Any): Expression = Expression(
            if (value is String) JSONObject.quote(value) else JSONArray().put(value).toString().removeSurrounding("[", "]"))
        @JvmStatic fun get(key: String) = Expression("get", literal(key))
        @JvmStatic fun eq(a: Expression, b: Boolean) = Expression("==", a, literal(b))
        @JvmStatic fun all(vararg e: Expression) = Expression("all", *e)
    }
}
