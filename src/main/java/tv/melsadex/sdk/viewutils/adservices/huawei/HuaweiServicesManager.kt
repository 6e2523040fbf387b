/*
 * Reads the advertising identifier and the limit-ad-tracking flag from the Huawei client and wraps
 * them with the provider name huawei. Any throwable from the lookup is logged and turned into
 * null, so callers fall back or skip caching.
 */
package tv.melsadex.sdk.viewutils.adservices.huawei

import android.content.Context
import com.huawei.hms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.melsadex.sdk.utils.logger.MelsadexLog
import tv.melsadex.sdk.logging.sumo.SumoLogger
import tv.melsadex.sdk.viewutils.adservices.AdServicesInfos

internal object HuaweiServicesManager {

    suspend fun loadAdServicesInfos(context: Context): AdServicesInfos? =
        withContext(Dispatchers.Default) {
            runCatching {
                AdvertisingIdClient
                    .getAdvertisingIdInfo(context).let {
                        AdServicesInfos(
                            "huawei",
                            it.id,
                            it.isLimitAdTrackingEnabled
                        )
                    }
            }.getOrElse { e ->
                MelsadexLog.e(SUMO_TAG, "Error during Huawei advertising id recovery", e)
                // With no SumoLogger instance, the error is only logged through MelsadexLog.
                SumoLogger.getInstance()?.logError(SUMO_TAG, "Error during Huawei advertising id recovery", e)
                null
            }
        }

    private const val SUMO_TAG = "HuaweiServicesManager"
}
