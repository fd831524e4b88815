/*
 * Initializes shared services when the app starts and tracks which activity is in the foreground.
 * onCreate stores the application context in the companion, registers the lifecycle callbacks,
 * initializes MMKV and configures the HyperLPR3 singleton. The callbacks count started activities
 * to detect moves to and from the background. They also record the last resumed BaseActivity,
 * which getCurrentActivity exposes and the appForeground and appBackground hooks receive.
 * Subclasses override those hooks, which do nothing by default.
 */
package com.android.common.app

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.android.common.activity.BaseActivity
import com.android.common.utils.DensityUtils
import com.hyperai.hyperlpr3.HyperLPR3
import com.hyperai.hyperlpr3.bean.HyperLPRParameter
import com.tencent.mmkv.MMKV

open class BaseApplication : Application() {

    companion object {

        val TAG = "BaseApplication"

        @SuppressLint("StaticFieldLeak")
        lateinit var mContext: Context

        /**
         * Counts activities that have started but not yet stopped. It rises in onActivityStarted
         * and falls in onActivityStopped, so 0 means no activity is started.
         */
        var activityCount = 0

        private var currentActivity: BaseActivity? = null

        @JvmStatic
        fun getCurrentActivity(): BaseActivity? {
            val activity = currentActivity
            return if (activity == null || activity.isFinishing || activity.isDestroyed) {
                null
            } else {
                activity
            }
        }

        @JvmStatic
        fun setCurrentActivity(activity: BaseActivity?) {
            currentActivity = activity
        }
    }

    override fun onCreate() {
        super.onCreate()
        mContext = this
        registerActivityInfo()
        MMKV.initialize(this)

        val cpuCount = Runtime.getRuntime().availableProcessors()
        // Clamps the core count to 1 or 2 threads: 8 cores give 2, and 1 core gives 1.
        val threadsNum = cpuCount.coerceIn(1, 2)

        val param = HyperLPRParameter()
            .setDetLevel(0)
            .setMaxNum(1)
            .setRecConfidenceThreshold(0.8F)
            .setBoxConfThreshold(0.2F)
            .setThreads(threadsNum)
            .setUseHalf(true)
        HyperLPR3.getInstance().init(this, param)
    }

    private fun registerActivityInfo() {
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityPreCreated(
                activity: Activity,
                savedInstanceState: Bundle?
            ) {
                super.onActivityPreCreated(activity, savedInstanceState)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                DensityUtils.setDensity(activity)
            }

            override fun onActivityStarted(activity: Activity) {
                activityCount++
                if (activityCount == 1) {
                    // Activities are started before they are resumed, so this is still the
                    // previously resumed activity. Only the first started activity counts, the
                    // return from the background.
                    getCurrentActivity()?.let { appForeground(it) }
                }
            }

            override fun onActivityResumed(activity: Activity) {
                // A resumed activity that is not a BaseActivity sets the current one to null,
                // because the as? cast yields null.
                setCurrentActivity(activity as? BaseActivity)
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {
                activityCount--
                if (activityCount <= 0) {
                    getCurrentActivity()?.let { appBackground(it) }
                }
            }

            override fun onActivitySaveInstanceState(
                activity: Activity,
                outState: Bundle
            ) {
            }

            override fun onActivityDestroyed(activity: Activity) {
                // A destroyed activity is not kept as the current one.
                if (currentActivity === activity) setCurrentActivity(null)
            }
        })
    }

    open fun appForeground(activity: BaseActivity) {

    }

    open fun appBackground(activity: BaseActivity) {

    }
}
