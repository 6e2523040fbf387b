/*
 * Creates ad placements and starts the SDK on the first one. Each create call goes through
 * createPlacement, which starts the shared bridges once, reads the current config and asks the
 * circuit breaker whether this app, SDK version and OS may run. A disabled result yields a failing
 * placement carrying the reason; otherwise a real placement gets a logger scoped to its placement
 * id.
 */
package tv.melsadex.sdk

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.melsadex.sdk.assets.AssetsStorage
import tv.melsadex.sdk.assets.updater.AssetUpdater
import tv.melsadex.sdk.config.ConfigManager
import tv.melsadex.sdk.config.circuitbreaker.CircuitBreakerChecker
import tv.melsadex.sdk.engine.bridges.Bridges
import tv.melsadex.sdk.loader.inReadPlacement.FailingInReadAdPlacement
import tv.melsadex.sdk.loader.inReadPlacement.InReadAdPlacementImpl
import tv.melsadex.sdk.loader.nativePlacement.FailingNativeAdPlacement
import tv.melsadex.sdk.loader.nativePlacement.NativeAdPlacementImpl
import tv.melsadex.sdk.logging.sumo.SumoLogger
import tv.melsadex.sdk.viewutils.adservices.AdServicesManager

/**
 * The SDK's entry point. It starts on first use.
 */
object MelsadexSDK {
    internal const val VERSION = "1.0.3"

    /**
     * Null until the first placement; start sets it once, and every later placement shares it.
     */
    private var bridges: Bridges? = null

    /**
     * A placement failing with the circuit breaker's reason when the SDK is disabled for this app,
     * SDK or OS.
     */
    fun createInReadPlacement(context: Context, placementId: Int, settings: AdPlacementSettings): InReadAdPlacement =
        createPlacement(context, placementId, ::FailingInReadAdPlacement) { appContext, sumoLogger, bridges ->
            InReadAdPlacementImpl(placementId, sumoLogger, appContext, settings, bridges)
        }

    fun createNativePlacement(context: Context, placementId: Int, settings: AdPlacementSettings): NativeAdPlacement =
        createPlacement(context, placementId, ::FailingNativeAdPlacement) { appContext, sumoLogger, bridges ->
            NativeAdPlacementImpl(placementId, sumoLogger, appContext, settings, bridges)
        }

    private fun <T> createPlacement(
        context: Context,
        placementId: Int,
        failing: (String?) -> T,
        placement: (Context, SumoLogger?, Bridges) -> T,
    ): T {
        val appContext = context.applicationContext
        // Only the first call does the start-up work; later calls return the same bridges.
        val bridges = start(appContext)
        // Read on each placement, so a config fetched since start-up applies.
        val config = ConfigManager.getConfig(appContext)
        val circuitBreaker =
            CircuitBreakerChecker(bridges.application.version(), appContext.packageName, VERSION, config).result
        if (circuitBreaker.disabled) {
            // The breaker's reason may be null; the failing placement receives it as it is.
            return failing(circuitBreaker.reason)
        }
        val sumoLogger = SumoLogger.create(
            config.collector, placementId, bridges.application, bridges.device, bridges.sdk, bridges.network
        )
        return placement(appContext, sumoLogger, bridges)
    }

    /**
     * Once per process: the config (cached, else the bundled default), its remote fetch, the
     * legacy asset cleanup, then in the background the advertising ids and the asset update.
     */
    @Synchronized
    private fun start(context: Context): Bridges = bridges ?: Bridges(context).also {
        // Assigned before the steps below, inside the synchronized call, so a later caller gets
        // these bridges even while the background work is still running.
        bridges = it
        ConfigManager.getConfig(context)
        ConfigManager.fetchRemoteConfig(context)
        AssetsStorage.removeLegacyAssets(context)
        // Runs after start returns, so a placement may be created before the advertising ids are
        // ready. The asset update begins only after the ids are prepared.
        CoroutineScope(Dispatchers.IO).launch {
            AdServicesManager.prepareAdvertisingIds(context)
            AssetUpdater.maybeUpdateAssets(context)
        }
    }
}
