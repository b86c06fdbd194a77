/*
 * Builds a raw query that counts events by name, optionally limited to a session and to given
 * attribute values, which are inlined as SQL literals rather than bound.
 */
package tools.amply.sdk.storage.database.dao

import androidx.room.RoomRawQuery

/**
 * Вспомогательный класс для построения сложных динамических SQL-запросов к таблице событий.
 */
object EventQueryBuilder {

    /**
     * Doubling each single quote keeps a value inside its SQL string literal, e.g. it's becomes
     * 'it''s'.
     */
    private fun escape(value: String): String = value.replace("'", "''")

    /**
     * Строит SQL-запрос для подсчета событий с заданными параметрами.
     */
    fun buildEventCountQuery(
        name: String,
        attributes: Map<String, Any>,
        sessionId: String? = null
    ): RoomRawQuery {
        val query = StringBuilder()

        if (attributes.isEmpty()) {
            query.append("SELECT COUNT(*) FROM events WHERE event_name = '${escape(name)}'")
            sessionId?.let { query.append(" AND session_id = '${escape(it)}'") }
        } else {
            query.append("SELECT COUNT(*) FROM (")
            query.append("  SELECT e.id FROM events e JOIN event_attributes a ON e.id = a.event_id ")
            query.append("  WHERE e.event_name = '${escape(name)}' AND (")

            // Int is compared as a LONG value and Float as a DOUBLE; Booleans become 1 or 0, and
            // any other type throws IllegalArgumentException.
            attributes.entries.forEachIndexed { index, (key, value) ->
                val condition = when (value) {
                    is String -> "(a.attribute_key = '${escape(key)}' AND a.value_type = 'STRING' AND a.string_value = '${escape(value)}')"
                    is Long, is Int -> "(a.attribute_key = '${escape(key)}' AND a.value_type = 'LONG' AND a.long_value = ${(value as Number).toLong()})"
                    is Double, is Float -> "(a.attribute_key = '${escape(key)}' AND a.value_type = 'DOUBLE' AND a.double_value = ${(value as Number).toDouble()})"
                    is Boolean -> "(a.attribute_key = '${escape(key)}' AND a.value_type = 'BOOLEAN' AND a.boolean_value = ${if (value) 1 else 0})"
                    else -> throw IllegalArgumentException("Unsupported attribute type for query: ${value::class.qualifiedName}")
                }
                if (index > 0) query.append(" OR ")
                query.append(condition)
            }

            sessionId?.let { query.append(" AND session_id = '${escape(it)}' ") }
            // Each joined row holds one attribute, hence the ORs; keeping only ids with as many
            // matched rows as attributes requires all of them: for {plan="pro", level=3}, an event
            // matching both counts 2 and stays, one matching only plan counts 1 and is dropped.
            query.append("  ) GROUP BY e.id HAVING COUNT(e.id) = ${attributes.size}")
            query.append(")")
        }

        return RoomRawQuery(query.toString())
    }
}
