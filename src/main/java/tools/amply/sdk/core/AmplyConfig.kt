/*
 * Plain holder of the API credentials and an optional install date.
 */
package tools.amply.sdk.core

data class AmplyConfig(
    val appId: String,
    val apiKeyPublic: String,
    val apiKeySecret: String,
    val installDate: Long? = null
)
