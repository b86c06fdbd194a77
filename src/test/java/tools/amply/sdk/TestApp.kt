package tools.amply.sdk

import android.app.Activity
import android.os.Looper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import tools.amply.sdk.config.AmplyConfigBuilder
import tools.amply.sdk.storage.PlatformDatabaseBuilderProvider
import tools.amply.sdk.storage.SessionStorage
import tools.amply.sdk.storage.database.getAppDatabase
import tools.amply.sdk.stubs.StubApiServer

/**
 * The app's side for the tests: the stand-in API server with the given campaigns, the SDK started as
 * an app starts it, and an activity to bring to the foreground.
 */
class TestApp(campaignsJson: String = """{"campaigns": []}""", secretKey: String = SECRET_KEY) {
    val server = StubApiServer(
        File.createTempFile("campaigns", ".json").apply { writeText(campaignsJson) },
        APP_ID,
        PUBLIC_KEY,
        SECRET_KEY,
    ).start()

    init {
        System.setProperty("amply.api.url", server.baseUrl)
    }

    val application = RuntimeEnvironment.getApplication()

    val amply = Amply(
        AmplyConfigBuilder().apply {
            api {
                appId = APP_ID
                apiKeyPublic = PUBLIC_KEY
                apiKeySecret = secretKey
            }
        }.build(),
        application,
    )

    /** The SDK's database, read as the SDK reads it. */
    internal val storage by lazy { SessionStorage(getAppDatabase(PlatformDatabaseBuilderProvider(application).provide()), "") }

    private var activity: ActivityController<Activity>? = null

    /** Creates, starts and resumes an activity: the app comes to the foreground. */
    fun foreground(): ActivityController<Activity> =
        Robolectric.buildActivity(Activity::class.java).setup().also { activity = it }

    /**
     * Closes the app and waits until its sessions are submitted, so that no later send of this SDK
     * reaches another test's server (the API setting is global).
     */
    fun close() {
        activity?.takeUnless { it.get().isDestroyed }?.pause()?.stop()?.destroy()
        waitFor { runBlocking { storage.getNotReportedSessions() }.isEmpty() }
        server.stop()
    }

    companion object {
        const val APP_ID = "test-app"
        const val PUBLIC_KEY = "test-public-key"
        const val SECRET_KEY = "test-secret-key"
    }
}

/** Lets the main looper run while the SDK works on its own threads, until [condition] holds. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) return false
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    return true
}
