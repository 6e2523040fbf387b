package tv.melsadex.sdk.utils.remoteConfig.circuitBreaker.model

/**
 * Whether the SDK is disabled, and the reason when it is.
 */
data class CircuitBreakerResult(val disabled: Boolean, val reason: String? = null)
