/*
 * As aliases rather than subclasses, each name here is the very same type as its Melsadex class.
 */
package tv.melsadex.sdk.util.webview

// The player's web view family is the SDK's web view family under other names.
typealias AdWebView = MelsadexWebView
typealias AdWebViewClient = MelsadexWebViewClient
typealias AdWebChromeClient = MelsadexWebChromeClient
