package tools.amply.sdk.utils

import java.util.Locale

object PlatformUtils {
    /**
     * The country of the device's default locale, e.g. "US"; empty when the locale has none.
     */
    fun country(): String = Locale.getDefault().country
}
