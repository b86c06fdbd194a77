/*
 * Checks that normalizeVersion turns a version string into a Long that orders numerically, part by
 * part.
 */
package tools.amply.sdk.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import tools.amply.sdk.utils.VersionUtils.normalizeVersion

class VersionUtilsTest {
    @Test
    fun ordersVersionsPartByPart() {
        assertTrue(normalizeVersion("1.10.0") > normalizeVersion("1.9.9"))
    }

    @Test
    fun takesShortAndOddVersions() {
        // Missing parts count as zero, a -beta suffix is ignored, and empty or non-numeric text
        // gives 0.
        assertEquals(normalizeVersion("2.0.0"), normalizeVersion("2"))
        assertEquals(normalizeVersion("1.2.3"), normalizeVersion("1.2.3-beta"))
        assertEquals(0L, normalizeVersion(""))
        assertEquals(0L, normalizeVersion("abc"))
    }
}
