/*
 * Checks that once prepareAdvertisingIds has run for the Robolectric application,
 * AdServicesManager holds an advertising id.
 */
package tv.melsadex.sdk.viewutils

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.melsadex.sdk.viewutils.adservices.AdServicesManager

@RunWith(RobolectricTestRunner::class)
class AdServicesManagerTest {
    @Test
    fun advertisingIdIsPrepared() = runBlocking {
        AdServicesManager.prepareAdvertisingIds(RuntimeEnvironment.getApplication())

        assertNotNull(AdServicesManager.advertisingId)
    }
}
