package com.talvotix.sdk.presenter

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.MainThread
import androidx.annotation.StyleRes
import androidx.core.graphics.ColorUtils
import androidx.core.view.isVisible
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.talvotix.sdk.R
import app.campaign.ui.AlertInfo
import app.campaign.ui.BonusProductClickAction
import app.campaign.ui.CampaignImageLoadedAction
import app.campaign.ui.CloseButtonPaddingAction
import app.campaign.ui.CloseDialogAction
import app.campaign.ui.EnterAnimationLayoutListener
import app.campaign.ui.FullscreenDialog
import app.campaign.ui.ImageCreativeTarget
import app.campaign.ui.InAppProductClickAction
import app.campaign.ui.OptionalCallbackAction
import app.campaign.ui.OptionalCallbackRunner
import app.campaign.ui.ProductClickAction
import app.campaign.ui.PromoDestinationClickAction
import app.campaign.ui.RewardedProductClickAction
import app.campaign.ui.SubscriptionProductClickAction
import com.talvotix.sdk.model.BonusCampaign
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.CampaignBonusProduct
import com.talvotix.sdk.model.CampaignInAppProduct
import com.talvotix.sdk.model.CampaignProduct
import com.talvotix.sdk.model.CampaignRewardedProduct
import com.talvotix.sdk.model.CampaignSubscriptionProduct
import com.talvotix.sdk.model.CreativeBackground
import com.talvotix.sdk.model.InAppCampaign
import com.talvotix.sdk.model.MixedCampaign
import com.talvotix.sdk.model.NotificationCampaign
import com.talvotix.sdk.model.PromoCampaign
import com.talvotix.sdk.model.PromoDestination
import com.talvotix.sdk.model.RateReviewCampaign
import com.talvotix.sdk.model.RewardedVideoCampaign
import com.talvotix.sdk.model.SubscriptionCampaign
import com.talvotix.sdk.model.internal.Creative
import com.talvotix.sdk.model.internal.ImageCreative
import com.talvotix.sdk.model.internal.NotificationAlertCreative
import com.talvotix.sdk.model.internal.SystemAlertCreative
import com.talvotix.sdk.utils.Logger
import com.talvotix.sdk.utils.extensions.screenWidth
import com.talvotix.sdk.utils.extensions.setupInsets
import com.talvotix.sdk.utils.extensions.showFullScreen
import kotlin.jvm.internal.Ref
import kotlin.math.min

