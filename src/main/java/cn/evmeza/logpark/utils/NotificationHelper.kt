package cn.evmeza.logpark.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import cn.evmeza.logpark.R
import java.util.concurrent.atomic.AtomicInteger

/**
 * 消息通知：应用启动时创建通知渠道，H5 通过 showNotification 推送的消息显示在该渠道上。
 */
class NotificationHelper(private val context: Context) {

    companion object {
        const val CHANNEL_ID = "broadcast_channel"
        private val notificationId = AtomicInteger(1)

        fun createNotificationChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.createNotificationChannel(channel)
            }
        }
    }

    /** 每条消息一个通知，互不覆盖 */
    fun showBroadcastNotification(msg: String) {
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(msg)
            .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
            .setAutoCancel(true)
            .build()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(notificationId.getAndIncrement(), notification)
    }
}
