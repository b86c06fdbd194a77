/*
 * Checks that fromString maps each data-set name, together with its optional context map, to the
 * matching DataSetType, and gives null for an unknown name.
 */
package tools.amply.sdk.datasets

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import tools.amply.sdk.datasets.DataSetType.Companion.fromString
import tools.amply.sdk.datasets.DataSetType.TriggeredEvent.CountStrategy
import tools.amply.sdk.events.EventType

class DataSetTypeTest {
    /**
     * Params as the context maps carry them: each one is a name/value map, expected back as
     * Param("sku", "gold").
     */
    private val params = listOf(mapOf("name" to "sku", "value" to "gold"))

    @Test
    fun givesEachTypeForItsName() {
        assertEquals(DataSetType.Device, fromString("@device"))
        assertEquals(DataSetType.User, fromString("@user"))
        assertEquals(DataSetType.Session, fromString("@session"))
        // countStrategy "session" must map to CountStrategy.SESSION, and type "custom" must map to
        // EventType.CUSTOM.
        assertEquals(
            DataSetType.TriggeredEvent("purchase", listOf(DataSetType.Param("sku", "gold")), CountStrategy.SESSION),
            fromString("@triggeredEvent", mapOf("eventName" to "purchase", "params" to params, "countStrategy" to "session")),
        )
        assertEquals(
            DataSetType.Events(listOf(DataSetType.Events.Event("level_up", EventType.CUSTOM, listOf(DataSetType.Param("sku", "gold"))))),
            fromString("@events", mapOf("data" to listOf(mapOf("name" to "level_up", "type" to "custom", "params" to params)))),
        )
    }

    @Test
    fun givesNullForAnUnknownName() {
        assertNull(fromString("@unknown"))
    }
}
