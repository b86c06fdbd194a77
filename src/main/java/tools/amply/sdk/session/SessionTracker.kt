package tools.amply.sdk.session

import kotlinx.coroutines.flow.Flow

/**
 * Source of the app lifecycle codes SessionManager reacts to: 101 start, 200 may stop, 202 stop.
 */
interface SessionTracker {
    fun state(): Flow<Int>

    companion object {
        const val START = 101
        const val MAY_STOP = 200
        const val STOP = 202
    }
}
