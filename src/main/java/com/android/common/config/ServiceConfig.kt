/*
 * Holds hard-coded endpoint URL strings and a device address constant.
 */
package com.android.common.config

object ServiceConfig {
    val HOST_API = "http://api.service.example:10000/api/system/get-apk-version"

    val BULE_TOOTH_MAC = "00:11:22:33:44:55"
    val privacyUrl = "http://www.service.example/open-user-license.html"
}
