package tools.amply.sdk.datasets

/**
 * The device's platform; stored lowercased ("android").
 */
enum class Platform {
    ANDROID,
}
