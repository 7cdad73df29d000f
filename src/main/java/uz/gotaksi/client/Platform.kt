/*
 * Formats numbers as text by hand, rounding halves away from zero.
 */
package uz.gotaksi.client

import kotlin.math.abs
import kotlin.math.floor

internal fun fixed(x: Double, digits: Int): String {
    var m = 1.0
    repeat(digits) { m *= 10.0 }
    val neg = x < 0
    val v = floor(abs(x) * m + 0.5).toLong()
    // Example: fixed(-0.004, 2) gives v=0, s="000" and "0.00", with no minus sign.
    val s = v.toString().padStart(digits + 1, '0')
    val out = if (digits > 0) s.dropLast(digits) + "." + s.takeLast(digits) else s
    return if (neg && v != 0L) "-$out" else out
}

internal fun two(n: Long): String = n.toString().padStart(2, '0')
