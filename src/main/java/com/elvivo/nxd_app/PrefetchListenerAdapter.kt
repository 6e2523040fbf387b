/*
 * Each override passes its arguments unchanged to one callback method: a to success, b to failure,
 * c to status. Implementers therefore see readable names only.
 */
package com.elvivo.nxd_app

import m.a.a.g.a
import m.a.a.g.h_2

/**
 * Forwards the Nativo SDK's prefetch callbacks to an AdPrefetchCallback.
 */
class PrefetchListenerAdapter(private val callback: AdPrefetchCallback) : h_2 {
    override fun a(ad: a, sectionUrl: String?) {
        callback.onPrefetchSuccess(ad, sectionUrl)
    }

    override fun b(sectionUrl: String?) {
        callback.onPrefetchFailed(sectionUrl)
    }

    override fun c(sectionUrl: String?, message: String?) {
        callback.onPrefetchStatus(sectionUrl, message)
    }
}
