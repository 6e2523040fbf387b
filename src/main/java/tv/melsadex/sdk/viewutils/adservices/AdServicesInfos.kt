/*
 * Holds one advertising identity result, made of the provider name, the identifier and the
 * limited-tracking flag, and compares results by all three values.
 */
package tv.melsadex.sdk.viewutils.adservices

class AdServicesInfos(
    private val providerName: String,
    private val advertisingId: String,
    private val optOut: Boolean
) {

    /**
     * These read-only accessors expose the private constructor values.
     */
    val _advertisingId
        get() = advertisingId
    val _providerName
        get() = providerName
    val _optOut
        get() = optOut

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is AdServicesInfos -> {
                providerName == other.providerName &&
                        advertisingId == other.advertisingId &&
                        optOut == other.optOut
            }
            else -> false
        }
    }

    /**
     * Mixes the two strings with factor 31 and adds 1 when optOut is true, so objects that are
     * equal always share a hash.
     */
    override fun hashCode(): Int =
        (((providerName.hashCode() * 31) + advertisingId.hashCode()) * 31) + if (optOut) 1 else 0

    override fun toString(): String =
        "AdServicesInfos(" +
                "providerName=$providerName, " +
                "advertisingId=$advertisingId, " +
                "optout=$optOut" +
                ")"
}
