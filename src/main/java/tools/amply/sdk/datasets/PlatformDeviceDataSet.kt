package tools.amply.sdk.datasets

import android.app.Application
import android.content.res.Configuration
import android.os.Build
import tools.amply.sdk.core.AmplySDKInterface
import tools.amply.sdk.utils.VersionUtils
import java.util.Locale

/**
 * Reads device properties from the Android device and the app's package.
 */
class PlatformDeviceDataSet(
    private val application: Application,
    private val advertisingClient: AdvertisingClient,
    private val appIdClient: AppIdClient,
) : DeviceDataSet {

    /**
     * The installer's package name (e.g. "com.android.vending"), or "unknown" when it can't be read.
     */
    override val store: String
        get() = try {
            val packageName = application.packageName
            val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                application.packageManager.getInstallSourceInfo(packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                application.packageManager.getInstallerPackageName(packageName)
            }
            installer ?: UNKNOWN_STORE
        } catch (e: Exception) {
            UNKNOWN_STORE
        }

    override fun getDeviceModel(): String = Build.MODEL ?: ""

    override fun getPlatform(): Platform = Platform.ANDROID

    override suspend fun getAdId(): String? = advertisingClient.getAdId()

    override suspend fun getVendorIdentifier(): String? = appIdClient.getAppSetId()

    /**
     * "tv", "watch", "car", "tablet" (smallest width 600dp and more) or "phone".
     */
    override fun getDeviceType(): String {
        val configuration = application.resources.configuration
        return when (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) {
            Configuration.UI_MODE_TYPE_TELEVISION -> "tv"
            Configuration.UI_MODE_TYPE_WATCH -> "watch"
            Configuration.UI_MODE_TYPE_CAR -> "car"
            else -> if (configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP) "tablet" else "phone"
        }
    }

    /**
     * The locale's language, e.g. "en".
     */
    override fun getLanguageTag(): String = locale().language

    /**
     * The locale as a BCP 47 tag, e.g. "en-US".
     */
    override fun getLocaleTag(): String = locale().toLanguageTag()

    override fun getOsVersionNormalized(): Long =
        VersionUtils.normalizeVersion(Build.VERSION.RELEASE ?: "")

    /**
     * The app's versionName; "" when it can't be read.
     */
    override fun getAppVersionName(): String = try {
        @Suppress("DEPRECATION")
        application.packageManager.getPackageInfo(application.packageName, 0).versionName
    } catch (e: Exception) {
        null
    } ?: ""

    /**
     * The app's versionName normalized; 0 when it can't be read.
     */
    override fun getAppVersionNormalized(): Long =
        VersionUtils.normalizeVersion(getAppVersionName())

    override fun getSdkVersionNormalized(): Long =
        VersionUtils.normalizeVersion(AmplySDKInterface.VERSION)

    private fun locale(): Locale {
        val configuration = application.resources.configuration
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.locales.get(0) ?: Locale.getDefault()
        } else {
            @Suppress("DEPRECATION")
            configuration.locale ?: Locale.getDefault()
        }
    }

    private companion object {
        const val UNKNOWN_STORE = "unknown"
        const val TABLET_MIN_WIDTH_DP = 600
    }
}
