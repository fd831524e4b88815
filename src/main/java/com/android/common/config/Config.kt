/*
 * Groups string constants shared across the app: the SP_ prefixed key names and one activity
 * action string.
 */
package com.android.common.config

object Config {
    const val SP_IS_LOGIN = "is_login"
    const val SP_LAST_APPLIED_VERSION_CODE = "last_applied_version_code"
    const val SP_HAS_ASKED_BACKGROUND_RUN = "has_asked_background_run"
    const val SP_ENABLE_BACKGROUND_RUN = "enable_background_run"

    const val SP_H5_HOST = "h5_host"
    const val SP_SERVICE_IP = "service_ip"
    const val SP_UDID = "udid"
    const val ACTIVITY_SPLASH_ACTION = "com.android.activity.splash"
}
