package tools.amply.sdk.time

/**
 * Clock corrected by the offset to the server's clock.
 */
interface TimeSyncManagerInterface {
    /** Epoch milliseconds on the server's clock. */
    fun now(): Long

    /** Records the offset between serverTimeMs and the device clock. */
    suspend fun sync(serverTimeMs: Long)
}
