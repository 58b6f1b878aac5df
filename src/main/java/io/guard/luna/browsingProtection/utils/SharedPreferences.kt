/*
 * Reads and writes a private preferences file holding the uid, salt and server URL taken from an
 * Identifiers record, plus an active flag, a cached config string and a toast timestamp. Every
 * write goes through apply(), which updates memory at once and persists to disk asynchronously.
 * Missing strings read as null.
 */
package io.guard.luna.browsingProtection.utils

import android.content.Context
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class SharedPreferences(context: Context) {
    private val sharedPreferences: android.content.SharedPreferences =
        context.getSharedPreferences("guardio_shared_preferences", Context.MODE_PRIVATE)

    val uid: String?
        get() = getValue("uid")

    val salt: String?
        get() = getValue("salt")

    val serverURL: String?
        get() = getValue("serverURL")

    /**
     * Defaults to true, so the feature counts as active until deactivate() is called.
     */
    val isActive: Boolean
        get() = sharedPreferences.getBoolean("isActive", true)

    private fun getValue(key: String): String? {
        return sharedPreferences.getString(key, null)
    }

    private fun setIsActive(value: Boolean) {
        val editor: android.content.SharedPreferences.Editor = sharedPreferences.edit()
        editor.putBoolean("isActive", value)
        editor.apply()
    }

    /**
     * Writes all three keys in one editor so they are applied together. Empty strings from an
     * unfilled record overwrite earlier values.
     */
    fun save(identifiers: Companion.Identifiers) {
        val editor: android.content.SharedPreferences.Editor = sharedPreferences.edit()
        editor.putString("uid", identifiers.uid)
        editor.putString("salt", identifiers.salt)
        editor.putString("serverURL", identifiers.serverURL)
        editor.apply()
    }

    fun activate() {
        setIsActive(true)
    }

    fun deactivate() {
        setIsActive(false)
    }

    var configCache: String?
        get() = sharedPreferences.getString("configCache", null)
        set(value) {
            sharedPreferences.edit().putString("configCache", value).apply()
        }

    var setupToastShownAt: Long
        get() = sharedPreferences.getLong("setupToastShownAt", 0L)
        set(value) {
            sharedPreferences.edit().putLong("setupToastShownAt", value).apply()
        }

    companion object {
        class Identifiers internal constructor() : Record {
            @Field
            val uid: String = ""

            @Field
            val salt: String = ""

            @Field
            val serverURL: String = ""
        }
    }
}
