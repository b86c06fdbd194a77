package tools.amply.sdk.datasets

/**
 * Device properties written at each session start. The ids may block, so they are suspend and
 * give null when unavailable.
 */
interface DeviceDataSet {
    val store: String

    fun getDeviceModel(): String
    fun getPlatform(): Platform
    suspend fun getAdId(): String?
    suspend fun getVendorIdentifier(): String?
    fun getDeviceType(): String
    fun getLanguageTag(): String
    fun getLocaleTag(): String
    fun getOsVersionNormalized(): Long
    fun getAppVersionName(): String
    fun getAppVersionNormalized(): Long
    fun getSdkVersionNormalized(): Long
}
