package tools.amply.sdk.network

// Represents the outcome of the session update operation.
sealed class UpdateSessionResult {
    data class Success(val serverTimeMs: Long) : UpdateSessionResult()
    /**
     * Carries no detail, so one shared instance serves every failure.
     */
    data object Error : UpdateSessionResult()
}
