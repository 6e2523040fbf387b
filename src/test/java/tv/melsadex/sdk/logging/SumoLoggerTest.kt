/*
 * Checks what SumoLogger sends through the network bridge. Each report is a POST to the collector
 * URL. Its form-encoded body starts with the parameters taken at creation from the pid and the
 * bridges, followed by the call's own ones. A second case shows that an instance whose random draw
 * falls outside the collector's sample sends nothing.
 */
package tv.melsadex.sdk.logging

import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.melsadex.sdk.engine.bridges.ApplicationBridgeInterface
import tv.melsadex.sdk.engine.bridges.DeviceBridgeInterface
import tv.melsadex.sdk.engine.bridges.NetworkBridgeInterface
import tv.melsadex.sdk.engine.bridges.SDKBridgeInterface
import tv.melsadex.sdk.logging.sumo.SumoLogger
import tv.melsadex.sdk.utils.remoteConfig.model.Collector

@RunWith(RobolectricTestRunner::class)
class SumoLoggerTest {
    /**
     * A fresh list per test, since JUnit builds a new instance for each test method.
     */
    private val sent = mutableListOf<String>()

    private val network = object : NetworkBridgeInterface {
        override fun asyncHttpCall(method: String, url: String, payload: String, headers: String, timeout: Int) {
            sent += "$method $url $payload"
        }
    }

    @Test
    fun reportCarriesDefaultAndCallParameters() {
        val logger = SumoLogger.create(
            Collector(1.0, "http://127.0.0.1:1/collector"), 42,
            object : ApplicationBridgeInterface {
                override fun name() = "App"
                override fun bundleId() = "com.app"
                override fun version() = "1.2"
            },
            object : DeviceBridgeInterface {
                override fun os() = "Android"
                override fun osVersion() = "15"
            },
            object : SDKBridgeInterface {
                override fun version() = "5.0"
                override fun mediator() = "none"
            },
            network,
        )!!

        // samp=1 is the sample rate 1.0; info and exception are form-encoded, so spaces become +.
        logger.logError("load", "failed once", RuntimeException("boom"))
        // The script's pid=7 takes the place of the default pid, and no method, info or error
        // fields are added.
        logger.handleJsParams("event=js&pid=7")

        assertEquals(
            listOf(
                "POST http://127.0.0.1:1/collector pid=42&app=App&bundle=com.app&appv=1.2&sdk=5.0&med=none&samp=1&os=Android&osv=15" +
                    "&method=load&info=failed+once&event=error&exception=boom+-+",
                "POST http://127.0.0.1:1/collector pid=7&app=App&bundle=com.app&appv=1.2&sdk=5.0&med=none&samp=1&os=Android&osv=15&event=js",
            ),
            sent,
        )
        // create also installs the logger as the shared instance.
        assertEquals(logger, SumoLogger.getInstance())
    }

    @Test
    fun instanceOutsideTheSampleSendsNothing() {
        val above = object : Random() {
            // Returns all ones for the bits asked, so every draw is the highest possible:
            // nextDouble, built from 26 and 27 such bits, gives 1 − 2^-53, far above 0.25.
            override fun nextBits(bitCount: Int) = -1 ushr (32 - bitCount)
        }
        SumoLogger(Collector(0.25, "http://127.0.0.1:1/collector"), network, emptyMap(), above).logError("load", "failed")

        assertEquals(emptyList<String>(), sent)
    }
}
