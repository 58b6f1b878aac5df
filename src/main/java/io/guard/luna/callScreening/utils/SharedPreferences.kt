/*
 * Stores a uid, salt and server URL, plus a flag recording the phone-state permission request, in
 * one private SharedPreferences file. save merges the non-null fields of a JS-supplied Identifiers
 * record into the file. clear removes the three identifiers but keeps the flag. Writes go through
 * apply, which updates memory at once and writes to disk asynchronously. Getters return null, or
 * false, when a key is absent.
 */
package io.guard.luna.callScreening.utils

import android.content.Context
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Thin typed wrapper around the `guardio_call_screening_preferences`
 * SharedPreferences file, holding the UID, salt and server URL.
 */
class SharedPreferences(context: Context) {
    private val prefs: android.content.SharedPreferences = context.getSharedPreferences(
        "guardio_call_screening_preferences",
        Context.MODE_PRIVATE,
    )

    fun save(identifiers: Identifiers) {
        // All puts share one editor, so the fields reach the file together in a single write.
        prefs.edit().apply {
            identifiers.uid?.let { putString(KEY_UID, it) }
            identifiers.salt?.let { putString(KEY_SALT, it) }
            identifiers.serverURL?.let { putString(KEY_SERVER_URL, it) }
        }.apply()
    }

    /**
     * The phone-state flag is not removed, so the permission request stays recorded after a clear.
     */
    fun clear() {
        prefs.edit()
            .remove(KEY_UID)
            .remove(KEY_SALT)
            .remove(KEY_SERVER_URL)
            .apply()
    }

    fun getUid(): String? = prefs.getString(KEY_UID, null)
    fun getSalt(): String? = prefs.getString(KEY_SALT, null)
    fun getServerURL(): String? = prefs.getString(KEY_SERVER_URL, null)

    /** Whether the phone-state permission has already been requested. */
    fun getPhoneStatePermissionRequested(): Boolean =
        prefs.getBoolean(KEY_PHONE_STATE_REQUESTED, false)

    /**
     * This only ever writes true, and nothing in this class resets the flag.
     */
    fun markPhoneStatePermissionRequested() {
        prefs.edit().putBoolean(KEY_PHONE_STATE_REQUESTED, true).apply()
    }

    companion object {
        private const val KEY_UID = "uid"
        private const val KEY_SALT = "salt"
        private const val KEY_SERVER_URL = "serverURL"
        private const val KEY_PHONE_STATE_REQUESTED = "phoneStatePermissionRequested"

        /**
         * Identifiers passed in from the JS side; null fields are left
         * untouched when saved.
         */
        class Identifiers : Record {
            @Field
            val uid: String? = null

            @Field
            val salt: String? = null

            @Field
            val serverURL: String? = null
        }
    }
}
