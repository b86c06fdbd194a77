package tools.amply.sdk.datasets

import android.app.Application
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the Google advertising id through Play services.
 */
class AdvertisingClient(private val application: Application) {

    /**
     * The advertising id, or null without Play services or on any failure. The lookup blocks, so
     * it runs on the IO dispatcher.
     */
    suspend fun getAdId(): String? = withContext(Dispatchers.IO) {
        try {
            AdvertisingIdClient.getAdvertisingIdInfo(application).id
        } catch (e: Throwable) {
            null
        }
    }
}
