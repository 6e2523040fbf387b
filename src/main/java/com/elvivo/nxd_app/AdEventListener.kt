/*
 * Each of the two overrides writes one info log line with its argument's campaign id, tagged with
 * this class's simple name, and does nothing else.
 */
package com.elvivo.nxd_app

import android.util.Log
import m.a.a.g.a
import m.a.a.g.c

/**
 * Logs the Nativo SDK's ad events.
 */
class AdEventListener : c {
    private val TAG = javaClass.simpleName

    override fun a(ad: a) {
        Log.i(TAG, "Nativo ad shown, campaign " + ad.campaignId)
    }

    override fun b(ad: a) {
        Log.i(TAG, "Nativo landing page shown, campaign " + ad.campaignId)
    }
}
