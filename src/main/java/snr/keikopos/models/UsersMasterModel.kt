package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * The account ("UserMaster") held by the account/licence server. `expired` is the licence end as an
 * ISO date-time string; `type` is the plan code.
 */
@Serializable
data class UsersMasterModel(
    val email: String = "",
    val nama: String? = null,
    val type: String? = null,
    val expired: String? = null
)
