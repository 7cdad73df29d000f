/*
 * Holds a settable wake-word detector factory. It stays null until something assigns it, so
 * callers must check for null.
 */
package uz.gotaksi.navigator

import android.content.Context
import java.io.Closeable

/**
 * Uyg'onish so'zi aniqlovchisini yaratuvchi fabrika: Context va callback oladi,
 * to'xtatish uchun Closeable qaytaradi.
 */
object WakeEngine {
    var create: ((Context, (String, Boolean) -> Unit) -> Closeable)? = null
}
