package tools.amply.sdk.security

/**
 * Credentials each API request carries. The secret key only signs; it is never sent.
 */
interface SecurityManagerInterface {

    /**
     * Headers for one request: app id, public key, timestamp and an HMAC-SHA256 signature over
     * method, path, timestamp and body.
     */
    fun headers(method: String, path: String, body: String = ""): Map<String, String>
}
