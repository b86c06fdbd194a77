package tools.amply.sdk.storage.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import tools.amply.sdk.storage.database.dao.EventDao
import tools.amply.sdk.storage.database.dao.EventDao_Impl
import tools.amply.sdk.storage.database.dao.SessionDao
import tools.amply.sdk.storage.database.dao.SessionDao_Impl
import tools.amply.sdk.storage.database.dao.VersionDao
import tools.amply.sdk.storage.database.dao.VersionDao_Impl

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AmplyDatabase_Impl : AmplyDatabase() {
  private val _sessionDao: Lazy<SessionDao> = lazy {
    SessionDao_Impl(this)
  }

  private val _eventDao: Lazy<EventDao> = lazy {
    EventDao_Impl(this)
  }

  private val _versionDao: Lazy<VersionDao> = lazy {
    VersionDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "91e380d10415677dfd95ce92c20fae3c", "690be5ec6ad3771658db0d18c5ce52e2") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sessions` (`id` TEXT NOT NULL, `start_timestamp_ms` INTEGER NOT NULL, `end_timestamp_ms` INTEGER, `is_reported` INTEGER NOT NULL, `app_version_number` TEXT NOT NULL, `number_in_app` INTEGER NOT NULL, `number_in_version` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`app_version_number`) REFERENCES `versions`(`number`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sessions_app_version_number` ON `sessions` (`app_version_number`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `events` (`id` TEXT NOT NULL, `session_id` TEXT NOT NULL, `event_name` TEXT NOT NULL, `timestamp_ms` INTEGER NOT NULL, `event_type` TEXT NOT NULL, `is_reported` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`session_id`) REFERENCES `sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_events_session_id` ON `events` (`session_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_events_event_name` ON `events` (`event_name`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_events_timestamp_ms` ON `events` (`timestamp_ms`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `event_attributes` (`id` TEXT NOT NULL, `event_id` TEXT NOT NULL, `attribute_key` TEXT NOT NULL, `value_type` TEXT NOT NULL, `string_value` TEXT, `long_value` INTEGER, `double_value` REAL, `boolean_value` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`event_id`) REFERENCES `events`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_event_attributes_event_id` ON `event_attributes` (`event_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_event_attributes_attribute_key` ON `event_attributes` (`attribute_key`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_event_attributes_attribute_key_string_value` ON `event_attributes` (`attribute_key`, `string_value`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_event_attributes_attribute_key_long_value` ON `event_attributes` (`attribute_key`, `long_value`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_event_attributes_attribute_key_double_value` ON `event_attributes` (`attribute_key`, `double_value`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_event_attributes_attribute_key_boolean_value` ON `event_attributes` (`attribute_key`, `boolean_value`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `versions` (`number` TEXT NOT NULL, `start_timestamp_ms` INTEGER NOT NULL, PRIMARY KEY(`number`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '91e380d10415677dfd95ce92c20fae3c')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `events`")
        connection.execSQL("DROP TABLE IF EXISTS `event_attributes`")
        connection.execSQL("DROP TABLE IF EXISTS `versions`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSessions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsSessions.put("start_timestamp_ms", TableInfo.Column("start_timestamp_ms", "INTEGER",
            true, 0, null, 1))
        _columnsSessions.put("end_timestamp_ms", TableInfo.Column("end_timestamp_ms", "INTEGER",
            false, 0, null, 1))
        _columnsSessions.put("is_reported", TableInfo.Column("is_reported", "INTEGER", true, 0,
            null, 1))
        _columnsSessions.put("app_version_number", TableInfo.Column("app_version_number", "TEXT",
            true, 0, null, 1))
        _columnsSessions.put("number_in_app", TableInfo.Column("number_in_app", "INTEGER", true, 0,
            null, 1))
        _columnsSessions.put("number_in_version", TableInfo.Column("number_in_version", "INTEGER",
            true, 0, null, 1))
        val _foreignKeysSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysSessions.add(TableInfo.ForeignKey("versions", "CASCADE", "NO ACTION",
            listOf("app_version_number"), listOf("number")))
        val _indicesSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSessions.add(TableInfo.Index("index_sessions_app_version_number", false,
            listOf("app_version_number"), listOf("ASC")))
        val _infoSessions: TableInfo = TableInfo("sessions", _columnsSessions, _foreignKeysSessions,
            _indicesSessions)
        val _existingSessions: TableInfo = read(connection, "sessions")
        if (!_infoSessions.equals(_existingSessions)) {
          return ValidationResult(false, """
              |sessions(tools.amply.sdk.storage.database.entity.SessionEntity).
              | Expected:
              |""".trimMargin() + _infoSessions + """
              |
              | Found:
              |""".trimMargin() + _existingSessions)
        }
        val _columnsEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEvents.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsEvents.put("session_id", TableInfo.Column("session_id", "TEXT", true, 0, null, 1))
        _columnsEvents.put("event_name", TableInfo.Column("event_name", "TEXT", true, 0, null, 1))
        _columnsEvents.put("timestamp_ms", TableInfo.Column("timestamp_ms", "INTEGER", true, 0,
            null, 1))
        _columnsEvents.put("event_type", TableInfo.Column("event_type", "TEXT", true, 0, null, 1))
        _columnsEvents.put("is_reported", TableInfo.Column("is_reported", "INTEGER", true, 0, null,
            1))
        val _foreignKeysEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysEvents.add(TableInfo.ForeignKey("sessions", "CASCADE", "NO ACTION",
            listOf("session_id"), listOf("id")))
        val _indicesEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesEvents.add(TableInfo.Index("index_events_session_id", false, listOf("session_id"),
            listOf("ASC")))
        _indicesEvents.add(TableInfo.Index("index_events_event_name", false, listOf("event_name"),
            listOf("ASC")))
        _indicesEvents.add(TableInfo.Index("index_events_timestamp_ms", false,
            listOf("timestamp_ms"), listOf("ASC")))
        val _infoEvents: TableInfo = TableInfo("events", _columnsEvents, _foreignKeysEvents,
            _indicesEvents)
        val _existingEvents: TableInfo = read(connection, "events")
        if (!_infoEvents.equals(_existingEvents)) {
          return ValidationResult(false, """
              |events(tools.amply.sdk.storage.database.entity.EventEntity).
              | Expected:
              |""".trimMargin() + _infoEvents + """
              |
              | Found:
              |""".trimMargin() + _existingEvents)
        }
        val _columnsEventAttributes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEventAttributes.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsEventAttributes.put("event_id", TableInfo.Column("event_id", "TEXT", true, 0, null,
            1))
        _columnsEventAttributes.put("attribute_key", TableInfo.Column("attribute_key", "TEXT", true,
            0, null, 1))
        _columnsEventAttributes.put("value_type", TableInfo.Column("value_type", "TEXT", true, 0,
            null, 1))
        _columnsEventAttributes.put("string_value", TableInfo.Column("string_value", "TEXT", false,
            0, null, 1))
        _columnsEventAttributes.put("long_value", TableInfo.Column("long_value", "INTEGER", false,
            0, null, 1))
        _columnsEventAttributes.put("double_value", TableInfo.Column("double_value", "REAL", false,
            0, null, 1))
        _columnsEventAttributes.put("boolean_value", TableInfo.Column("boolean_value", "INTEGER",
            false, 0, null, 1))
        val _foreignKeysEventAttributes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysEventAttributes.add(TableInfo.ForeignKey("events", "CASCADE", "NO ACTION",
            listOf("event_id"), listOf("id")))
        val _indicesEventAttributes: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesEventAttributes.add(TableInfo.Index("index_event_attributes_event_id", false,
            listOf("event_id"), listOf("ASC")))
        _indicesEventAttributes.add(TableInfo.Index("index_event_attributes_attribute_key", false,
            listOf("attribute_key"), listOf("ASC")))
        _indicesEventAttributes.add(TableInfo.Index("index_event_attributes_attribute_key_string_value",
            false, listOf("attribute_key", "string_value"), listOf("ASC", "ASC")))
        _indicesEventAttributes.add(TableInfo.Index("index_event_attributes_attribute_key_long_value",
            false, listOf("attribute_key", "long_value"), listOf("ASC", "ASC")))
        _indicesEventAttributes.add(TableInfo.Index("index_event_attributes_attribute_key_double_value",
            false, listOf("attribute_key", "double_value"), listOf("ASC", "ASC")))
        _indicesEventAttributes.add(TableInfo.Index("index_event_attributes_attribute_key_boolean_value",
            false, listOf("attribute_key", "boolean_value"), listOf("ASC", "ASC")))
        val _infoEventAttributes: TableInfo = TableInfo("event_attributes", _columnsEventAttributes,
            _foreignKeysEventAttributes, _indicesEventAttributes)
        val _existingEventAttributes: TableInfo = read(connection, "event_attributes")
        if (!_infoEventAttributes.equals(_existingEventAttributes)) {
          return ValidationResult(false, """
              |event_attributes(tools.amply.sdk.storage.database.entity.EventAttributeEntity).
              | Expected:
              |""".trimMargin() + _infoEventAttributes + """
              |
              | Found:
              |""".trimMargin() + _existingEventAttributes)
        }
        val _columnsVersions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVersions.put("number", TableInfo.Column("number", "TEXT", true, 1, null, 1))
        _columnsVersions.put("start_timestamp_ms", TableInfo.Column("start_timestamp_ms", "INTEGER",
            true, 0, null, 1))
        val _foreignKeysVersions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVersions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVersions: TableInfo = TableInfo("versions", _columnsVersions, _foreignKeysVersions,
            _indicesVersions)
        val _existingVersions: TableInfo = read(connection, "versions")
        if (!_infoVersions.equals(_existingVersions)) {
          return ValidationResult(false, """
              |versions(tools.amply.sdk.storage.database.entity.VersionEntity).
              | Expected:
              |""".trimMargin() + _infoVersions + """
              |
              | Found:
              |""".trimMargin() + _existingVersions)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "sessions", "events",
        "event_attributes", "versions")
  }

  public override fun clearAllTables() {
    super.performClear(true, "sessions", "events", "event_attributes", "versions")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SessionDao::class, SessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(EventDao::class, EventDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(VersionDao::class, VersionDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun sessionDao(): SessionDao = _sessionDao.value

  public override fun eventDao(): EventDao = _eventDao.value

  public override fun versionDao(): VersionDao = _versionDao.value
}
