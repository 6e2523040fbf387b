/*
 * Fetches the advertising identifier and caches it with its opt-out flag. It prefers Google Play
 * services when they are available and falls back to the Huawei client. Callers run
 * prepareAdvertisingIds before reading the properties, which stay null and false until a lookup
 * succeeds.
 */
package tv.melsadex.sdk.viewutils.adservices

import android.content.Context
import tv.melsadex.sdk.viewutils.adservices.huawei.HuaweiServicesManager
import tv.melsadex.sdk.playservices.PlayServicesManager

object AdServicesManager {
    var advertisingId: String? = null
        private set
    var optOut = false
        private set

    suspend fun prepareAdvertisingIds(context: Context) {
        // Returns early only after a successful lookup, because a null result leaves the id unset
        // and the next call tries again.
        if (advertisingId != null)
            return
        AdServicesInfosLoader.load(context.applicationContext)?.apply {
            this@AdServicesManager.advertisingId = this._advertisingId
            this@AdServicesManager.optOut = this._optOut
        }
    }

    private object AdServicesInfosLoader {
        // A missing library class retries the Google lookup with Huawei fallback; other errors give null
        suspend fun load(context: Context) =
            runCatching {
                if (PlayServicesManager.isPlayServicesAvailable(context))
                    loadAdServicesInfosFromGoogleFallbackHuawei(context)
                else
                    HuaweiServicesManager.loadAdServicesInfos(context)
            }.recover { cause ->
                when (cause) {
                    is NoClassDefFoundError -> loadAdServicesInfosFromGoogleFallbackHuawei(context)
                    else -> null
                }
            }.getOrNull()

        /**
         * Huawei is asked only when the Google lookup returns null.
         */
        private suspend fun loadAdServicesInfosFromGoogleFallbackHuawei(
            context: Context
        ) = PlayServicesManager.loadAdServicesInfos(context) ?: HuaweiServicesManager.loadAdServicesInfos(context)
    }
}