class SimpleCampaignPresenter(
    /**
     * Reference to application popup creatives style resource id.
     *
     * Must contains [R.styleable.PopupCreative] values.
     *
     * May be set to default application creatives style:
     *
     * ```
     * simpleCampaignPresenter = SimpleCampaignPresenter(popupCreativeStyle = R.style.MyCreativesStyle)
     * ```
     */
    @StyleRes private val popupCreativeStyle: Int? = null,

    /**
     * Allows image creative dialogs to be cancelled once the close button is visible
     */
    private val isCreativesCancelable: Boolean = false,

    /**
     * Provide own [DefaultCreativeAnimator] to override creative in/out animations.
     */
    @JvmField val animator: DefaultCreativeAnimator? = null,
) {

    @JvmField
    var presentedCampaign: Campaign? = null

    @JvmField
    var presentedCampaignCallback: CampaignPresenterCallback? = null

    /**
     * True only while presentedCampaign is set. The image path in this class sets only
     * presentedDialog, so this can be false while an image dialog is showing.
     */
    val isCampaignPresented: Boolean
        get() = presentedCampaign != null

    private var presentedDialog: Dialog? = null

    // region private methods
    private fun presentCampaign(activity: Activity, campaign: Campaign, creative: Creative, timeout: Int? = null, callback: CampaignPresenterCallback, innerCallback: (() -> Unit)? = null) {
        // A new campaign replaces the current one. closeDialog still sees the old callback at this
        // point, so the old callback gets onDialogClose before the new one is stored.
        if (isCampaignPresented) {
            closePresentedDialog()
        }

        when (creative) {
            is SystemAlertCreative -> {
                // System alerts get an action button, and innerCallback runs on its click.
                presentAlertCreative(
                    activity = activity,
                    campaign = campaign,
                    info = AlertInfo(
                        title = creative.title,
                        message = creative.message,
                        closeBtn = creative.closeBtn,
                        actionBtn = creative.actionBtn
                    ),
                    callback = callback,
                    clickListener = OptionalCallbackAction(innerCallback)
                )
            }
            is NotificationAlertCreative -> {
                // Notification alerts have no action button, so innerCallback is dropped here.
                presentAlertCreative(
                    activity = activity,
                    campaign = campaign,
                    info = AlertInfo(
                        title = creative.title,
                        message = creative.message,
                        closeBtn = creative.closeBtn,
                        actionBtn = null
                    ),
                    callback = callback
                )
            }
            is ImageCreative -> {
                presentImageCreative(activity, campaign, creative, timeout, callback, OptionalCallbackRunner(innerCallback))
            }
            else -> {
                // An unsupported creative only logs. The earlier dialog is already closed and no
                // callback fires.
                val message = "Can't present campaign (${campaign.name}). Unsupported creative type: $creative"
                Logger.logError(message, IllegalArgumentException(message))
            }
        }
    }

    /**
     * Display alert creative.
     * Campaign impression callback triggered.
     */
    private fun presentAlertCreative(
        activity: Activity,
        campaign: Campaign,
        info: AlertInfo,
        callback: CampaignPresenterCallback,
        clickListener: (() -> Unit)? = null
    ) {
        // State is stored before the impression callback, so isCampaignPresented is already true
        // inside onCampaignImpression.
        presentedCampaign = campaign
        presentedCampaignCallback = callback

        // The impression is reported before the dialog is shown.
        callback.onCampaignImpression(campaign.type)

        val dialog = createDialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setCancelable(false)
            setContentView(R.layout.dialog_system_alert)

            setWindowConstraints(activity, window)
        }

        dialog.findViewById<TextView>(R.id.title).apply {
            info.title?.let { title ->
                isVisible = true
                text = title
            }
        }

        dialog.findViewById<TextView>(R.id.message).apply {
            text = info.message
        }

        dialog.findViewById<Button>(R.id.btnYes).apply {
            info.actionBtn?.let { action ->
                isVisible = true
                text = action
            }
            setOnClickListener {
                // Only promo, notification and rate review campaigns close on the action click.
                // Other types stay open while the product listener runs. Closing first means
                // onDialogClose fires before onCampaignClick.
                if (campaign is PromoCampaign || campaign is NotificationCampaign || campaign is RateReviewCampaign) {
                    dialog.closeDialog()
                }
                callback.onCampaignClick(campaign.type)
                clickListener?.invoke()
            }
        }

        dialog.findViewById<Button>(R.id.btnNo).apply {
            text = info.closeBtn
            setOnClickListener {
                // Order matters: closeDialog fires onDialogClose, then onCampaignClose uses the
                // local callback, which survives the state reset.
                dialog.closeDialog()
                callback.onCampaignClose(campaign.type)
            }
        }

        presentedDialog = dialog

        dialog.showFullScreen()
    }

    private fun setWindowConstraints(context: Context, window: Window?) {
        val maxWidth = context.resources.getDimensionPixelSize(R.dimen.system_alert_max_width)
        val horizontalMargin = context.resources.getDimensionPixelSize(R.dimen.system_alert_horizontal_margin)
        // The width is capped by the max width and by the screen width less both margins. For
        // example, a max of 600, a margin of 24 and a 1080 px screen give min(600, 1032) = 600,
        // while a 400 px screen gives 352.
        val resultWidth = min(maxWidth, context.screenWidth - horizontalMargin * 2)
        window?.setLayout(resultWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Open [creative.portrait] with Glide.
     * Image creative is shown once when loaded.
     */
    private fun presentImageCreative(activity: Activity, campaign: Campaign, creative: ImageCreative, loadTimeout: Int? = null, callback: CampaignPresenterCallback, clickListener: () -> Unit) {
        // With no portrait URL this returns without loading or calling any callback. Any earlier
        // dialog has already been closed by presentCampaign.
        val imageUrl = creative.portrait ?: return

        // wait for close button
        val closeBtnTimeout = creative.showButtonTimeout

        // wait while image load
        val isWaitImageResult = Ref.BooleanRef().apply { element = true }
        // Both flags are Refs so the load action and the timeout runnable share them. The timeout
        // clears isWaitImageResult and reads isImpressionShown to decide whether to report a
        // failure.
        val isImpressionShown = Ref.BooleanRef()

        val onImageLoaded = CampaignImageLoadedAction(
            isWaitImageResult,
            isImpressionShown,
            this@SimpleCampaignPresenter,
            campaign,
            callback,
            activity,
            creative,
            closeBtnTimeout,
            clickListener
        )

        // ALL caches both the original download and the decoded result on disk, so later shows of
        // the same URL can skip the network.
        val requestOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)

        Glide.with(activity)
            .asBitmap()
            .load(imageUrl)
            .apply(requestOptions)
            .into(ImageCreativeTarget(onImageLoaded))

        // The timeout is in seconds, so 5 becomes 5000 ms. A null timeout means the image is
        // awaited with no limit.
        loadTimeout?.let {
            // Handler() binds to the calling thread's Looper, so this needs a Looper thread such
            // as the main thread.
            Handler().postDelayed({
                isWaitImageResult.element = false

                // The runnable always fires. It reports "Timeout" only when no impression was
                // recorded by then.
                if (!isImpressionShown.element) {
                    callback.onCampaignImpressionFail(campaign.type, "Timeout")
                }
            }, it * 1000L)
        }
    }

    /**
     * Show [bitmapImage] in Dialog once loaded.
     * Use [creative] to setup close button timeout and background params.
     */
    fun showImageCreative(
        activity: Activity,
        campaign: Campaign,
        creative: ImageCreative,
        bitmapImage: Bitmap,
        closeBtnTimeout: Int,
        callback: CampaignPresenterCallback,
        clickListener: () -> Unit
    ) {
        // A background with opacity below or above 100 gets the popup layout with a dim view. No
        // background, or an opacity of exactly 100, falls back to the fullscreen layout. The !! is
        // needed because background is read twice and cannot be smart-cast.
        val dialog = if (creative.background != null && creative.background!!.opacity != 100) {
            createPopupCreative(activity, creative.background)
        } else {
            createFullscreenCreative(activity)
        }

        dialog.findViewById<ImageView>(R.id.imageView).apply {
            setImageBitmap(bitmapImage)
            setOnClickListener {
                // if click on promo, notification or rate review dialog then close it
                if (campaign is PromoCampaign || campaign is NotificationCampaign || campaign is RateReviewCampaign) {
                    dialog.closeDialog()
                }
                callback.onCampaignClick(campaign.type)
                clickListener()
            }
        }
        val closeButton = dialog.findViewById<View>(R.id.btnClose)
        val contentView = dialog.findViewById<View>(R.id.contentView)
        val dimView = dialog.findViewById<View>(R.id.dimView)

        closeButton.setOnClickListener {
            val creativeAnimator = animator

            // The exit animation needs both views and an animator. If the fullscreen layout lacks
            // contentView or dimView, the dialog closes at once instead.
            if (contentView != null && dimView != null && creativeAnimator != null) {
                creativeAnimator.startExitAnimation(contentView, dimView, CloseDialogAction(this, dialog, callback, campaign))
            } else {
                dialog.closeDialog()
                callback.onCampaignClose(campaign.type)
            }
        }
        // The dialog starts non-cancelable so back and outside touches cannot dismiss it before
        // the close button appears.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // A cancel still goes through closeDialog so presenter state is reset. Like the close
        // button, it fires onCampaignClose.
        dialog.setOnCancelListener {
            dialog.closeDialog()
            callback.onCampaignClose(campaign.type)
        }

        // show close cross on dialog after timeout
        if (closeBtnTimeout == 0) {
            closeButton.isVisible = true
            // Back-cancel is allowed only with isCreativesCancelable or for promo, notification
            // and rate review campaigns. Outside touches stay disabled.
            dialog.setCancelable(isCreativesCancelable || campaign is PromoCampaign || campaign is NotificationCampaign || campaign is RateReviewCampaign)
        } else {
            closeButton.postDelayed({
                closeButton.isVisible = true
                dialog.setCancelable(isCreativesCancelable || campaign is PromoCampaign || campaign is NotificationCampaign || campaign is RateReviewCampaign)
            }, closeBtnTimeout * 1000L)
        }

        // The dialog is stored before showing, so closePresentedDialog can reach it from this
        // point on.
        presentedDialog = dialog

        dialog.showFullScreen()

        // apply window insets to content
        presentedDialog
            ?.findViewById<View>(R.id.content)
            ?.let {
                // Insets are applied through presentedDialog after show. If the dialog was already
                // closed by then, this lookup is skipped.
                it.setupInsets(CloseButtonPaddingAction(it))
            }
    }

    private fun createFullscreenCreative(activity: Activity): Dialog {
        val dialog = createDialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_fullscreen_image)

        return dialog
    }

    private fun createPopupCreative(activity: Activity, background: CreativeBackground?): Dialog {
        val dialog = createDialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            // A transparent window background lets dimView provide the only backdrop.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setContentView(R.layout.dialog_popup_image)
        }

        val dimView = dialog.findViewById<View>(R.id.dimView)
        val contentView = dialog.findViewById<View>(R.id.contentView)

        background?.let { bgParams ->
            val dimColor = bgParams.color?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: Color.BLACK
            // Opacity is a percentage mapped to 0..255 with integer division, so 50 gives 127. A
            // missing, empty or malformed color means black.
            dimView.setBackgroundColor(ColorUtils.setAlphaComponent(dimColor, bgParams.opacity * 255 / 100))
        }

        popupCreativeStyle?.let {
            // App style attributes apply only when a style resource was passed to the constructor.
            applyPopupStyledAttributes(dialog, it)
        }

        // The enter animation starts from a layout listener, so view sizes are known when it runs.
        contentView.addOnLayoutChangeListener(
            EnterAnimationLayoutListener(this, contentView, dimView)
        )

        return dialog
    }

    private fun createDialog(context: Context, @StyleRes themeResId: Int = 0) =
        FullscreenDialog(context, themeResId)

    private fun applyPopupStyledAttributes(dialog: Dialog, styleResId: Int) {
        val a = dialog.context.obtainStyledAttributes(styleResId, R.styleable.PopupCreative)
        // Errors are logged rather than thrown, so the popup still shows with whatever attributes
        // were applied before the failure.
        try {
            a.getDrawable(R.styleable.PopupCreative_closeButtonImage)?.let { drawable ->
                dialog.findViewById<ImageView>(R.id.btnClose)?.setImageDrawable(drawable)
            }
            a.getDrawable(R.styleable.PopupCreative_frameBorderImage)?.let { drawable ->
                dialog.findViewById<ImageView>(R.id.cardFrameView).apply {
                    background = drawable
                    isVisible = true
                }
            }
            // A width of 0, or the attribute being absent, keeps the layout's own width.
            a.getDimensionPixelSize(R.styleable.PopupCreative_popupWidth, 0).let { width ->
                if (width > 0) {
                    dialog.findViewById<View>(R.id.contentView).layoutParams.width = width
                }
            }
            // An absent attribute keeps the layout's own margins.
            a.getDimensionPixelSize(R.styleable.PopupCreative_contentPadding, 0)
                .takeIf { a.hasValue(R.styleable.PopupCreative_contentPadding) }?.let { padding ->
                (dialog.findViewById<View>(R.id.cardView).layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                    marginStart = padding
                    marginEnd = padding
                    topMargin = padding
                    bottomMargin = padding
                }
            }
        } catch (e: Exception) {
            Logger.logError("Error while apply popup style attributes.", e)
        } finally {
            // The TypedArray must be recycled. Doing it in finally covers the error path too.
            a.recycle()
        }
    }

    /**
     * A member extension, usable only where this presenter is in scope. It clears presenter state
     * whichever dialog it is called on.
     */
    fun DialogInterface.closeDialog() {
        try {
            dismiss()

            // onDialogClose runs before the callback is cleared below. It is skipped if dismiss
            // throws.
            presentedCampaignCallback?.onDialogClose()
        } catch (e: Exception) {
            Logger.logError("Error while closing dialog.", e)
        }

        // State is reset even if dismiss or onDialogClose threw, so the presenter never stays
        // stuck as presenting.
        presentedCampaign = null
        presentedCampaignCallback = null
        presentedDialog = null
    }

    // endregion

    // region public methods

    /**
     * Show promo campaign [PromoCampaign] creative.
     *
     * @param activity launching activity (this).
     * @param campaign [PromoCampaign] to show.
     * @param callback callback for campaign events, impression, click, close etc..
     */
    @MainThread
    fun presentPromoCampaign(
        activity: Activity,
        campaign: PromoCampaign,
        timeout: Int? = null,
        callback: CampaignPresenterCallback,
        redirection: (PromoDestination) -> Unit
    ) {
        presentCampaign(activity, campaign, campaign.creative, timeout, callback,
            innerCallback = PromoDestinationClickAction(redirection, campaign))
    }

    /**
     * Show subscription campaign [SubscriptionCampaign] creative.
     *
     * @param activity launching activity (this).
     * @param campaign [SubscriptionCampaign] to show.
     * @param callback callback for campaign events, impression, click, close etc..
     * @param productClickListener handle product click event. Returns clicked product info. (Required)
     *
     * @see CampaignSubscriptionProduct
     */
    @MainThread
    fun presentSubscriptionCampaign(
        activity: Activity,
        campaign: SubscriptionCampaign,
        timeout: Int? = null,
        callback: CampaignPresenterCallback,
        productClickListener: (CampaignProduct) -> Unit
    ) {
        // Only the first product is used. With an empty list this logs and returns before
        // presentCampaign, so any dialog already showing stays open.
        val subscriptionProduct = campaign.products.firstOrNull()
        if (subscriptionProduct == null) {
            val message = "Can't present subscription campaign (${campaign.name}). Product info is missed."
            Logger.logError(message, IllegalArgumentException(message))
            return
        }
        presentCampaign(activity, campaign, campaign.creative, timeout, callback,
            innerCallback = SubscriptionProductClickAction(productClickListener, subscriptionProduct))
    }

    /**
     * Show inApp campaign [InAppCampaign] creative.
     *
     * @param activity launching activity (this).
     * @param campaign [InAppCampaign] to show.
     * @param callback callback for campaign events, impression, click, close etc..
     * @param productClickListener handle product click event. Returns clicked product info. (Required)
     *
     * @see CampaignInAppProduct
     */
    @MainThread
    fun presentInAppCampaign(
        activity: Activity,
        campaign: InAppCampaign,
        timeout: Int? = null,
        callback: CampaignPresenterCallback,
        productClickListener: (CampaignInAppProduct) -> Unit
    ) {
        val inAppProduct = campaign.products.firstOrNull()
        if (inAppProduct == null) {
            val message = "Can't present inApp campaign (${campaign.name}). Product info is missed."
            Logger.logError(message, IllegalArgumentException(message))
            return
        }
        presentCampaign(activity, campaign, campaign.creative, timeout, callback,
            innerCallback = InAppProductClickAction(productClickListener, inAppProduct))
    }

    /**
     * Show notification campaign [NotificationCampaign] creative.
     *
     * @param activity launching activity (this).
     * @param campaign [NotificationCampaign] to show
     * @param callback callback for campaign events, impression, click, close etc..
     */
    @MainThread
    fun presentNotificationCampaign(activity: Activity, campaign: NotificationCampaign, callback: CampaignPresenterCallback, timeout: Int? = null) {
        presentCampaign(activity, campaign, campaign.creative, timeout, callback)
    }

    /**
     * Show rewarded ad campaign [RewardedVideoCampaign] creative.
     *
     * @param activity launching activity (this).
     * @param campaign [RewardedVideoCampaign] to show.
     * @param callback callback for campaign events, impression, click, close etc..
     * @param productClickListener handle product click event. Returns clicked product info. (Required)
     *
     * @see CampaignRewardedProduct
     */
    @MainThread
    fun presentRewardedCampaign(
        activity: Activity,
        campaign: RewardedVideoCampaign,
        timeout: Int? = null,
        callback: CampaignPresenterCallback,
        productClickListener: (CampaignRewardedProduct) -> Unit
    ) {
        val rewardedProduct = campaign.products.firstOrNull()
        if (rewardedProduct == null) {
            val message = "Can't present reward campaign (${campaign.name}). Product info is missed."
            Logger.logError(message, IllegalArgumentException(message))
            return
        }
        presentCampaign(activity, campaign, campaign.creative, timeout, callback,
            innerCallback = RewardedProductClickAction(productClickListener, rewardedProduct))
    }

    /**
     * Show bonus campaign [BonusCampaign] creative.
     *
     * @param activity launching activity (this).
     * @param campaign [BonusCampaign] to show.
     * @param callback callback for campaign events, impression, click, close etc..
     * @param productClickListener handle product click event. Returns clicked product info. (Required)
     *
     * @see CampaignBonusProduct
     */
    @MainThread
    fun presentBonusCampaign(
        activity: Activity,
        campaign: BonusCampaign,
        timeout: Int? = null,
        callback: CampaignPresenterCallback,
        productClickListener: (CampaignProduct) -> Unit
    ) {
        val bonusProduct = campaign.products.firstOrNull()
        if (bonusProduct == null) {
            val message = "Can't present bonus campaign (${campaign.name}). Product info is missed."
            Logger.logError(message, IllegalArgumentException(message))
            return
        }
        presentCampaign(activity, campaign, campaign.creative, timeout, callback,
            innerCallback = BonusProductClickAction(productClickListener, bonusProduct))
    }

    /**
     * Show mixed campaign [MixedCampaign] creative.
     *
     * @param activity launching activity (this).
     * @param campaign [MixedCampaign] to show.
     * @param callback callback for campaign events, impression, click, close etc..
     * @param productClickListener handle product click event. Returns clicked product info. (Required)
     *
     * @see CampaignProduct
     */
    @MainThread
    fun presentMixedCampaign(
        activity: Activity,
        campaign: MixedCampaign,
        timeout: Int? = null,
        callback: CampaignPresenterCallback,
        productClickListener: (CampaignProduct) -> Unit
    ) {
        val mixedProduct = campaign.products.firstOrNull()
        if (mixedProduct == null) {
            val message = "Can't present mixed campaign (${campaign.name}). Product info is missed."
            Logger.logError(message, IllegalArgumentException(message))
            return
        }
        presentCampaign(activity, campaign, campaign.creative, timeout, callback,
            innerCallback = ProductClickAction(productClickListener, mixedProduct))
    }

    /**
     * Show rate review campaign [RateReviewCampaign] creative.
     *
     * @param activity launching activity (this).
     * @param campaign [RateReviewCampaign] to show
     * @param callback callback for campaign events, impression, click, close etc..
     */
    @MainThread
    fun presentRateReviewCampaign(activity: Activity, campaign: RateReviewCampaign, callback: CampaignPresenterCallback, timeout: Int? = null) {
        presentCampaign(activity, campaign, campaign.creative, timeout, callback)
    }

    /**
     * Close currently presented dialog.
     */
    @MainThread
    fun closePresentedDialog() {
        // Does nothing when no dialog is stored.
        presentedDialog?.closeDialog()
    }

    // endregion
}
