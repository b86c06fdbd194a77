/*
 * Drives the SDK end to end on the JVM. A local server serves campaigns from a file, and the SDK
 * is pointed at that server. A Robolectric activity's lifecycle then opens a session and later
 * closes it. In between, the run tracks events and prints callbacks, data set snapshots, recent
 * events and the requests the server recorded. pause and waitFor keep idling the main looper so
 * that work posted there gets run.
 */
package tools.amply.sdk.example

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.os.Looper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import tools.amply.sdk.Amply
import tools.amply.sdk.config.AmplyConfigBuilder
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.stubs.StubApiServer

/**
 * The app's part, under Robolectric: starts the stand-in API server with campaigns.json, starts the
 * SDK, brings an activity to the foreground, tracks events, prints what comes back, then closes the
 * app. Run with `mvn -q test -Pexample` (see README).
 */
@RunWith(RobolectricTestRunner::class)
class AmplyExample {

    @Test
    fun run() {
        // The campaigns file path comes from the amply.example.campaigns system property; when it
        // is unset, File(null) throws before anything starts.
        val server = StubApiServer(File(System.getProperty("amply.example.campaigns")), APP_ID, PUBLIC_KEY, SECRET_KEY).start()
        // ApiClient reads this property on every request, so it must be set before the SDK makes
        // its first call.
        System.setProperty("amply.api.url", server.baseUrl)
        val application = RuntimeEnvironment.getApplication()
        application.applicationInfo.flags = application.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE

        val config = AmplyConfigBuilder().apply {
            api {
                appId = APP_ID
                apiKeyPublic = PUBLIC_KEY
                apiKeySecret = SECRET_KEY
            }
        }.build()
        val amply = Amply(config, application)
        amply.registerDeepLinkListener { url, info ->
            println("deep link: $url $info")
            true
        }
        amply.setSystemEventsListener { event -> println("system event: ${event.name} ${event.properties}") }

        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // waitFor gives up silently after 10 seconds, so the run goes on even if no session
        // request arrives.
        waitFor { server.sessionRequests.isNotEmpty() }
        pause(1500)

        amply.track("purchase", mapOf("sku" to "gold", "price" to 4.99))
        repeat(3) {
            // it counts from 0, so levels 1, 2 and 3 are tracked, 300 ms apart.
            amply.track("level_up", mapOf("level" to it + 1))
            pause(300)
        }
        pause(1500)
        // When no dialog was ever shown, the latest dialog is null and this prints false.
        println("rate review dialog shown: ${ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true}")

        runBlocking {
            listOf(
                DataSetType.Device,
                DataSetType.User,
                DataSetType.Session,
                DataSetType.fromString("@triggeredEvent", mapOf("eventName" to "level_up"))!!,
                DataSetType.fromString("@events", mapOf("data" to listOf(mapOf("name" to "purchase"))))!!,
            ).forEach { println("snapshot $it: ${amply.getDataSetSnapshot(it)}") }
            amply.getRecentEvents(5).forEach { println("recent event: ${it.name} ${it.type} ${it.timestamp}") }
        }
        println("server recorded ${server.sessionRequests.size} session requests so far")

        // With this the only activity, stopping it sends 200 and destroying it sends 202, which
        // closes the session.
        activity.pause().stop()
        pause(500)
        activity.destroy()
        val requests = server.sessionRequests.size
        // Counting first makes the wait end only on a request sent after destroy.
        waitFor { server.sessionRequests.size > requests }
        pause(500)
        // last() throws if the server never recorded a session request.
        println("final session request: ${server.sessionRequests.last()}")
        server.stop()
    }

    /** Lets the main looper run (dialogs, the review flow) while the SDK works on its own threads. */
    private fun pause(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // The condition is checked before each 100 ms pause, so a condition that is already true
        // returns at once.
        while (!condition() && System.currentTimeMillis() < end) pause(100)
    }

    private companion object {
        const val APP_ID = "example-app"
        const val PUBLIC_KEY = "example-public-key"
        const val SECRET_KEY = "example-secret-key"
    }
}
