/*
 * Holds the navigator's fixed colour sets and the list of selectable themes, and persists the
 * chosen theme. Each enum entry either carries its own Ui value or leaves it null. resolve then
 * supplies a day or night set for the null entries, so callers should always read colours through
 * resolve rather than ui. The companion stores the theme's enum name in SharedPreferences and
 * reads it back with valueOf. Renaming a constant therefore turns a saved choice into the LI9
 * fallback.
 */
package uz.gotaksi.navigator

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import java.util.Calendar

/** Brend rangi (GoNavigator'ning asosiy rangi). */
val brand = Color(0xFF00B85A)

/** Tun vaqti: 19:00 dan 6:00 gacha. */
fun navNight(): Boolean = Calendar.getInstance().get(Calendar.HOUR_OF_DAY).let { it >= 19 || it < 6 }

/**
 * DayUi and NightUi pass only seven colours, so every later Ui parameter takes its default.
 * resolve hands them to KLASSIK and to any other entry with a null ui except TOZA.
 */
val DayUi = Ui(
  Color.White, Color(0xFFF4F7F5),
  Color(0xFFE1E6E3), Color(0xFF0E1712),
  Color(0xFF55625A), Color(0xFF8EC3EA),
  Color(0xFFEAF3F8),
)

/**
 * dark is passed by name because the parameters between the seventh colour and it are left at
 * their defaults.
 */
val NightUi = Ui(
  Color(0xFF111A16), Color(0xFF1A2620),
  Color(0xFF26332C), Color.White,
  Color(0xFFAAB5AE), Color(0xFF050B1E),
  Color(0xFF1B2B4D),
  dark = true,
)

/**
 * resolve uses TozaDay and TozaNight only for TOZA. Unlike DayUi, they fill every positional slot,
 * including the trailing flag and the two hex strings.
 */
val TozaDay = Ui(
  Color.White, Color(0xFFF2F4F7),
  Color(0xFFE3E6EA), Color(0xFF15181D),
  Color(0xFF6B7480), Color(0xFFEAF1FA),
  Color(0xFFF7F9FC), Color(0xFF2D6BFF),
  Color(0xFF4C8DFF), Color.White, Color(0xFF2D6BFF), false,
  "#33B249", "#33B249",
)

val TozaNight = Ui(
  Color(0xFF2A2E34), Color(0xFF353A41),
  Color(0xFF3E444C), Color(0xFFF1F3F5),
  Color(0xFF9AA3AD), Color(0xFF0E1013),
  Color(0xFF16191D), Color(0xFFB6F03C),
  Color(0xFFD4FF7A), Color(0xFF16191D), Color(0xFFB6F03C), true,
  "#B6F03C", "#B6F03C",
)

