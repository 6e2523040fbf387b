package tv.melsadex.sdk

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tv.melsadex.sdk.bridge.JsEngineFactory
import tv.melsadex.sdk.renderer.InReadAdView

@RunWith(RobolectricTestRunner::class)
class InReadPlacementTest {
    private var fixture: AdServerFixture? = null
    private val events = mutableListOf<String>()
    private var adView: InReadAdView? = null
    private var adRatio: AdRatio? = null

    /**
     * The tracker view and the ad view are added to a container in a shown activity; the ad view
     * goes in at index 0, ahead of the tracker.
     */
    private val listener = object : InReadAdListener {
        override fun adOpportunityTrackerView(trackerView: AdOpportunityTrackerView) {
            events += "tracker"
            container.addView(trackerView)
        }

        override fun onAdReceived(inReadAdView: InReadAdView, adRatio: AdRatio) {
            events += "received"
            adView = inReadAdView
            this@InReadPlacementTest.adRatio = adRatio
            container.addView(inReadAdView, 0)
        }

        override fun onAdRatioUpdate(adRatio: AdRatio) {
            events += "ratio ${adRatio.creativeRatio}"
        }

        override fun onFailToReceiveAd(failReason: String) {
            events += "fail $failReason"
        }

        override fun onAdError(errorCode: Int, description: String) {
            events += "error $errorCode $description"
        }

        override fun onAdExpandedToFullscreen() {
            events += "expanded"
        }

        override fun onAdCollapsedFromFullscreen() {
            events += "collapsed"
        }

        override fun onAdClosed() {
            events += "closed"
        }
    }

    /**
     * Lazy because it needs the fixture, which exists only once request has run.
     */
    private val container by lazy {
        FrameLayout(fixture!!.app).also { Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(it) }
    }

    @After
    fun stopServer() {
        fixture?.server?.stop()
    }

    /**
     * Stores the fixture before requesting so the container and stopServer use it; a config
     * fixture passed in replaces the default one.
     */
    private fun request(pid: Int, config: AdServerFixture? = null): AdServerFixture {
        val f = config ?: AdServerFixture()
        fixture = f
        MelsadexSDK.createInReadPlacement(f.app, pid, AdPlacementSettings.fromMap(mapOf("pid" to pid)))
            .requestAd(AdRequestSettings(), listener)
        // Blocks until the first received or fail callback, up to the fixture's 10 s limit.
        f.waitFor { events.any { it == "received" || it.startsWith("fail") } }
        return f
    }

    @Test
    fun knownPlacementGivesTrackerViewThenAdViewWithItsRatio() {
        val f = request(1001)
        assertEquals(listOf("tracker", "received"), events)
        // A 1280×720 creative gives a ratio of about 1.7778, compared within 1e-4.
        assertEquals(1280f / 720f, adRatio!!.creativeRatio, 1e-4f)
        assertEquals(24, adRatio!!.titleHeight)
        assertEquals(24, adRatio!!.sponsoredHeight)
        assertTrue(f.server.requests.any { it.startsWith("GET /ad?pid=1001") })
        // The tracker view is shown, so the request's slot pixel is called.
        f.waitFor { f.server.requests.any { it.startsWith("GET /pixel/slot?pid=1001") } }
    }

    @Test
    fun playerReportsReachTheListener() {
        val f = request(1001)
        val webView = adView!!.findViewWithTag<WebView>("MelsadexAdPlayerWebView")
        // The web view's script interface appears later, so the test waits for it and then calls
        // its methods by reflection, as page script would.
        f.waitFor { shadowOf(webView).getJavascriptInterface("adPlayerOutput") != null }
        val player = shadowOf(webView).getJavascriptInterface("adPlayerOutput")
        player.javaClass.getMethod("notifyPlayerEvent", String::class.java)
            .invoke(player, """{"type":"AdSizeChange","ratio":1.5}""")
        player.javaClass.getMethod("notifyPlayerFailToLoad", String::class.java).invoke(player, "not json")
        // events already hold tracker and received, so four entries means both calls were
        // reported: the size change as a ratio update and the unparseable failure as error 900
        // Undefined Error.
        f.waitFor { events.size == 4 }
        assertEquals(listOf("ratio 1.5", "error 900 Undefined Error"), events.drop(2))
    }

    @Test
    fun resizeGoesFullscreenAndBackCtaOpensTheClickUrlThenCloseHidesTheAd() {
        request(1001)
        val resize = adView!!.findViewById<View>(R.id.melsadex_inread_container_resize)!!
        // The first click on resize shows a fullscreen dialog and the second closes it, giving
        // expanded and then collapsed.
        resize.performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        resize.performClick()
        adView!!.findViewById<View>(R.id.melsadex_inread_cta)!!.performClick()
        // The CTA starts an activity whose data ends with the landing path for placement 1001.
        assertTrue(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity.dataString!!.endsWith("/landing/1001"))
        adView!!.findViewById<View>(R.id.melsadex_inread_close)!!.performClick()
        fixture!!.waitFor { events.contains("closed") }
        assertEquals(listOf("expanded", "collapsed", "closed"), events.drop(2))
        // Closing hides the ad view rather than removing it from the container.
        assertEquals(View.GONE, adView!!.visibility)
    }

    @Test
    fun anEngineReleasedBeforeItsWebViewIsMadeGivesNoError() {
        // Releasing an engine whose web view was never created must not throw.
        JsEngineFactory.createEngine(org.robolectric.RuntimeEnvironment.getApplication(), false).release()
    }

    @Test
    fun unknownPlacementFailsWithNoAd() {
        request(999)
        // An unknown placement still gets the tracker view before failing with noAd.
        assertEquals(listOf("tracker", "fail noAd"), events)
    }

    @Test
    fun disabledSdkGivesTheFailingPlacementReason() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // With the app's package listed in disabledApps, the placement fails at once, without a
        // tracker view.
        request(1001, AdServerFixture("""{"circuitBreaker":{"disabledApps":["${app.packageName}"]}}"""))
        assertEquals(listOf("fail inReadPlacement-app-disabled"), events)
    }

    @Test
    fun configWithoutAdServerIsAnInternalError() {
        // An empty config has no ad server endpoint, so the request fails as an internal error
        // after the tracker view.
        request(1001, AdServerFixture("{}"))
        assertEquals(listOf("tracker", "fail inReadPlacement-internal-error"), events)
    }
}
