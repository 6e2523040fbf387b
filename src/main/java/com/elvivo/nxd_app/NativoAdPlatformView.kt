/*
 * A platform view that wraps one FrameLayout created from the activity. The constructor hands that
 * container and the section URL to the SDK call. Only when that call returns non-null does the
 * container become clickable. A click sends an intent carrying the section URL, the container's
 * hashCode and the returned campaign id. The channel argument is taken but not used by the view.
 */
package com.elvivo.nxd_app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * Shows the Nativo ad prefetched for the "sectionUrl" creation arg. Tapping it opens the landing page
 * for request code 50, whose RESULT_OK NativoAdsPlugin reports to Dart.
 */
class NativoAdPlatformView(
    private val activity: Activity,
    channel: MethodChannel,
    creationParams: Map<String?, Any?>?
) : PlatformView {

    private val container = FrameLayout(activity)

    init {
        // With no creation map or no key, the section URL is null and is still passed on; a
        // non-string value fails the cast with ClassCastException.
        val sectionUrl = creationParams?.get("sectionUrl") as String?
        // The SDK leaves the container empty when it has no ad for the section.
        val ad = m.a.a.a.c().f(container, sectionUrl)
        if (ad != null) {
            container.setOnClickListener {
                val intent = Intent(activity, NativoNativeAdActivity::class.java)
                intent.putExtra("sectionUrl", sectionUrl)
                intent.putExtra("containerHash", container.hashCode())
                intent.putExtra("campaignId", ad.campaignId)
                activity.startActivityForResult(intent, 50)
            }
        }
    }

    /**
     * Flutter embeds this same container for the view's whole life, and dispose leaves it and its
     * click listener as they are.
     */
    override fun getView(): View = container

    override fun dispose() {}
}
