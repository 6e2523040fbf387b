/*
 * Every callback names its section by a nullable URL; only success also carries the a object,
 * status adds a nullable message and progress an integer.
 */
package com.elvivo.nxd_app

import m.a.a.g.a

/**
 * Readable form of the Nativo SDK's prefetch callbacks, fed by PrefetchListenerAdapter.
 */
interface AdPrefetchCallback {
    fun onPrefetchSuccess(ad: a, sectionUrl: String?)
    fun onPrefetchFailed(sectionUrl: String?)
    fun onPrefetchStatus(sectionUrl: String?, message: String?)
    fun onPrefetchProgress(sectionUrl: String?, status: Int)
}
