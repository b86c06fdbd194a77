package tools.amply.sdk.time

/**
 * Process-wide holder of the time manager; the AmplySDK initialized last sets it.
 */
internal object Time {
    @Volatile
    private var manager: TimeSyncManagerInterface? = null

    fun setManager(m: TimeSyncManagerInterface) {
        manager = m
    }
}
