package tools.amply.sdk.session

/**
 * The state a finished session was last in.
 */
internal data class PreviousSessionState(
    val state: AmSessionState,
)
