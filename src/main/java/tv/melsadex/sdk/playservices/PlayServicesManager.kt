/*
 * Reads the advertising ID and the limit-ad-tracking flag from Google Play Services on the IO
 * dispatcher, and checks whether Play Services is available. Every failure in loadAdServicesInfos
 * ends as a null result instead of an exception. Missing library classes or unavailable services
 * are only logged locally, while other errors are also sent to SumoLogger when it has an instance.
 * The availability check counts only ConnectionResult.SUCCESS as available.
 */
package tv.melsadex.sdk.playservices

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.melsadex.sdk.viewutils.adservices.AdServicesInfos
import tv.melsadex.sdk.utils.logger.MelsadexLog
import tv.melsadex.sdk.logging.sumo.SumoLogger

object PlayServicesManager {
    /**
     * Loads the advertising ID infos from Google Play Services
     */
    suspend fun loadAdServicesInfos(context: Context): AdServicesInfos? = withContext(Dispatchers.IO) {
        try {
            // A null info is turned into an exception so that it goes through the same catch and
            // logging as any other failure.
            val idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context) ?: throw NullPointerException("Unable to retrieve AdvertisingId, null IdInto")
            val adId = idInfo.id
            val limit = idInfo.isLimitAdTrackingEnabled
            // The source is always labelled "google" here.
            AdServicesInfos("google", adId, limit)
        } catch (e: Throwable) {
            when (e) {
                is NoClassDefFoundError, is ClassNotFoundException, is GooglePlayServicesNotAvailableException -> {
                    MelsadexLog.e(
                        "PlayServicesManager",
                        "Google Play Services is not available, did you forget to add it to your dependencies?",
                        e
                    )
                }

                else -> {
                    MelsadexLog.e("PlayServicesManager", "Exception while getting AdvertisingId", e)
                    SumoLogger.getInstance()
                        ?.logError("PlayServicesManager", "Exception while getting AdvertisingId", e)
                }
            }
            // Both branches fall through to this null, so the caller only learns that no infos
            // were loaded.
            null
        }
    }

    /**
     * Check if Google Play Services is available on the device
     */
    fun isPlayServicesAvailable(context: Context): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

}
