package tools.amply.sdk.datasets

import android.app.Application
import com.google.android.gms.appset.AppSet
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.android.gms.tasks.Tasks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

/**
 * Reads the app set id through Play services.
 */
class AppIdClient(private val application: Application) {

    /**
     * The app set id, or null without Play services, on any failure or after a timeout. The task
     * is awaited on the IO dispatcher.
     */
    suspend fun getAppSetId(): String? = withContext(Dispatchers.IO) {
        try {
            // Without Play services the client falls back to a locally made id; null is given
            // instead.
            val availability = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(application)
            if (availability != ConnectionResult.SUCCESS) return@withContext null
            val task = AppSet.getClient(application).appSetIdInfo
            Tasks.await(task, TIMEOUT_SECONDS, TimeUnit.SECONDS).id
        } catch (e: Throwable) {
            null
        }
    }

    private companion object {
        const val TIMEOUT_SECONDS = 5L
    }
}
