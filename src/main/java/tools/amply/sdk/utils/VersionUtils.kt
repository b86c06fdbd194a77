package tools.amply.sdk.utils

object VersionUtils {
    private const val PART_LIMIT = 999L
    private const val MAJOR_LIMIT = Long.MAX_VALUE / 1_000_000 - 1

    /**
     * A dotted version as one comparable number: major * 1_000_000 + minor * 1_000 + patch.
     * Each part is its leading digits (minor and patch capped at 999); missing or non-numeric
     * parts count as 0 and parts past the third are ignored, so "2" == "2.0.0" and
     * "1.10.0" > "1.9.9".
     */
    fun normalizeVersion(version: String): Long {
        val parts = version.trim().split(".")
        val major = part(parts, 0).coerceAtMost(MAJOR_LIMIT)
        val minor = part(parts, 1).coerceAtMost(PART_LIMIT)
        val patch = part(parts, 2).coerceAtMost(PART_LIMIT)
        return major * 1_000_000 + minor * 1_000 + patch
    }

    private fun part(parts: List<String>, index: Int): Long {
        val digits = parts.getOrNull(index)?.trim()?.takeWhile { it in '0'..'9' } ?: return 0
        return digits.toLongOrNull() ?: 0
    }
}
