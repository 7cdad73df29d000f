/*
 * Turns a routing maneuver's type and modifier into an icon action key and then a display title.
 * The title is derived from the action, so new action keys need a matching branch in both
 * functions.
 */
package uz.gotaksi.navigator

import kotlin.ranges.coerceIn

/** Manyovr bosqichi. */
data class Step(
    val at: Pt,             // manyovr nuqtasi
    val type: String,       // depart, turn, continue, roundabout, merge...
    val modifier: String,   // left, right, slight left, uturn...
    val exit: Int,          // aylanmada chiqish raqami
    val name: String,       // ko'cha nomi
    var along: Double = 0.0, // yo'l boshidan masofa
) {
    /**
     * Returns null when no arrow is needed. For example, a roundabout with exit 7 gives "round4",
     * because the icon exit is clamped to 1..4.
     */
    val action: String? get() = when (type) {
        "depart", "exit rotary", "exit roundabout" -> null        // boshlanish / aylanmadan chiqish — o'q shart emas
        "arrive" -> "arrive"
        "roundabout", "rotary", "roundabout turn" -> "round${exit.coerceIn(1, 4)}"
        "merge", "fork", "on ramp", "off ramp" -> when {
            // "right" is tested first, so a modifier such as "slight right" gives keep_right.
            modifier.contains("right") -> "keep_right"
            modifier.contains("left") -> "keep_left"
            else -> null
        }
        "continue", "new name" -> if (modifier == "straight" || modifier.isEmpty()) null else turn()
        else -> turn()
    }

    /**
     * Any modifier not listed here yields null, so no arrow is shown.
     */
    private fun turn(): String? = when (modifier) {
        "uturn" -> "uturn"
        "sharp right" -> "sharp_right"
        "right" -> "right"
        "slight right" -> "slight_right"
        "straight" -> "straight"
        "slight left" -> "slight_left"
        "left" -> "left"
        "sharp left" -> "sharp_left"
        else -> null
    }

    /**
     * A null action gets the same title as "straight". Round keys fall to the else branch, where
     * the exit is clamped to 1..9. So exit 7 shows "7" in the title while the icon says round4.
     */
    val title: String get() = when (val a = action ?: return "T\u00f6\u011friga") {
        "arrive" -> "Manzil"
        "straight" -> "T\u00f6\u011friga"
        "left" -> "\u00c7apga"
        "right" -> "\u00d6ngga"
        "slight_left" -> "Biroz \u00e7apga"
        "slight_right" -> "Biroz \u00f6ngga"
        "sharp_left" -> "Keskin \u00e7apga"
        "sharp_right" -> "Keskin \u00f6ngga"
        "uturn" -> "Orqaga qayriling"
        "keep_left" -> "\u00c7ap tomonda qoling"
        "keep_right" -> "\u00d6ng tomonda qoling"
        else -> "Aylanma y\u00f6l: ${exit.coerceIn(1, 9)}-\u00e7iqi\u015f"
    }
}
