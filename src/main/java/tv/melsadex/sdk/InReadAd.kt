/*
 * Wraps a loaded ad as an in-read unit whose layout ratio combines the player creative's ratio
 * with optional title and sponsored rows. Instances come only through loadAd, whose factory calls
 * the private constructor once the base loader has parsed the ad. Asset components are taken from
 * the base class list at construction, and the player's current ratio sets adRatio at the same
 * time. Each later ratio update recomputes adRatio and then tells the InReadAdListener and the
 * optional change listener, in that order. Other calls pass straight to AdCore.
 */
package tv.melsadex.sdk

import android.content.Context
import com.squareup.moshi.Moshi
import kotlin.math.roundToInt
import tv.melsadex.sdk.core.AdCore
import tv.melsadex.sdk.core.MelsadexAd
import tv.melsadex.sdk.core.components.CloseButtonComponent
import tv.melsadex.sdk.core.components.TextComponent
import tv.melsadex.sdk.core.model.Ad
import tv.melsadex.sdk.core.model.AssetType
import tv.melsadex.sdk.core.model.InReadAdListenerWrapper
import tv.melsadex.sdk.core.model.SlotSize
import tv.melsadex.sdk.engine.bridges.Bridges
import tv.melsadex.sdk.renderer.hide
import tv.melsadex.sdk.util.Utils
import tv.melsadex.sdk.logging.sumo.SumoLogger

class InReadAd private constructor(
    context: Context,
    core: AdCore,
    ad: Ad,
    assetVersion: String,
    private val inReadAdListener: InReadAdListener,
    adRequestExtras: AdRequestExtras,
) : MelsadexAd(context, core, ad, assetVersion) {
    /**
     * Optional hooks set by the integrator. They stay null until set and are called with no
     * arguments.
     */
    private var adRatioChangeListener: AdRatioChangeListener? = null
    private var closeAdListener: CloseAdListener? = null

    val ctaComponent = assetsComponents.firstOrNull { it.type === AssetType.CALL_TO_ACTION && it is TextComponent } as TextComponent?
    val adChoicesComponent = assetsComponents.firstOrNull { it.type === AssetType.AD_CHOICES }!!
    val closeButtonComponent = assetsComponents.firstOrNull { it.type === AssetType.CLOSE_BUTTON && it is CloseButtonComponent } as CloseButtonComponent?

    private val footerHeaderHeight =
        context.resources.getDimension(R.dimen.melsadex_inread_footer_header_height).roundToInt()
    /**
     * Title and sponsored are declared above adRatio because its initializer reads them, and
     * property initializers run in order.
     */
    val titleComponent =
        assetsComponents.firstOrNull { it.type === AssetType.TITLE && it is TextComponent } as TextComponent?
    val sponsoredComponent =
        assetsComponents.firstOrNull { it.type === AssetType.SPONSORED && it is TextComponent } as TextComponent?

    var adRatio = calculateAdRatio(playerComponent.creativeRatio())
        private set

    /**
     * Throws if the base class holds no player component. The adRatio initializer calls it during
     * construction.
     */
    val playerComponent get() = innerPlayerComponent!!

    init {
        adListener = InReadAdListenerWrapper(inReadAdListener, adRequestExtras)
    }

    /**
     * Each row that is present adds the footer/header dimension in pixels, rounded. For example, a
     * title with no sponsored text and a 40 px dimension gives AdRatio(creativeRatio, 40, 0).
     */
    private fun calculateAdRatio(creativeRatio: Float): AdRatio {
        val titleHeight = if (titleComponent == null) 0 else footerHeaderHeight
        val sponsoredHeight = if (sponsoredComponent == null) 0 else footerHeaderHeight
        return AdRatio(creativeRatio, titleHeight, sponsoredHeight)
    }

    fun setIntegrationType(integrationType: ContainerType) {
        adCore.setIntegrationType(integrationType.value)
    }

    /**
     * The close listener runs before the base close logic.
     */
    override fun closeAd() {
        closeAdListener?.onCloseAd()
        super.closeAd()
    }

    fun setAdRatioChangeListener(adRatioChangeListener: AdRatioChangeListener) {
        this.adRatioChangeListener = adRatioChangeListener
    }

    fun setCloseAdListener(closeAdListener: CloseAdListener) {
        this.closeAdListener = closeAdListener
    }

    fun setFullscreenControl(fullscreenControl: AdCore.FullscreenControl) {
        adCore.setFullscreenControl(fullscreenControl)
    }

    fun setSlotSize(slotSize: SlotSize) {
        // The slot size goes to the core as a JSON string, built with a new Moshi adapter on each
        // call.
        adCore.updateSlotSize(Moshi.Builder().build().adapter(SlotSize::class.java).toJson(slotSize))
    }

    fun enterFullscreen() {
        adCore.enterFullscreen()
    }

    fun exitFullscreen() {
        adCore.exitFullscreen()
    }

    override fun onCreativeRatioUpdate(creativeRatio: Float) {
        // adRatio is updated first, so the change listener, which gets no arguments, reads the new
        // value.
        adRatio = calculateAdRatio(creativeRatio)
        inReadAdListener.onAdRatioUpdate(adRatio)
        adRatioChangeListener?.onAdRatioChanged()
    }

    override fun hideCredits() {
        // This is posted to the main thread because it touches a view. Nothing happens if there is
        // no sponsored component.
        Utils.runOnMainThread {
            sponsoredComponent?.view?.hide()
        }
    }

    interface AdRatioChangeListener {
        fun onAdRatioChanged()
    }

    interface CloseAdListener {
        fun onCloseAd()
    }

    companion object {
        suspend fun loadAd(
            context: Context,
            placementId: Int,
            adUnit: String,
            settings: AdPlacementSettings,
            assetVersion: String,
            bridges: Bridges,
            sumoLogger: SumoLogger?,
            listener: InReadAdListener,
            adRequestExtras: AdRequestExtras,
        ): InReadAd {
            // The factory carries the listener and extras so the base loader can build the
            // InReadAd once the ad is parsed.
            return MelsadexAd.loadAd(
                context,
                placementId,
                adUnit,
                settings,
                assetVersion,
                bridges,
                sumoLogger,
                InReadAdFactory(listener, adRequestExtras)
            )
        }

        internal class InReadAdFactory(
            private val listener: InReadAdListener,
            private val adRequestExtras: AdRequestExtras,
        ) : MelsadexAd.Loader.Factory<InReadAd> {
            override fun create(
                context: Context,
                adCore: AdCore,
                adParsed: Ad,
                assetVersion: String
            ): InReadAd {
                return InReadAd(context, adCore, adParsed, assetVersion, listener, adRequestExtras)
            }
        }
    }
}
