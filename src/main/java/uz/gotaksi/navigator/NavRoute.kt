package uz.gotaksi.navigator

/** Marshrut: geometriya, uzunlik (m), vaqt (s), manyovrlar va har nuqtagacha masofa (cum). */
class NavRoute(
    val points: List<Pt>,
    val meters: Double,
    val seconds: Double,
    val steps: List<Step>,
    val cum: DoubleArray,
)
