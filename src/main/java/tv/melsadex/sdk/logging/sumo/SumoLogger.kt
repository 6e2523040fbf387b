/*
 * Sends error and diagnostic events as URL-encoded POST bodies, through the network bridge, to the
 * collector URL from the remote config. Each logger draws once, at construction, whether it is
 * sampled, and an unsampled logger drops every event. create builds a logger with fixed
 * per-process parameters and stores it as the shared instance that getInstance returns; it stores
 * null when no collector is configured. handleJsParams accepts key=value strings and forwards them
 * as one event.
 */
package tv.melsadex.sdk.logging.sumo

import kotlin.random.Random

import tv.melsadex.sdk.util.Utils
import tv.melsadex.sdk.engine.bridges.ApplicationBridgeInterface
import tv.melsadex.sdk.engine.bridges.DeviceBridgeInterface
import tv.melsadex.sdk.engine.bridges.NetworkBridgeInterface
import tv.melsadex.sdk.engine.bridges.SDKBridgeInterface
import tv.melsadex.sdk.utils.remoteConfig.model.Collector

class SumoLogger(
    private val sumoLogConfig: Collector,
    private val network: NetworkBridgeInterface,
    private val defaultParameters: Map<String, String>,
    random: Random = Random
) {

    /**
     * nextDouble lies in [0, 1), so with sampleRate 0.25 about a quarter of loggers send; a rate
     * of 1.0 or more always sends and 0 never does.
     */
    private val sampled = random.nextDouble() < sumoLogConfig.sampleRate

    private fun sendParameters(parameters: Map<String, String>) {
        if (!sampled)
            return // Not sampled, do not send anything

        // Event keys override default keys of the same name, because plus keeps the right-hand
        // value.
        val sendParameters = defaultParameters.plus(parameters)
        // Each key and value is encoded separately, then the pairs are joined as k1=v1&k2=v2.
        val urlEncodedValues = sendParameters.map { (key, value) ->
            "${Utils.urlEncode(key)}=${Utils.urlEncode(value)}"
        }.joinToString("&")

        network.asyncHttpCall(
            method = "POST",
            url = sumoLogConfig.url,
            payload = urlEncodedValues,
            headers = "{}",
            timeout = 30
        )
    }

    fun logError(methodName: String, description: String, exception: Throwable? = null) {
        var parameters = mapOf(
            "method" to methodName,
            "info" to description,
            "event" to "error"
        )
        if (exception != null) {
            // The cause's message follows the exception's own, so an exception without a cause
            // gives "message - ".
            parameters = parameters.plus(
                mapOf("exception" to "${exception.message ?: "noMessage"} - ${exception.cause?.message ?: ""}")
            )
        }
        sendParameters(parameters)
    }

    fun handleJsParams(jsParams: String) {
        try {
            val parametersArray = jsParams.split("&")
            val params = parametersArray
                .associate { item ->
                    val (key, value) = item.split("=")
                    key to value
                }
            sendParameters(params)
        } catch (e: IndexOutOfBoundsException) {
            logError("BrokenJsParams", "Fail to parse js params in SumoLogger")
        }
    }

    companion object {
        private var instance: SumoLogger? = null

        fun setInstance(instance: SumoLogger?) {
            Companion.instance = instance
        }

        fun getInstance() = instance

        fun create(
            feature: Collector?,
            pid: Int,
            applicationBridge: ApplicationBridgeInterface,
            deviceBridge: DeviceBridgeInterface,
            sdkBridge: SDKBridgeInterface,
            networkBridge: NetworkBridgeInterface
        ): SumoLogger? {
            var sumoLogger: SumoLogger? = null
            if (feature != null) {
                // The inverse of the rate is truncated: 0.25 gives 4 and 0.3 gives 3; a rate of 0
                // gives null, which is sent as "null".
                val sampleNumber =
                    if (feature.sampleRate != 0.0) (1 / feature.sampleRate).toInt() else null

                sumoLogger = SumoLogger(
                    sumoLogConfig = feature,
                    defaultParameters = mapOf(
                        "pid" to pid.toString(),
                        "app" to applicationBridge.name(),
                        "bundle" to applicationBridge.bundleId(),
                        "appv" to applicationBridge.version(),
                        "sdk" to sdkBridge.version(),
                        "med" to sdkBridge.mediator(),
                        "samp" to sampleNumber.toString(),
                        "os" to deviceBridge.os(),
                        "osv" to deviceBridge.osVersion()
                    ),
                    network = networkBridge
                )
            }
            // Even a null result replaces any earlier shared instance.
            setInstance(sumoLogger)
            return sumoLogger
        }
    }
}
