/*
 * Reads sectionUrl, containerHash and campaignId from the launching intent and passes them, with
 * the NativoAdViewHolder class, to the object from a.c(). It shows a blank title bar with an Up
 * arrow, and pressing Up finishes the activity with RESULT_OK.
 */
package com.elvivo.nxd_app

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import m.a.a.a

class NativoNativeAdActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extras = intent?.extras

        val sectionUrl = extras?.getString("sectionUrl")
        // Bundle.getInt already returns 0 for a missing key, so the elvis operator only covers an
        // intent with no extras.
        val containerHash = extras?.getInt("containerHash") ?: 0
        val campaignId = extras?.getInt("campaignId") ?: 0

        val nativo = a.c()

        nativo.e(
            this,
            sectionUrl,
            containerHash,
            campaignId,
            NativoAdViewHolder::class.java
        )

        configureActionBar()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    fun configureActionBar() {
        val actionBar = actionBar
        actionBar?.setTitle("")
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }
}
