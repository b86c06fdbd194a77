package tools.amply.sdk.config

/**
 * Receiver of [AmplyConfigBuilder.api]; unset keys stay null and make build() fail.
 */
class AmplyApiBuilder {
    var appId: String? = null
    var apiKeyPublic: String? = null
    var apiKeySecret: String? = null
}
