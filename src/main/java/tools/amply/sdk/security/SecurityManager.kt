/*
 * Builds the four headers each API request carries: app id, public key, a timestamp and an
 * HMAC-SHA256 signature keyed with the secret key. The timestamp is read anew on every call, so
 * each call yields its own signature.
 */
package tools.amply.sdk.security

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.datetime.Clock
import tools.amply.sdk.core.AmplyConfig

/**
 * Signs requests with the config's secret key: the signature is the lowercase hex HMAC-SHA256 of
 * "method\npath\ntimestamp\nbody", where timestamp is epoch milliseconds from the device clock.
 */
class SecurityManager(
    private val config: AmplyConfig
) : SecurityManagerInterface {

    companion object {
        private const val HEADER_APP_ID = "X-Amply-App-Id"
        private const val HEADER_API_KEY = "X-Amply-Api-Key"
        private const val HEADER_TIMESTAMP = "X-Amply-Timestamp"
        private const val HEADER_SIGNATURE = "X-Amply-Signature"
        private const val HMAC_ALGORITHM = "HmacSHA256"
    }

    override fun headers(method: String, path: String, body: String): Map<String, String> {
        val timestamp = Clock.System.now().toEpochMilliseconds().toString()
        return mapOf(
            HEADER_APP_ID to config.appId,
            HEADER_API_KEY to config.apiKeyPublic,
            HEADER_TIMESTAMP to timestamp,
            HEADER_SIGNATURE to sign("$method\n$path\n$timestamp\n$body"),
        )
    }

    private fun sign(data: String): String {
        val mac = Mac.getInstance(HMAC_ALGORITHM)
        mac.init(SecretKeySpec(config.apiKeySecret.toByteArray(), HMAC_ALGORITHM))
        // Each byte becomes two lowercase hex digits (byte -1 gives "ff"), so the 32-byte digest
        // yields 64 characters; a GET to /campaigns signs "GET\n/campaigns\n<timestamp>\n" with an
        // empty body.
        return mac.doFinal(data.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
