package uz.gotaksi.navigator

/** Xaritadagi joy: toifa, nuqta, nom; do'konlarda id, egasi va telefoni. */
data class Poi(
    val cat: String,
    val at: Pt,
    val name: String,
    val shopId: String? = null,
    val uid: String? = null,
    val phone: String? = null,
)
