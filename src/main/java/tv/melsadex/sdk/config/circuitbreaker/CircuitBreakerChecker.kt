/*
 * Decides once, at construction, whether the SDK must be switched off for this app, SDK version or
 * OS, based on the circuitBreaker section of a Config. evaluateFeature checks the disabled lists
 * in a fixed order and returns the first match together with a reason string. result exposes the
 * outcome for the circuitBreaker section.
 */
package tv.melsadex.sdk.config.circuitbreaker

import android.os.Build

import tv.melsadex.sdk.utils.remoteConfig.circuitBreaker.model.CircuitBreakerResult
import tv.melsadex.sdk.utils.remoteConfig.model.Config
import tv.melsadex.sdk.utils.remoteConfig.model.InternalFeature

internal class CircuitBreakerChecker(
    private val appVersion: String,
    private val appPackage: String,
    private val sdkVersion: String,
    config: Config?
) {

    val result: CircuitBreakerResult

    init {
        result = evaluateFeature(config?.circuitBreaker)
        val resultInternal = evaluateFeature(config?.internalFeature)
    }

    private fun evaluateFeature(feature: InternalFeature?): CircuitBreakerResult {
        // A missing section, or one whose three lists are all null, means nothing is disabled.
        if (feature == null || (feature.disabledApps == null && feature.disabledSdks == null && feature.disabledOs == null)) {
            return CircuitBreakerResult(false)
        }

        if (feature.disabledSdks != null && feature.disabledSdks.values.contains(sdkVersion)) {
            return CircuitBreakerResult(true, "sdk-disabled")
        }

        if (feature.disabledApps != null && feature.disabledApps.values.contains(appPackage)) {
            return CircuitBreakerResult(true, "app-disabled")
        }

        if (feature.disabledApps != null && feature.disabledApps.values.contains("$appPackage@$sdkVersion")) {
            return CircuitBreakerResult(true, "sdk-on-app-disabled")
        }

        if (feature.disabledApps != null && feature.disabledApps.values.contains("$appPackage:$appVersion")) {
            return CircuitBreakerResult(true, "app-version-disabled")
        }

        // The OS rule gets the device's Android release string plus the SDK version, so it can
        // disable one SDK on one OS.
        if (feature.disabledOs != null && feature.disabledOs.isDisabled(
                Build.VERSION.RELEASE,
                sdkVersion
            )
        ) {
            return CircuitBreakerResult(true, "sdk-on-os-disabled")
        }

        return CircuitBreakerResult(false)
    }
}
