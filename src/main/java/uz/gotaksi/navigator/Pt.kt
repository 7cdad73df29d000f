package uz.gotaksi.navigator

/** Xaritadagi nuqta (gradus). */
data class Pt(val lat: Double, val lng: Double)
