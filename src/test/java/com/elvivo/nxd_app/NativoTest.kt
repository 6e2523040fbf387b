/*
 * Robolectric tests of the native ad plugin, driven through DartSide: a method-channel prefetch
 * for a section URL, a platform view created for that section, and a landing activity started for
 * result. They check the NativoInitializer log lines, the extras of the started intent, the filled
 * views of the landing page, and what the engine sends back to Dart after onActivityResult.
 */
package com.elvivo.nxd_app

import android.app.Activity
import android.app.ActionBar
import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import com.elvivo.wdky.R
import com.example.nxd_app.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class NativoTest {
    private val dart = DartSide()
    private val section = "https://www.example.com/news"

    private fun prefetch(sectionUrl: String) =
        dart.call("nxd_app/nativo_initializer", "prefetchAd", "{\"sectionUrl\": \"$sectionUrl\"}")

    private fun prefetchLogs() = ShadowLog.getLogsForTag("NativoInitializer").map { it.msg }

    /** Prefetches the section, creates Nativo view 7 for it and taps it; returns the started intent. */
    private fun openAd(): Intent {
        prefetch(section)
        val view = dart.engine.platformViewsController
            .createView("nxd/nativo_ads", 7, "{\"sectionUrl\": \"$section\"}", 360, 120).view
        view.performClick()
        // The tap must start the landing page for result with request code 50, the only code whose
        // result reaches Dart, as onlyRequestCode50WithResultOkIsSentToDart checks.
        val started = shadowOf(dart.activity).nextStartedActivityForResult
        assertEquals(50, started.requestCode)
        return started.intent
    }

    @Test
    fun prefetchSucceedsForAServedSectionAndFailsForAnEmptyOne() {
        prefetch(section)
        assertEquals(listOf("Nativo Ad prefetch success"), prefetchLogs())
        // An empty section URL must log a failure; only the last line is checked, because the
        // first prefetch has already logged its success.
        prefetch("")
        assertEquals("Nativo Ad prefetch fail", prefetchLogs().last())
    }

    @Test
    fun tappingTheAdViewOpensTheLandingPageWithItsExtras() {
        val intent = openAd()
        assertEquals(NativoNativeAdActivity::class.java.name, intent.component!!.className)
        assertEquals(section, intent.getStringExtra("sectionUrl"))
        assertEquals(48213, intent.getIntExtra("campaignId", 0))
        // Only checked to be nonzero, since 0 is what getIntExtra returns when the extra is
        // missing.
        assertTrue(intent.getIntExtra("containerHash", 0) != 0)
    }

    @Test
    fun landingPageShowsTheArticleAndUpArrowDismissesItToDart() {
        // The default zone is set to UTC so that the formatted post date matches the expected text
        // whatever the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val landing = Robolectric.buildActivity(NativoNativeAdActivity::class.java, openAd()).setup().get()
        val text = { id: Int -> landing.findViewById<TextView>(id)!!.text.toString() }
        assertEquals("Five ways to get your home ready for winter", text(R.id.post_header))
        assertEquals("Bluegrass Energy", text(R.id.post_author))
        assertEquals("02:05 PM, May 2 2024", text(R.id.post_date))
        // The article body is loaded into the WebView through loadDataWithBaseURL, so the shadow's
        // last data must contain a phrase from it.
        assertTrue(shadowOf(landing.findViewById<WebView>(R.id.webview)).lastLoadDataWithBaseURL.data.contains("Seal the drafts"))

        shadowOf(landing).clickMenuItem(android.R.id.home)
        assertTrue(landing.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(landing).resultCode)
        // takeSent empties the earlier messages, so only the dismiss message is compared below.
        dart.engine.dartExecutor.takeSent()
        shadowOf(dart.activity).callOnActivityResult(50, Activity.RESULT_OK, null)
        assertEquals(listOf("nativo7 landing-page-dismiss null"), dart.engine.dartExecutor.takeSent())
    }

    @Test
    fun onlyRequestCode50WithResultOkIsSentToDart() {
        openAd()
        dart.engine.dartExecutor.takeSent()
        // Neither a cancelled result nor another request code may produce a message.
        shadowOf(dart.activity).callOnActivityResult(50, Activity.RESULT_CANCELED, null)
        shadowOf(dart.activity).callOnActivityResult(51, Activity.RESULT_OK, null)
        assertEquals(emptyList<String>(), dart.engine.dartExecutor.takeSent())
    }

    @Test
    fun landingPageWithoutExtrasShowsNoArticleButKeepsTheUpArrow() {
        // Built without intent extras: the article views are absent, yet the home-as-up flag stays
        // set.
        val landing = Robolectric.buildActivity(NativoNativeAdActivity::class.java).setup().get()
        assertNull(landing.findViewById(R.id.post_header))
        assertTrue(landing.actionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
    }
}
