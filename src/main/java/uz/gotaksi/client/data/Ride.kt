/*
 * Holds one ride order's state: pickup, optional destination, car class, payment, estimates,
 * status, driver and driver position, final fare and distance, rating, bonus amounts and
 * timestamps.
 */
package uz.gotaksi.client.data

/**
 * Every property has a default, so `Ride()` builds a ride with a blank id, `SEARCHING` status,
 * `ECONOM` class and `CASH` payment. Nullable fields stay null until given, and the estimated
 * price and distance are kept apart from `fareTotal` and `km`.
 */
data class Ride(
    val id: String = "",
    val from: Place = Place(),
    val to: Place? = null,
    val carClass: CarClass = CarClass.ECONOM,
    val payment: Payment = Payment.CASH,
    val estimatedPrice: Long = 0,
    val estimatedKm: Double = 0.0,
    val status: OrderStatus = OrderStatus.SEARCHING,
    val driver: DriverInfo? = null,
    val driverLat: Double? = null,
    val driverLng: Double? = null,
    val fareTotal: Long? = null,
    val km: Double? = null,
    val clientStars: Int? = null,
    // Bonus polya.
    val bonusToUse: Long = 0,
    val bonusUsed: Long = 0,
    val bonusEarned: Long = 0,
    val createdAt: Long = 0,
    val finishedAt: Long? = null,
    val clientComingAt: Long? = null,
)
