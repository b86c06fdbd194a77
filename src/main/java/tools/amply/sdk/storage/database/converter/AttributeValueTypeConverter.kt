package tools.amply.sdk.storage.database.converter

import androidx.room.TypeConverter
import tools.amply.sdk.storage.database.entity.AttributeValueType

/**
 * Stores a value type as its enum name, the form EventQueryBuilder and EventDao compare with.
 */
class AttributeValueTypeConverter {
    @TypeConverter
    fun fromValueType(type: AttributeValueType): String = type.name

    @TypeConverter
    fun toValueType(value: String): AttributeValueType = AttributeValueType.valueOf(value)
}
