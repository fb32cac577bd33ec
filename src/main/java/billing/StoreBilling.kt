/*
 * Routes billing method calls to the shared StoreClient: "purchases" returns the owned products,
 * and "purchase" is true only for a non-empty product that the client accepts.
 */
package billing

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

fun storeBillingCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
        "purchases" -> result.success(StoreClient.instance.ownedProducts())
        "purchase" -> {
            val product = call.argument<String>("product")
            result.success(!product.isNullOrEmpty() && StoreClient.instance.purchase(product))
        }
        else -> result.notImplemented()
    }
}
