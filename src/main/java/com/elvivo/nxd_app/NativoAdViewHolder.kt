/*
 * Supplies a layout and the views inside it to the base class a. n returns the layout resource,
 * and M looks up the ad container, web view, header, author, date and image views once that layout
 * is inflated. The getters then hand back those cached references. M must run before any getter,
 * or every getter returns null. e and b always return null, G always returns false, and w, i and j
 * do nothing.
 */
package com.elvivo.nxd_app

import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.elvivo.wdky.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import m.a.a.d.c.a

class NativoAdViewHolder : a {

    /**
     * Each view field stays null until M runs, and it also stays null if the inflated layout lacks
     * that id, because findViewById then returns null.
     */
    private var adContainer: View? = null
    private var webView: WebView? = null
    private var headerView: TextView? = null
    private var dateView: TextView? = null
    private var authorView: TextView? = null
    private var imageView: ImageView? = null

    override fun n(context: Context?): Int {
        return R.layout.activity_nativo_native
    }
    override fun M(view: View) {
        adContainer = view.findViewById(R.id.ad_container)

        webView = view.findViewById(R.id.webview)
        headerView = view.findViewById(R.id.post_header)
        authorView = view.findViewById(R.id.post_author)
        dateView = view.findViewById(R.id.post_date)
        imageView = view.findViewById(R.id.post_image)
    }

    override fun p(): WebView? {
        return webView
    }

    override fun a(): TextView? {
        return headerView
    }

    override fun z(): TextView? {
        return authorView
    }
    override fun e(): ImageView? {
        return null
    }

    override fun l(): ImageView? {
        return imageView
    }

    override fun c(): TextView? {
        return dateView
    }

    override fun b(): TextView? {
        return null
    }

    override fun x(): View? {
        return adContainer
    }

    override fun G(): Boolean {
        return false
    }

    override fun d(date: Date): String {
        // hh is a 12-hour field padded to two digits, so a time of 15:05 starts the result with
        // "03:05 PM". Locale.US keeps the month name and the AM/PM marker in English whatever the
        // device language is.
        val sdf = SimpleDateFormat("hh:mm a, MMM d yyyy", Locale.US)
        return sdf.format(date)
    }

    override fun w(imageUrl: String?, adId: String?) {
    }

    override fun i(fullText: String?) {
    }

    override fun j() {
    }
}
