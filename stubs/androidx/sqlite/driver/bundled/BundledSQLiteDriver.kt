/*
 * Stand-in for androidx.sqlite:sqlite-bundled's BundledSQLiteDriver, whose served build carries only
 * Android-ABI native code that can't load on this machine. It hands every call on to the served
 * AndroidSQLiteDriver (androidx.sqlite:sqlite-framework-android), i.e. the platform's SQLite.
 */
package androidx.sqlite.driver.bundled

import androidx.sqlite.SQLiteDriver
import androidx.sqlite.driver.AndroidSQLiteDriver

class BundledSQLiteDriver : SQLiteDriver by AndroidSQLiteDriver()
