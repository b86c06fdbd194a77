package tools.amply.sdk.actions

import android.content.Intent

/**
 * Puts each entry of data on the intent as an extra; types other than String, Int, Long, Double,
 * Float and Boolean are put as their toString().
 */
fun Intent.attach(data: Map<String, Any>) {
    data.forEach { (key, value) ->
        when (value) {
            is String -> putExtra(key, value)
            is Int -> putExtra(key, value)
            is Long -> putExtra(key, value)
            is Double -> putExtra(key, value)
            is Float -> putExtra(key, value)
            is Boolean -> putExtra(key, value)
            else -> putExtra(key, value.toString())
        }
    }
}
