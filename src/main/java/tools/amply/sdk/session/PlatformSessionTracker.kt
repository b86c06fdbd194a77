package tools.amply.sdk.session

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.onSubscription

/**
 * Follows the activity lifecycle: 101 when the app comes to the foreground with no session open,
 * 200 when its last started activity stops, 202 when its last activity is destroyed (not for a
 * configuration change). Activities are held weakly.
 */
class PlatformSessionTracker : SessionTracker, Application.ActivityLifecycleCallbacks {

    /** Codes for the collectors subscribed when each is sent; nothing is replayed. */
    private val codes = MutableSharedFlow<Int>(extraBufferCapacity = Channel.UNLIMITED)

    /**
     * Codes sent while nobody collected (e.g. the 101 sent before SessionManager subscribes on
     * its IO scope); handed once, in order, to the first collector.
     */
    private val pendingCodes = ArrayList<Int>()

    // Lifecycle callbacks run on the main thread, so these need no locking.
    private var createdActivities = 0
    private var startedActivities = 0
    private var sessionOpen = false

    private var resumedActivityRef: WeakReference<Activity>? = null
    private var foregroundActivityRef: WeakReference<Activity>? = null

    /** The activity currently resumed, if any. */
    val resumedActivity: Activity?
        get() = resumedActivityRef?.get()

    /** The activity last started and not yet stopped, if any. */
    val foregroundActivity: Activity?
        get() = foregroundActivityRef?.get()

    fun init(application: Application) {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun state(): Flow<Int> = codes.onSubscription {
        val pending = synchronized(pendingCodes) {
            pendingCodes.toList().also { pendingCodes.clear() }
        }
        pending.forEach { emit(it) }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        createdActivities++
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        foregroundActivityRef = WeakReference(activity)
        // A new session starts only after the previous one was stopped with 202.
        if (!sessionOpen) {
            sessionOpen = true
            send(SessionTracker.START)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        resumedActivityRef = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        if (resumedActivityRef?.get() === activity) resumedActivityRef = null
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedActivities > 0) startedActivities--
        if (foregroundActivityRef?.get() === activity) foregroundActivityRef = null
        if (startedActivities == 0 && sessionOpen && !activity.isChangingConfigurations) {
            send(SessionTracker.MAY_STOP)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        if (createdActivities > 0) createdActivities--
        if (createdActivities == 0 && sessionOpen && !activity.isChangingConfigurations) {
            sessionOpen = false
            send(SessionTracker.STOP)
        }
    }

    // Under the lock, so a code is either pending when a collector subscribes or sent to it.
    private fun send(code: Int) {
        synchronized(pendingCodes) {
            if (codes.subscriptionCount.value == 0) pendingCodes.add(code) else codes.tryEmit(code)
        }
    }
}
