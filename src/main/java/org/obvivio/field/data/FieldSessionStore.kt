/*
 * Keeps one encrypted login session per programme in private shared preferences, along with a
 * random per-device id and a server clock anchor. Saving checks the server response, encrypts it
 * under a per-programme label, resumes authentication in the database and schedules sync. Reading
 * decrypts the stored value and rebuilds a FieldSession. One lock, shared by all instances,
 * serializes id and session access, so pause and clear can compare tokens and then write without
 * another write coming in between.
 */
package org.obvivio.field.data

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import java.time.Instant
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

class FieldSessionStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("field_api_sessions", Context.MODE_PRIVATE)
    private val vault = LocalVault(context)

    /**
     * The id is created lazily, and the lock makes two first callers agree on a single value.
     */
    fun deviceId(): String = synchronized(lock) {
        val existing = prefs.getString("device_id", null)
        if (existing != null) return existing
        val created = UUID.randomUUID().toString()
        // commit writes synchronously and returns false on failure, which check turns into
        // IllegalStateException, so an unsaved id is never returned.
        check(prefs.edit().putString("device_id", created).commit())
        created
    }

    fun current(programme: Programme): FieldSession? = synchronized(lock) {
        // Disallowed programmes throw IllegalArgumentException here instead of returning null.
        require(SyncPolicy.allowed(programme, true))
        val encoded = prefs.getString(programme.name, null) ?: return null
        val decoded = JSONObject(vault.decrypt(encoded, "session/${programme.name}"))
        FieldSession(
            programme = programme,
            userId = decoded.getInt("userId"),
            owner = decoded.getString("owner"),
            username = decoded.getString("username"),
            fullName = decoded.optString("fullName"),
            token = decoded.getString("token"),
            expiresAtEpochMilli = decoded.getLong("expiresAt"),
            paused = decoded.optBoolean("paused")
        )
    }

    /**
     * Disallowed programmes are filtered out first because current would throw on them.
     */
    fun all(): List<FieldSession> = Programme.entries
        .filter { SyncPolicy.allowed(it, true) }
        .mapNotNull(::current)

    @Throws(JSONException::class)
    fun save(programme: Programme, data: JSONObject, ownerOverride: String? = null): FieldSession = synchronized(lock) {
        require(SyncPolicy.allowed(programme, true))
        val userId = data.getInt("userId")
        val token = data.getString("token")
        val username = data.getString("username")
        require(userId > 0 && token.isNotBlank() && username.isNotBlank())
        // Instant.parse needs ISO-8601 instant text; any other form throws DateTimeParseException.
        val expiry = Instant.parse(data.getString("expiresAt")).toEpochMilli()
        // For UPBOCW and userId 42 this yields "upbocw:42".
        val owner = ownerOverride ?: "${programme.name.lowercase()}:$userId"
        // An override may not be blank or start with "review:".
        require(owner.isNotBlank() && !owner.startsWith("review:"))
        val session = JSONObject()
            .put("userId", userId)
            .put("owner", owner)
            .put("username", username)
            .put("fullName", data.optString("fullName"))
            .put("token", token)
            .put("expiresAt", expiry)
            .put("paused", false)
        // Each save resets paused to false.
        check(prefs.edit().putString(programme.name, vault.encrypt(session.toString(), "session/${programme.name}")).commit())
        FieldDatabase(context).use { it.resumeAuthentication(owner, programme) }
        FieldSyncWorker.schedule(context)
        current(programme)!!
    }

    fun pause(programme: Programme, expectedToken: String) {
        synchronized(lock) {
            val session = current(programme) ?: return
            // A caller holding an older token cannot pause a session that a newer login has
            // replaced.
            if (session.token != expectedToken) return
            val encoded = prefs.getString(programme.name, null) ?: return
            // The stored JSON is decrypted again, so every stored field is kept as is.
            val updated = JSONObject(vault.decrypt(encoded, "session/${programme.name}")).put("paused", true)
            check(prefs.edit().putString(programme.name, vault.encrypt(updated.toString(), "session/${programme.name}")).commit())
        }
    }

    fun clear(programme: Programme, expectedToken: String? = null) {
        synchronized(lock) {
            // With a token given, a missing session or a different token leaves the stored value
            // alone.
            if (expectedToken != null && current(programme)?.token != expectedToken) return
            check(prefs.edit().remove(programme.name).commit())
        }
    }

    fun saveServerClock(programme: Programme, serverTime: String) {
        val now = Instant.parse(serverTime).toEpochMilli()
        // If the boot count is unavailable, -1 is stored, and anchoredNow then returns null.
        val boot = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
        check(prefs.edit()
            .putLong("clock_${programme.name}", now)
            .putLong("clock_elapsed_${programme.name}", SystemClock.elapsedRealtime())
            .putInt("clock_boot_${programme.name}", boot)
            .commit())
    }

    // Server time advanced by the elapsed realtime since it was saved; only valid within the same boot.
    fun anchoredNow(programme: Programme): Instant? {
        val boot = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
        val elapsed = SystemClock.elapsedRealtime()
        val savedElapsed = prefs.getLong("clock_elapsed_${programme.name}", -1L)
        val savedNow = prefs.getLong("clock_${programme.name}", -1L)
        // The default -2 matches neither a saved -1 nor a real count. Example: saved server 1000
        // ms at elapsed 500, now elapsed 800, gives 1300.
        if (boot < 0 || boot != prefs.getInt("clock_boot_${programme.name}", -2) || savedElapsed < 0L || elapsed < savedElapsed || savedNow < 0L) return null
        return Instant.ofEpochMilli(savedNow + (elapsed - savedElapsed))
    }

    companion object {
        /**
         * Held in the companion so that all store instances lock on the same object.
         */
        private val lock = Object()
    }
}