// TOZA va KLASSIK o'z palitrasiga ega emas: kunduz/tun bo'yicha resolve() tanlaydi.
enum class NavTheme(val label: String, val desc: String, val ui: Ui?) {
  // A null ui means this entry has no single palette: it follows the night flag given to resolve.
  TOZA("Toza Pro + Grafit", "Kunduzi oq, keçasi grafit — özi almaşadi", null),
  LI9("Li9 — oltin-kök", "Toq-kök xarita, oltin yöl, keng panellar",
    Ui(Color(0xEE101522), Color(0xFF1A2233), Color(0x3DFFFFFF),
      Color.White, Color(0xFFAAB4C3), Color(0xFF080D18),
      Color(0xFF17202D), Color(0xFFFFC400), Color(0xFFFFD54F),
      Color(0xFF1A1300), Color(0xFFFFC400), true, "#FFC400", "#FFB300")),
  PRO("Go Pro — oltin tun", "Toq xarita, oltin yöl, binolar tagida nur",
    Ui(Color(0xF51A1C20), Color(0xFF26292E), Color(0x40FFC72C),
      Color.White, Color(0xFFA7ADB5), Color(0xFF101114),
      Color(0xFF1C1E22), Color(0xFFFFC72C), Color(0xFFFFE08A),
      Color(0xFF1A1300), Color(0xFFFFC72C), true, "#FFC72C", "#FFB000")),
  KLASSIK("Klassik", "Yaşil · kunduz/tun özi almaşadi", null),
  OLTIN("A — Qora-oltin", "Şişa panellar, oltin aksent",
    Ui(Color(0xF0161A22), Color(0xFF222834), Color(0x24FFFFFF),
      Color.White, Color(0xFFAAB3C2), Color(0xFF07090D),
      Color(0xFF141B26), Color(0xFFF5B400), Color(0xFFFFE29A),
      Color(0xFF16120A), Color(0xFFFFD46B), true, "#F5B400", "#FFE29A")),
  SHAMPAN("B — Şampan", "Oçiq, nafis, tilla-jigarrang",
    Ui(Color(0xFFFFFFFF), Color(0xFFF3ECE0), Color(0xFFE8DFCF),
      Color(0xFF2B2419), Color(0xFF8A7D68), Color(0xFFD9C9A8),
      Color(0xFFF6F1E8), Color(0xFF2B2419), Color(0xFF5A4A33),
      Color(0xFFF6F1E8), Color(0xFFA08455), false, "#B08D4A", "#E9D3A0",
      FontFamily.Serif)),
  NEON("C — Neon", "Kiber-uslub, yoniq marşrut",
    Ui(Color(0xEB0A081E), Color(0xFF1A1640), Color(0x6600F0FF),
      Color(0xFFE9E6FF), Color(0xFF8F88C9), Color(0xFF05040D),
      Color(0xFF1A1640), Color(0xFF00F0FF), Color(0xFFB14CFF),
      Color(0xFF05040D), Color(0xFFB14CFF), true, "#00F0FF", "#B14CFF",
      FontFamily.Monospace, Deco.NEON)),
  MONO("D — Mono", "Qora-oq minimal",
    Ui(Color(0xF5161617), Color(0xFF242426), Color(0xFF2E2E30),
      Color.White, Color(0xFF8E8E93), Color(0xFF0E0E0F),
      Color(0xFF1D1D20), Color.White, Color(0xFFD0D0D0),
      Color(0xFF0E0E0F), Color.White, true, "#FFFFFF", "#9A9A9A")),
  AURORA("E — Aurora", "Rangli nurlar, muzday şişa",
    Ui(Color(0xE01E1A45), Color(0xFF2A2560), Color(0x33FFFFFF),
      Color.White, Color(0xFFC9C3F0), Color(0xFF0A0820),
      Color(0xFF3A2A80), Color(0xFF8B6CFF), Color(0xFF00D4B4),
      Color.White, Color(0xFF3FF0D0), true, "#00D4B4", "#FF4FA3")),
  SAMARQAND("F — Samarqand", "Milliy naqş, ferüza va tilla",
    Ui(Color(0xF2082039), Color(0xFF0E3A63), Color(0x66E9C97A),
      Color.White, Color(0xFFA9C2DA), Color(0xFF0B2A4A),
      Color(0xFF1C4E7E), Color(0xFFE9C97A), Color(0xFFB88A2A),
      Color(0xFF0B2A4A), Color(0xFF2EC4C4), true, "#2EC4C4", "#E9C97A",
      deco = Deco.GIRIH)),
  SPORT("G — Sport", "Karbon, qizil, poyga uslubi",
    Ui(Color(0xF2141414), Color(0xFF222222), Color(0xFF333333),
      Color.White, Color(0xFF999999), Color(0xFF0A0A0A),
      Color(0xFF1F1F1F), Color(0xFFE10600), Color(0xFFFF5A3C),
      Color.White, Color(0xFFFF3B30), true, "#E10600", "#FF6A5C",
      deco = Deco.SPORT)),
  ;

  // Entries with their own ui return it whatever night is, so LI9.resolve(false) still gives LI9's
  // set. For example, KLASSIK.resolve(true) falls to the else branch and yields NightUi, and
  // TOZA.resolve(false) yields TozaDay.
  fun resolve(night: Boolean): Ui = ui ?: when (this) {
    TOZA -> if (night) TozaNight else TozaDay
    else -> if (night) NightUi else DayUi
  }

  companion object {
    private const val PREF = "go_nav"
    /**
     * Changing PREF or KEY makes every previously stored choice unreadable, so load returns LI9
     * for all users.
     */
    private const val KEY = "theme5"
    fun load(ctx: Context): NavTheme =
      try {
        val p: SharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // A missing key yields the default "LI9". An unknown stored name makes valueOf throw, and
        // the catch maps that to LI9 as well.
        NavTheme.valueOf(p.getString(KEY, "LI9")!!)
      } catch (e: Throwable) {
        LI9 // yo'qolsa yoki noma'lum nom bo'lsa — default
      }
    /**
     * The stored string is t.name, the exact form valueOf expects in load. apply updates memory at
     * once and writes to disk in the background.
     */
    fun save(ctx: Context, t: NavTheme) =
      ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, t.name).apply()
  }
}
