/*
 * Keeps the reason the process last died and shows it on the next launch. install sets a default
 * uncaught-exception handler that writes a short report to a file in filesDir. Later, showIfAny,
 * called from an Activity, asks pending for text, which reads the file first and, on API 30+,
 * falls back to the newest ApplicationExitInfo. The file is deleted once read and the exit
 * record's timestamp is saved in SharedPreferences, so each report is shown at most once.
 */
package uz.gotaksi.navigator

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import java.io.File

/**
 * Ilovaning oldingi yopilishi sababini saqlaydi va keyingi ishga tushishda ko'rsatadi.
 *
 *  1) JVM xatolari — UncaughtExceptionHandler → crash-faylga yozadi.
 *  2) API 30+ da ApplicationExitInfo orqali xotira yetmasligi, xato bilan
 *     yopilish va ANR sabablari ham ko'rsatiladi.
 *
 * Hammasi try/catch ichida; oldingi handler zanjir bo'ylab chaqiriladi.
 */
object CrashLog {

    private const val PREFS = "crash_log"
    private const val FILE = "last_crash.txt"

    /** Xatoni faylga yozadi va oldingi tutgichga topshiradi. */
    fun install(app: Application) {
        // The handler in place before install is captured, so it still receives every crash after
        // the report is written.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                val text = buildString {
                    appendLine("Xato: ${e.javaClass.simpleName}: ${e.message.orEmpty()}")
                    appendLine("Oqim: ${t.name}")
                    // The stack trace is capped at 6000 chars, so a deep recursion cannot produce
                    // a huge file.
                    append(e.stackTraceToString().take(6000))
                }
                File(app.filesDir, FILE).writeText(text)
            }
            // This call sits outside runCatching, so a failed write never stops the previous
            // handler from running; when prev is null, nothing further happens.
            prev?.uncaughtException(t, e)
        }
    }

    /** Kutilayotgan xato matnini qaytaradi (fayl o'qilgach o'chiriladi), bo'lmasa null. */
    private fun pending(ctx: Context): String? {
        val f = File(ctx.filesDir, FILE)
        if (f.exists()) {
            val text = runCatching { f.readText() }.getOrNull()
            // The file is deleted even when reading failed, so a broken report is not retried. A
            // blank or unreadable one falls through to the exit-reason check.
            f.delete()
            if (!text.isNullOrBlank()) return text
        }
        if (Build.VERSION.SDK_INT < 30) return null
        return runCatching {
            val am = ctx.getSystemService(ActivityManager::class.java)
            // Passing pid 0 with maxNum 1 asks only for this package's most recent exit record;
            // when there is none, no report is made.
            val last = am!!.getHistoricalProcessExitReasons(ctx.packageName, 0, 1)
                .firstOrNull() ?: return@runCatching null

            // Bir marta ko'rsatamiz: eng so'nggi o'lim allaqachon ko'rilgan bo'lsa — sukut.
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A matching stored timestamp means this exit was already reported; the default 0L
            // lets the first record through. The timestamp is saved before the reason is checked.
            if (prefs.getLong("seen", 0L) == last.timestamp) return@runCatching null
            prefs.edit().putLong("seen", last.timestamp).apply()

            // Only low memory, ANR and the two crash reasons produce a report. Any other reason
            // returns null but stays marked as seen.
            val title = when (last.reason) {
                ApplicationExitInfo.REASON_LOW_MEMORY ->
                    "Telefonda xotira yetmadi"
                ApplicationExitInfo.REASON_ANR ->
                    "Ilova qotib qoldi (javob bermadi)"
                ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE ->
                    "Ilova xato bilan yopildi"
                else -> return@runCatching null
            }
            // Agar mavjud bo'lsa — "main" oqimidan boshlab qisqacha stek.
            val stack = runCatching {
                last.traceInputStream?.bufferedReader()?.use { r ->
                    val whole = r.readText()
                    // The trace is cut from the first quoted main thread header when there is one,
                    // otherwise kept whole, then capped at 3500 chars. A null stream or read error
                    // leaves stack null, and it is left out.
                    val mainIdx = whole.indexOf("\"main\"")
                    val tail = if (mainIdx >= 0) whole.substring(mainIdx) else whole
                    tail.take(3500)
                }
            }.getOrNull()
            buildString {
                appendLine(title)
                appendLine(last.description.orEmpty())
                append(stack.orEmpty())
            }.trim()
        }.getOrNull()
    }

    /** Kutilayotgan xato bo'lsa dialogda ko'rsatadi; bo'lmasa hech narsa qilmaydi. */
    fun showIfAny(a: Activity) {
        // The dialog shows at most 2500 chars of msg, while the copy button puts the full text on
        // the clipboard. A failure while building the dialog is swallowed.
        val msg = pending(a) ?: return
        runCatching {
            AlertDialog.Builder(a)
                .setTitle("Ilova oldingi safar yopilib qoldi")
                .setMessage("Shu oynani skrinshot qilib dasturchiga yuboring:\n\n" +
                    msg.take(2500))
                .setPositiveButton("Yopish", null)
                .setNeutralButton("Nusxa olish") { _, _ ->
                    a.getSystemService(ClipboardManager::class.java)
                        ?.setPrimaryClip(ClipData.newPlainText("xato", msg))
                }
                .show()
        }
    }
}
