package com.android.common.repository

import android.Manifest
import com.android.common.config.ServiceConfig
import com.android.common.datas.UpdateResult
import com.android.common.utils.requstPermissions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object AppRepository {

    /** Asks the update server for the latest APK; failures reach the collector's catch. */
    fun getApkVersion(): Flow<UpdateResult> = flow {
        val conn = URL(ServiceConfig.HOST_API).openConnection() as HttpURLConnection
        val text = try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
        val data = JSONObject(text).optJSONObject("data")?.let {
            UpdateResult.CheckData(
                it.optInt("versionCode"),
                it.optString("apkFile"),
                it.optString("intro"),
                it.optString("fileName"),
                it.optString("fileMd5")
            )
        }
        emit(UpdateResult(data))
    }.flowOn(Dispatchers.IO)

    /** The camera permission, asked if needed; emits the denied ones (empty when granted). */
    fun requestCameraPermission(): Flow<List<String>> = flow {
        emit(requstPermissions(arrayOf(Manifest.permission.CAMERA)))
    }
}
