/*
 * Gson model for mediation settings read from the "init" and "cfg" keys. A missing key leaves its
 * field null.
 */
package pellevan.saykit.billing

import com.google.gson.annotations.SerializedName

internal data class RCMediationSettingsDTO(
    @SerializedName("init") val itemsRaw: Map<String, RCMediationItemDTO>? = null,
    @SerializedName("cfg") val config: RCMediationConfigDTO? = null
)
