// Stand-in for the MMKV key-value store (com.tencent.mmkv, native code that cannot load on the JVM):
// the same calls, persisted in the app's SharedPreferences file "mmkv_default".
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {

    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    companion object {
        private var instance: MMKV? = null

        /** Returns the folder the store lives in. */
        @JvmStatic
        @Synchronized
        fun initialize(context: Context): String {
            val app = context.applicationContext ?: context
            instance = MMKV(app.getSharedPreferences("mmkv_default", Context.MODE_PRIVATE))
            return app.filesDir.parent + "/shared_prefs"
        }

        @JvmStatic
        @Synchronized
        fun defaultMMKV(): MMKV =
            instance ?: throw IllegalStateException("MMKV.initialize(context) must be called first")
    }
}
