/*
 * Pairs a mediation type with its settings, labelled as a DTO in toString.
 */
package pellevan.saykit.billing

public data class RcTypedMediation(
    public val type: MediationType,
    public val settings: MediationSettings,
) {
    override fun toString(): String = "RCTypedMediationDTO(type=$type, settings=$settings)"
}
