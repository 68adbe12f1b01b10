/*
 * Creates, checks and opens the SQLite schema behind SchedulePipelineDatabase, which holds two
 * per-user spool tables: one for downlink item JSON and one for uplink operation JSON.
 * createOpenDelegate returns an object that Room calls while opening the file. createAllTables
 * builds the tables on a fresh file, onValidateSchema compares the live tables against the
 * expected column and index layout, and onOpen starts change tracking. The single DAO is created
 * lazily and shared by every caller of this database instance. No type converters, auto-migration
 * specs or auto migrations are declared, so those collections are returned empty.
 */
package com.example.dymestyandroid.data.schedule

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class SchedulePipelineDatabase_Impl : SchedulePipelineDatabase() {
  /**
   * Built on the first schedulePipelineDao call and reused after that; the default lazy mode
   * synchronizes that first creation across threads.
   */
  private val _schedulePipelineDao: Lazy<SchedulePipelineDao> = lazy {
    SchedulePipelineDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 3, as declared by @Database. The first hash is the one createAllTables
    // writes into room_master_table, and Room compares that stored hash when it opens an existing
    // file.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "2a3c4665f6b8cd9dd4725baaad3e0e35", "43bd12f99674caac25ae8ce30b264722") {
      override fun createAllTables(connection: SQLiteConnection) {
        // AUTOINCREMENT means ids only grow and are never reused after a delete, so a larger id
        // always marks a later insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `schedule_downlink_spool` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userUid` INTEGER NOT NULL, `itemJson` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_schedule_downlink_spool_userUid` ON `schedule_downlink_spool` (`userUid`)")
        // The composite (userUid, id) index lets a scan of one user's rows read them in id order
        // straight from the index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_schedule_downlink_spool_userUid_id` ON `schedule_downlink_spool` (`userUid`, `id`)")
        // eventId is the only nullable column in either table; rows without an event keep NULL
        // here.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `schedule_uplink_spool` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userUid` INTEGER NOT NULL, `localOpSeq` INTEGER NOT NULL, `eventId` INTEGER, `opJson` TEXT NOT NULL)")
        // No two uplink rows for the same user may share a localOpSeq. SchedulePipelineStore
        // updates and deletes uplinks by this pair.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_schedule_uplink_spool_userUid_localOpSeq` ON `schedule_uplink_spool` (`userUid`, `localOpSeq`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // A single fixed row with id 42; INSERT OR REPLACE overwrites it, so the table never holds
        // more than one hash.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2a3c4665f6b8cd9dd4725baaad3e0e35')")
      }

      // Drops only the two spool tables and leaves room_master_table in place.
      override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `schedule_downlink_spool`")
        connection.execSQL("DROP TABLE IF EXISTS `schedule_uplink_spool`")
      }

      // Needs to run on every open so that later writes to the tracked tables reach their
      // observers.
      override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Builds the expected TableInfo for each table and compares it with TableInfo.read on the
      // live connection. The downlink table is checked first, so an uplink mismatch is reported
      // only once the downlink table matches.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsScheduleDownlinkSpool: MutableMap<String, TableInfo.Column> =
            LinkedHashMap<String, TableInfo.Column>()
        // Arguments are name, type, notNull, primary key position (1 for id, 0 for every other
        // column), default value, and origin.
        _columnsScheduleDownlinkSpool.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleDownlinkSpool.put("userUid", TableInfo.Column("userUid", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleDownlinkSpool.put("itemJson", TableInfo.Column("itemJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleDownlinkSpool.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // This set is empty, so the live table must also have no foreign keys to compare equal.
        val _foreignKeysScheduleDownlinkSpool: MutableSet<TableInfo.ForeignKey> =
            mutableSetOf<TableInfo.ForeignKey>()
        val _indicesScheduleDownlinkSpool: MutableSet<TableInfo.Index> =
            mutableSetOf<TableInfo.Index>()
        // Index name, unique flag, columns and sort orders must match the CREATE INDEX statements
        // above exactly, including the names.
        _indicesScheduleDownlinkSpool.add(TableInfo.Index("index_schedule_downlink_spool_userUid",
            false, listOf("userUid"), listOf("ASC")))
        _indicesScheduleDownlinkSpool.add(TableInfo.Index("index_schedule_downlink_spool_userUid_id",
            false, listOf("userUid", "id"), listOf("ASC", "ASC")))
        val _infoScheduleDownlinkSpool: TableInfo = TableInfo("schedule_downlink_spool",
            _columnsScheduleDownlinkSpool, _foreignKeysScheduleDownlinkSpool,
            _indicesScheduleDownlinkSpool)
        val _existingScheduleDownlinkSpool: TableInfo =
            TableInfo.read(connection, "schedule_downlink_spool")
        // On a mismatch the message carries both layouts under "Expected" and "Found" so the
        // differing column or index can be spotted.
        if (!_infoScheduleDownlinkSpool.equals(_existingScheduleDownlinkSpool)) {
          return RoomOpenDelegate.ValidationResult(false,
              "schedule_downlink_spool(com.example.dymestyandroid.data.schedule.ScheduleDownlinkSpoolEntity).\n Expected:\n" +
              "${_infoScheduleDownlinkSpool}\n Found:\n${_existingScheduleDownlinkSpool}")
        }
        val _columnsScheduleUplinkSpool: MutableMap<String, TableInfo.Column> =
            LinkedHashMap<String, TableInfo.Column>()
        _columnsScheduleUplinkSpool.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleUplinkSpool.put("userUid", TableInfo.Column("userUid", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleUplinkSpool.put("localOpSeq", TableInfo.Column("localOpSeq", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull is false here to match the nullable eventId column.
        _columnsScheduleUplinkSpool.put("eventId", TableInfo.Column("eventId", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleUplinkSpool.put("opJson", TableInfo.Column("opJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysScheduleUplinkSpool: MutableSet<TableInfo.ForeignKey> =
            mutableSetOf<TableInfo.ForeignKey>()
        val _indicesScheduleUplinkSpool: MutableSet<TableInfo.Index> =
            mutableSetOf<TableInfo.Index>()
        // The unique flag is true here, matching the CREATE UNIQUE INDEX in createAllTables.
        _indicesScheduleUplinkSpool.add(TableInfo.Index("index_schedule_uplink_spool_userUid_localOpSeq",
            true, listOf("userUid", "localOpSeq"), listOf("ASC", "ASC")))
        val _infoScheduleUplinkSpool: TableInfo = TableInfo("schedule_uplink_spool",
            _columnsScheduleUplinkSpool, _foreignKeysScheduleUplinkSpool,
            _indicesScheduleUplinkSpool)
        val _existingScheduleUplinkSpool: TableInfo =
            TableInfo.read(connection, "schedule_uplink_spool")
        if (!_infoScheduleUplinkSpool.equals(_existingScheduleUplinkSpool)) {
          return RoomOpenDelegate.ValidationResult(false,
              "schedule_uplink_spool(com.example.dymestyandroid.data.schedule.ScheduleUplinkSpoolEntity).\n Expected:\n" +
              "${_infoScheduleUplinkSpool}\n Found:\n${_existingScheduleUplinkSpool}")
        }
        // Reached only when both tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }

      // No extra setup after creation; createAllTables has already done all of it.
      override fun onCreate(connection: SQLiteConnection) {
      }

      override fun onPostMigrate(connection: SQLiteConnection) {
      }
    }
    return _openDelegate
  }

  /**
   * Both spool tables are tracked. There are no FTS shadow tables or views, so both maps stay
   * empty.
   */
  override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "schedule_downlink_spool",
        "schedule_uplink_spool")
  }

  public override fun clearAllTables() {
    // The false argument says no foreign keys are declared. Rows are deleted from both tables
    // while the schema stays.
    super.performClear(false, "schedule_downlink_spool", "schedule_uplink_spool")
  }

  /**
   * Maps the DAO class to the converter classes it reports needing.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = LinkedHashMap()
    _typeConvertersMap.put(SchedulePipelineDao::class,
        SchedulePipelineDao_Impl.getRequiredConverters())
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

  /**
   * Always returns the same lazily created instance.
   */
  public override fun schedulePipelineDao(): SchedulePipelineDao = _schedulePipelineDao.value
}
