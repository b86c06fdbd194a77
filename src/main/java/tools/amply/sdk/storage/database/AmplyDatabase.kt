/*
 * Declares the Room database over session, event, event attribute and version tables. Room
 * generates the implementation, and callers reach those tables only through the three DAO
 * accessors.
 */
package tools.amply.sdk.storage.database

import androidx.room.ConstructedBy
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import tools.amply.sdk.storage.database.converter.AttributeValueTypeConverter
import tools.amply.sdk.storage.database.converter.EventTypeConverter
import tools.amply.sdk.storage.database.dao.EventDao
import tools.amply.sdk.storage.database.dao.SessionDao
import tools.amply.sdk.storage.database.dao.VersionDao
import tools.amply.sdk.storage.database.entity.EventAttributeEntity
import tools.amply.sdk.storage.database.entity.EventEntity
import tools.amply.sdk.storage.database.entity.SessionEntity
import tools.amply.sdk.storage.database.entity.VersionEntity

/**
 * With exportSchema set, Room writes the version 1 schema to a file at build time when a schema
 * location is configured.
 */
@Database(
    entities = [SessionEntity::class, EventEntity::class, EventAttributeEntity::class, VersionEntity::class],
    version = 1,
    exportSchema = true
)
/**
 * These converters map event type and attribute value fields to column types Room can store.
 */
@TypeConverters(
    EventTypeConverter::class,
    AttributeValueTypeConverter::class
)
@ConstructedBy(AmplyDatabaseConstructor::class)
abstract class AmplyDatabase : RoomDatabase() {
    abstract fun sessionDao(): SessionDao
    abstract fun eventDao(): EventDao
    abstract fun versionDao(): VersionDao
}
