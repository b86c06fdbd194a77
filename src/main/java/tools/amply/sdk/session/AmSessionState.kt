package tools.amply.sdk.session

/**
 * A session goes EMPTY, INITIALIZATION, READY, then FINISHED once stopped.
 */
enum class AmSessionState {
    EMPTY,
    INITIALIZATION,
    READY,
    ACTIVATED,
    FINISHED,
}
