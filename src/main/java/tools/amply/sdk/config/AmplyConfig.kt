package tools.amply.sdk.config

/**
 * Immutable configuration for connecting to Amply services.
 *
 * @property appId Application identifier.
 * @property apiKeyPublic Public API key.
 * @property apiKeySecret Secret API key.
 * @property defaultConfig Optional default configuration.
 */
class AmplyConfig internal constructor(
    val appId: String,
    val apiKeyPublic: String,
    val apiKeySecret: String,
    val defaultConfig: String?
)
