/*
 * Shows the in-app review flow on whichever activity is currently visible. execute prefers the
 * resumed activity, falls back to the foreground one, and runs launchRateReview on the main
 * thread. From any other thread it posts the work through a handler. Debuggable builds show an
 * explanatory dialog and run FakeReviewManager, while other builds create the real ReviewManager.
 * Both paths go through requestReviewFlow, which first requests ReviewInfo, then launches the flow
 * and logs each outcome.
 */
package tools.amply.sdk.actions

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager

import java.lang.ref.WeakReference

import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.rules.RuleInterface
import tools.amply.sdk.session.PlatformSessionTracker

class PlatformRateReviewAction(
    override val id: String,
    override val rules: RuleInterface?,
    override val dataSets: List<DataSetType>,
    override val data: Map<String, Any>,
    private val sessionTracker: PlatformSessionTracker,
    private val context: Context,
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
) : Action {
    override val type: ActionType = ActionType.RATE_REVIEW

    override fun execute() {
        val hostActivity = sessionTracker.resumedActivity ?: sessionTracker.foregroundActivity
        if (hostActivity == null) {
            Log.w(TAG, "Skipping rate review action: no foreground activity available.")
            return
        }

        // When already on the main thread, the launch happens immediately with no posting.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            launchRateReview(hostActivity)
        } else {
            // Only a weak reference is captured, so the queued runnable does not keep the activity
            // alive. If the activity is collected before the runnable runs, the launch is skipped.
            val weakActivity = WeakReference(hostActivity)
            mainHandler.post {
                val activity = weakActivity.get()
                if (activity == null) {
                    Log.w(TAG, "Skipping rate review action: host activity became unavailable.")
                    return@post
                }
                launchRateReview(activity)
            }
        }
    }

    private fun launchRateReview(host: Activity) {
        val isDebuggable = context.applicationInfo.isDebuggable
        // The dialog and the fake flow start back to back. The fake flow does not wait for a
        // button press, and both buttons only dismiss the dialog.
        if (isDebuggable) {
            Log.i(TAG, "Using FakeReviewManager (debuggable build)")
            showDebugRateReviewDialog(host)
            launchFakeReview(host)
            return
        }

        // A failure while creating the manager is logged and swallowed. requestReviewFlow is
        // called only with a manager that was created successfully.
        runCatching {
            Log.i(TAG, "Requesting rate review flow for ${host.javaClass.simpleName}")
            ReviewManagerFactory.create(context)
        }.onSuccess { manager ->
            requestReviewFlow(manager, host)
        }.onFailure { error ->
            Log.e(TAG, "Unable to create review manager", error)
        }
    }

    private fun requestReviewFlow(manager: ReviewManager, host: Activity) {
        // Both listeners are registered against host, so the Tasks API treats them as
        // activity-scoped.
        manager.requestReviewFlow().addOnCompleteListener(host) { request ->
            if (request.isSuccessful) {
                // The ReviewInfo from a successful request goes straight into launchReviewFlow on
                // the same manager and host.
                val reviewInfo = request.result
                Log.i(TAG, "Rate review info received, launching dialog")
                manager.launchReviewFlow(host, reviewInfo).addOnCompleteListener(host) { flow ->
                    if (flow.isSuccessful) {
                        Log.i(TAG, "Rate review flow completed successfully")
                    } else {
                        Log.w(TAG, "Rate review flow finished with error: ${flow.exception?.message}")
                    }
                }
            } else {
                Log.w(TAG, "Rate review info request failed: ${request.exception?.message}")
            }
        }
    }

    private fun launchFakeReview(host: Activity) {
        Log.i(TAG, "Falling back to FakeReviewManager for debugging")
        val fakeManager = FakeReviewManager(context)
        requestReviewFlow(fakeManager, host)
    }

    private fun showDebugRateReviewDialog(host: Activity) {
        // A finishing activity cannot show a dialog, so only the dialog is skipped;
        // launchFakeReview still runs afterwards.
        if (host.isFinishing) {
            Log.w(TAG, "Skipping debug rate review dialog: host activity is finishing.")
            return
        }

        AlertDialog.Builder(host)
            .setTitle("Rate review (debug)")
            .setMessage(
                buildString {
                    append("Play Store review UI is not available in this environment.\n\n")
                    append("Showing the fake review flow because the application is running a debuggable build. Continue to simulate a successful submission.")
                },
            )
            .setPositiveButton("Continue") { dialog, _ -> dialog.dismiss() }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
            .setCancelable(true)
            .show()
    }

    /**
     * Masks FLAG_DEBUGGABLE out of flags; any nonzero result means the app is debuggable.
     */
    private val ApplicationInfo.isDebuggable: Boolean
        get() = (flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    companion object {
        private const val TAG = "AmplyRateReview"
    }
}
