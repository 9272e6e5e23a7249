package com.example.data.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

class AppDatabase private constructor(
    context: Context,
) : SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Single monitor shared by every DAO method and the init block, so each write and the flow
     * refresh after it run as one step with no other read or write in between.
     */
    private val lock = Any()
    /**
     * Holds the full, sorted server list from the last refresh; every server write replaces it
     * with a fresh query result.
     */
    private val serversFlow = MutableStateFlow<List<FtpServerEntity>>(emptyList())
    /**
     * Holds up to the 12 most recently opened files, refreshed after every recent-file write.
     */
    private val recentFilesFlow = MutableStateFlow<List<RecentFileEntity>>(emptyList())

    private val serverDaoImpl = object : FtpServerDao {
        // Collectors get the current cached list at once, then each list published after a later
        // write; they never touch the database themselves.
        override fun observeServers(): Flow<List<FtpServerEntity>> = serversFlow.asStateFlow()

        // Runs on the IO dispatcher, then takes the lock; the column order in the SELECT must
        // match the indexes read by toFtpServerEntity.
        override suspend fun getServerById(id: Long): FtpServerEntity? = withContext(Dispatchers.IO) {
            synchronized(lock) {
                readableDatabase.rawQuery(
                    "SELECT id, name, protocol, host, port, username, password, initialPath, passiveMode, lastConnectedAt FROM $TABLE_FTP_SERVERS WHERE id = ?",
                    arrayOf(id.toString()),
                ).use { cursor ->
                    if (cursor.moveToFirst()) cursor.toFtpServerEntity() else null
                }
            }
        }

        override suspend fun insertServer(server: FtpServerEntity): Long = withContext(Dispatchers.IO) {
            synchronized(lock) {
                // An id of 0 or less is left out so AUTOINCREMENT assigns one; a positive id is
                // written, and CONFLICT_REPLACE then overwrites any row that already has that id.
                val values = server.toContentValues(includeId = server.id > 0L)
                val generatedId = writableDatabase.insertWithOnConflict(
                    TABLE_FTP_SERVERS,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
                refreshServersLocked()
                // A positive id is returned as given; otherwise the value comes from
                // insertWithOnConflict, which Android documents as the new row id, or -1 on error.
                if (server.id > 0L) server.id else generatedId
            }
        }

        override suspend fun updateServer(server: FtpServerEntity) = withContext(Dispatchers.IO) {
            synchronized(lock) {
                // The id is left out of the values so the primary key never changes; an id that
                // matches no row updates nothing, and the refresh still runs.
                writableDatabase.update(
                    TABLE_FTP_SERVERS,
                    server.toContentValues(includeId = false),
                    "id = ?",
                    arrayOf(server.id.toString()),
                )
                refreshServersLocked()
            }
        }

        override suspend fun deleteServerById(id: Long) = withContext(Dispatchers.IO) {
            synchronized(lock) {
                writableDatabase.delete(TABLE_FTP_SERVERS, "id = ?", arrayOf(id.toString()))
                refreshServersLocked()
            }
        }

        override suspend fun updateLastConnected(id: Long, timestamp: Long) = withContext(Dispatchers.IO) {
            synchronized(lock) {
                // Only the timestamp changes, but the refresh still matters because the cached
                // list is sorted by lastConnectedAt and the server may move to the top.
                val values = ContentValues().apply { put("lastConnectedAt", timestamp) }
                writableDatabase.update(TABLE_FTP_SERVERS, values, "id = ?", arrayOf(id.toString()))
                refreshServersLocked()
            }
        }
    }

    private val recentDaoImpl = object : RecentFileDao {
        override fun observeRecentFiles(): Flow<List<RecentFileEntity>> = recentFilesFlow.asStateFlow()

        override suspend fun upsertRecentFile(file: RecentFileEntity) = withContext(Dispatchers.IO) {
            synchronized(lock) {
                // fileKey is the primary key, so reopening the same file replaces its row, for
                // example with a newer lastOpenedAt, instead of adding a second one.
                writableDatabase.insertWithOnConflict(
                    TABLE_RECENT_FILES,
                    null,
                    file.toContentValues(),
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
                refreshRecentFilesLocked()
            }
        }

        override suspend fun deleteRecentFile(key: String) = withContext(Dispatchers.IO) {
            synchronized(lock) {
                writableDatabase.delete(TABLE_RECENT_FILES, "fileKey = ?", arrayOf(key))
                refreshRecentFilesLocked()
            }
        }

        override suspend fun clearAll() = withContext(Dispatchers.IO) {
            synchronized(lock) {
                // A null where clause deletes every row in the table, so the refreshed flow
                // becomes an empty list.
                writableDatabase.delete(TABLE_RECENT_FILES, null, null)
                refreshRecentFilesLocked()
            }
        }
    }

    /**
     * Fills both flows before any DAO call is made; the lock and flows are declared above, so they
     * already exist here, and the first readableDatabase access creates the tables through
     * onCreate.
     */
    init {
        synchronized(lock) {
            refreshServersLocked()
            refreshRecentFilesLocked()
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // IF NOT EXISTS lets onUpgrade run this method again without failing on tables that
        // already exist.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_FTP_SERVERS (
                id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                name TEXT NOT NULL,
                protocol TEXT NOT NULL,
                host TEXT NOT NULL,
                port INTEGER NOT NULL,
                username TEXT NOT NULL,
                password TEXT NOT NULL,
                initialPath TEXT NOT NULL,
                passiveMode INTEGER NOT NULL,
                lastConnectedAt INTEGER NOT NULL
            )
            """.trimIndent(),
        )

        // Rows are keyed by the caller's fileKey string; the nullable columns hold values that
        // only some sources have.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_RECENT_FILES (
                fileKey TEXT PRIMARY KEY NOT NULL,
                displayName TEXT NOT NULL,
                sourceType TEXT NOT NULL,
                localPath TEXT,
                serverId INTEGER,
                remotePath TEXT,
                safUri TEXT,
                languageId TEXT NOT NULL,
                lastOpenedAt INTEGER NOT NULL
            )
            """.trimIndent(),
        )
    }

    // Only creates tables that are missing; existing data is kept.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onCreate(db)
    }

    /**
     * Both accessors return the same DAO object every time, and each DAO is bound to this
     * database's lock and flows.
     */
    fun ftpServerDao(): FtpServerDao = serverDaoImpl

    fun recentFileDao(): RecentFileDao = recentDaoImpl

    /**
     * The Locked suffix means the caller must already hold lock; every caller in this class does.
     */
    private fun refreshServersLocked() {
        val servers = mutableListOf<FtpServerEntity>()
        // Newest connection first, and id breaks ties; for example, two servers both at
        // lastConnectedAt 0 are listed with the higher id first.
        readableDatabase.rawQuery(
            "SELECT id, name, protocol, host, port, username, password, initialPath, passiveMode, lastConnectedAt FROM $TABLE_FTP_SERVERS ORDER BY lastConnectedAt DESC, id DESC",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                servers += cursor.toFtpServerEntity()
            }
        }
        // Setting a new list publishes it to collectors; MutableStateFlow does not emit a value
        // equal to the current one.
        serversFlow.value = servers
    }

    private fun refreshRecentFilesLocked() {
        val recentFiles = mutableListOf<RecentFileEntity>()
        // Only the 12 newest rows are read; older rows stay in the table but never reach the flow.
        readableDatabase.rawQuery(
            "SELECT fileKey, displayName, sourceType, localPath, serverId, remotePath, safUri, languageId, lastOpenedAt FROM $TABLE_RECENT_FILES ORDER BY lastOpenedAt DESC LIMIT 12",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                recentFiles += cursor.toRecentFileEntity()
            }
        }
        recentFilesFlow.value = recentFiles
    }

    /**
     * With includeId false, the id column is omitted so SQLite picks the key on insert, or the key
     * stays as it is on update.
     */
    private fun FtpServerEntity.toContentValues(includeId: Boolean): ContentValues {
        return ContentValues().apply {
            if (includeId) put("id", id)
            put("name", name)
            put("protocol", protocol)
            put("host", host)
            put("port", port)
            put("username", username)
            put("password", password)
            put("initialPath", initialPath)
            // Booleans are stored as 1 or 0, and toFtpServerEntity reads back any non-zero value
            // as true.
            put("passiveMode", if (passiveMode) 1 else 0)
            put("lastConnectedAt", lastConnectedAt)
        }
    }

    private fun RecentFileEntity.toContentValues(): ContentValues {
        return ContentValues().apply {
            put("fileKey", fileKey)
            put("displayName", displayName)
            put("sourceType", sourceType)
            // NULL is put explicitly so that a replace clears a path left over from an earlier row
            // with the same key.
            if (localPath != null) put("localPath", localPath) else putNull("localPath")
            if (serverId != null) put("serverId", serverId) else putNull("serverId")
            if (remotePath != null) put("remotePath", remotePath) else putNull("remotePath")
            if (safUri != null) put("safUri", safUri) else putNull("safUri")
            put("languageId", languageId)
            put("lastOpenedAt", lastOpenedAt)
        }
    }

    /**
     * Column indexes 0 to 9 follow the SELECT column order used in getServerById and
     * refreshServersLocked, so changing one means changing all three.
     */
    private fun Cursor.toFtpServerEntity(): FtpServerEntity {
        return FtpServerEntity(
            id = getLong(0),
            name = getString(1),
            protocol = getString(2),
            host = getString(3),
            port = getInt(4),
            username = getString(5),
            password = getString(6),
            initialPath = getString(7),
            passiveMode = getInt(8) != 0,
            lastConnectedAt = getLong(9),
        )
    }

    /**
     * The isNull checks come first because the nullable columns map to Kotlin nulls, not to empty
     * strings or 0.
     */
    private fun Cursor.toRecentFileEntity(): RecentFileEntity {
        return RecentFileEntity(
            fileKey = getString(0),
            displayName = getString(1),
            sourceType = getString(2),
            localPath = if (isNull(3)) null else getString(3),
            serverId = if (isNull(4)) null else getLong(4),
            remotePath = if (isNull(5)) null else getString(5),
            safUri = if (isNull(6)) null else getString(6),
            languageId = getString(7),
            lastOpenedAt = getLong(8),
        )
    }

    companion object {
        private const val DATABASE_NAME = "velocoder_db"
        private const val DATABASE_VERSION = 1
        private const val TABLE_FTP_SERVERS = "ftp_servers"
        private const val TABLE_RECENT_FILES = "recent_files"

        /**
         * Volatile lets other threads see the instance as soon as it is published, which the
         * unlocked first check in getInstance depends on.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Uses double-checked locking: the fast path returns the existing instance, and creation
         * happens at most once under the companion's monitor, using the application context.
         */
        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AppDatabase(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
