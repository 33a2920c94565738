package lto

import com.talvotix.sdk.model.LtoInfo

internal class ProductPurchaseStopFilter(private val owner: LtoManager, private val productId: String) : (LtoInfo) -> Boolean {
    override fun invoke(ltoInfo: LtoInfo): Boolean {
        // Missing context means no stop on purchase, so only purchaseLimitFilter can return true.
        val stopOnProductPurchase = ltoInfo.campaign?.ltoContext?.stopOnProductPurchase ?: false
        return owner.purchaseLimitFilter(ltoInfo) || (stopOnProductPurchase &&
                ltoInfo.campaign?.let { owner.getProductIds(it)?.contains(productId) } ?: false)
    }
}
