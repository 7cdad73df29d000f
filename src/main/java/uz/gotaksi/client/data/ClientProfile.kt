package uz.gotaksi.client.data

/** Mijoz profili: ism, tel, bonus balansi. */
data class ClientProfile(
    val uid: String = "",
    val name: String = "",
    val phone: String = "",
    val bonus: Long = 0,
)
