package tools.amply.sdk.config

/**
 * DSL builder for [AmplyConfig].
 *
 * Actual validation happens in [build].
 */
class AmplyConfigBuilder {

    /**
     * Stays null until api() runs, so build() fails unless api() was called with all three keys
     * set.
     */
    private var appId: String? = null
    private var apiKeyPublic: String? = null
    private var apiKeySecret: String? = null
    var defaultConfig: String? = null

    /**
     *
     * **Example:**
     * ```
     *  val options = AmplyConfigBuilder().apply {
     *      api {
     *          appId = "id"
     *          apiKeyPublic = "public"
     *          apiKeySecret = "secret"
     *       }
     *   }
     * ```
     *
     * */
    fun api(block: AmplyApiBuilder.() -> Unit) = AmplyApiBuilder().apply(block).also {
        // Each api() call replaces all three keys with that block's values, so the last call wins.
        this.appId = it.appId
        this.apiKeyPublic = it.apiKeyPublic
        this.apiKeySecret = it.apiKeySecret
    }

    /**
     * Build final immutable config.
     *
     * @throws IllegalArgumentException if mandatory keys are missing.
     *
     * @see AmplyConfig
     */
    fun build(): AmplyConfig = AmplyConfig(
        appId = requireNotNull(this.appId) { "Amply appId must be not null" },
        apiKeyPublic = requireNotNull(this.apiKeyPublic) { "Amply apiKeyPublic must be not null" },
        apiKeySecret = requireNotNull(this.apiKeySecret) { "Amply apiKeySecret must be not null" },
        defaultConfig = this.defaultConfig
    )
}
