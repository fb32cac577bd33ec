// Stand-in for the app store's billing: owns nothing, completes no purchase.
package billing

open class StoreClient {
    open fun ownedProducts() = emptyList<String>()

    open fun purchase(product: String) = false

    companion object {
        var instance = StoreClient()
    }
}
