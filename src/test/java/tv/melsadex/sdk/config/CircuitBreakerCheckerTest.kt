/*
 * Checks which config entries switch the SDK off. Each case builds a config whose circuitBreaker
 * object holds one list with one entry. It then asks a checker built for app version 1.2, package
 * com.app and SDK 5.0 for its result.
 */
package tv.melsadex.sdk.config

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.melsadex.sdk.config.circuitbreaker.CircuitBreakerChecker
import tv.melsadex.sdk.utils.remoteConfig.circuitBreaker.model.CircuitBreakerResult
import tv.melsadex.sdk.utils.remoteConfig.model.Config

@RunWith(RobolectricTestRunner::class)
class CircuitBreakerCheckerTest {

    private fun check(list: String, entry: String): CircuitBreakerResult {
        val config = Config.fromJson("""{"circuitBreaker":{"$list":["$entry"]}}""")
        return CircuitBreakerChecker("1.2", "com.app", "5.0", config).result
    }

    @Test
    fun eachListedEntryDisablesWithItsReason() {
        assertEquals(CircuitBreakerResult(true, "sdk-disabled"), check("disabledSdks", "5.0"))
        assertEquals(CircuitBreakerResult(true, "app-disabled"), check("disabledApps", "com.app"))
        // An app entry joined to an SDK version by @, or to an app version by :, gives its own
        // reason.
        assertEquals(CircuitBreakerResult(true, "sdk-on-app-disabled"), check("disabledApps", "com.app@5.0"))
        assertEquals(CircuitBreakerResult(true, "app-version-disabled"), check("disabledApps", "com.app:1.2"))
        // Robolectric supplies the release string, so this entry follows whichever Android level
        // the test runs on.
        assertEquals(CircuitBreakerResult(true, "sdk-on-os-disabled"), check("disabledOs", "${Build.VERSION.RELEASE}@5.0"))
    }

    @Test
    fun otherEntriesAndInternalFeatureDoNotDisable() {
        assertEquals(CircuitBreakerResult(false), check("disabledApps", "com.other"))
        // The same list under internalFeature instead of circuitBreaker must have no effect.
        val internalOnly = Config.fromJson("""{"internalFeature":{"disabledSdks":["5.0"]}}""")
        assertEquals(CircuitBreakerResult(false), CircuitBreakerChecker("1.2", "com.app", "5.0", internalOnly).result)
    }
}
