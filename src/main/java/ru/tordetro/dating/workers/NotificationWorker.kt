/*
 * Polls the server for pending notifications through a self-rescheduling chain of one-time
 * WorkManager jobs and posts them as system notifications. startWorker enqueues an immediate run
 * under a unique name. Each doWork reads the stored auth token, fetches notifications through
 * ApiService and shows up to ten of them. It then enqueues the next run about fifteen seconds
 * later under that same name with REPLACE, so the chain keeps a single entry. The chain ends when
 * the token is missing or the server answers 401, because those paths return failure without
 * scheduling. Each notification opens an activity chosen by its type.
 */
package ru.tordetro.dating.workers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import retrofit2.HttpException
import ru.tordetro.dating.ChatActivity
import ru.tordetro.dating.MainActivity
import ru.tordetro.dating.ProfileActivity
import ru.tordetro.dating.R
import ru.tordetro.dating.api.ApiService
import ru.tordetro.dating.model.NotificationData
import ru.tordetro.dating.utils.ErrorHandler

class NotificationWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "NotificationWorker"
        /**
         * Shared by startWorker and scheduleNext, so every enqueue replaces the previous entry of
         * the same chain instead of starting a parallel one.
         */
        private const val WORK_NAME = "notification_worker"
        private const val REPEAT_INTERVAL = 15L // 15 секунд
        private const val NOTIFICATION_CHANNEL_ID = "tordetro_channel"
        private const val NOTIFICATION_CHANNEL_NAME = "TordeTro уведомления"
        private const val NOTIFICATION_CHANNEL_DESC = "Новые сообщения, лайки и мэтчи"
        // Метод для ручного запуска worker
        fun startWorker(context: Context) {
            // Unlike the requests built in scheduleNext, this one has no network constraint, so it
            // runs even offline; the failed call then goes through the generic exception branch,
            // which reschedules.
            val workRequest = OneTimeWorkRequest.Builder(NotificationWorker::class.java)
                .setInitialDelay(0, TimeUnit.SECONDS)  // Запускаем сразу
                .build()

            // REPLACE cancels any pending or running run of the chain before this one starts.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                workRequest
            )

            Log.d(TAG, "Worker manually enqueued")
        }
    }

    override suspend fun doWork(): Result {
        Log.d(TAG, "=== WORKER ВЫПОЛНЕН в ${System.currentTimeMillis()} ===")

        val token = getToken()
        // Returning failure without scheduleNext stops polling until startWorker is called again.
        if (token == null) {
            Log.e(TAG, "Токен не найден, останавливаем воркер")
            return Result.failure()
        }

        return try {
            Log.d(TAG, "Запрос к getNotifications...")

            val response = ApiService.authService.getNotifications(token)

            if (response.isSuccessful) {
                // A null body counts as an empty list, so the run still succeeds and reschedules.
                val notifications = response.body()?.notifications ?: emptyList()
                Log.d(TAG, "Получено уведомлений: ${notifications.size}")

                if (notifications.isNotEmpty()) {
                    showNotifications(notifications)
                }

                // Планируем следующий запуск через 15 секунд
                scheduleNext()

                Result.success()
            } else {
                Log.e(TAG, "Ошибка API: ${ErrorHandler.getErrorMessage(HttpException(response))}")

                // A 401 ends the chain; any other error code both enqueues a fresh delayed run and
                // asks WorkManager to retry this one.
                if (response.code() == 401) {
                    Result.failure()
                } else {
                    scheduleNext()
                    Result.retry()
                }
            }
        } catch (e: CancellationException) {
            // A cancelled run (a manual start or a system stop) leaves scheduling to whoever
            // cancelled it, so it does not replace their request.
            throw e
        } catch (e: Exception) {
            // Any other exception reschedules the next run and also asks WorkManager to retry.
            Log.e(TAG, "Исключение при запросе", e)
            scheduleNext()
            Result.retry()
        }
    }

    private fun getToken(): String? {
        // Reads the "token" key from the "auth" preferences; null means no stored session.
        val sharedPrefs = applicationContext.getSharedPreferences("auth", Context.MODE_PRIVATE)
        return sharedPrefs.getString("token", null)
    }

    private fun scheduleNext() {
        Log.d(TAG, "Планируем следующий запуск через $REPEAT_INTERVAL секунд")

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val workRequest = OneTimeWorkRequest.Builder(NotificationWorker::class.java)
            .setConstraints(constraints)
            .setInitialDelay(REPEAT_INTERVAL, TimeUnit.SECONDS)
            .build()

        WorkManager.getInstance(applicationContext).enqueueUniqueWork(
            WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            workRequest
        )
    }

    private fun showNotifications(notifications: List<NotificationData>) {
        val sharedPrefs = applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // A missing key counts as enabled, so notifications show until the user turns them off.
        val notificationsEnabled = sharedPrefs.getBoolean("notifications_enabled", true)

        if (!notificationsEnabled) {
            Log.d(TAG, "Уведомления отключены в настройках")
            return
        }

        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Создание канала уведомлений
        createNotificationChannel(notificationManager)

        var notificationShown = 0
        // Only indices 0 to 9 are posted; with 14 items, 10 notifications appear and the rest are
        // dropped for this run.
        notifications.forEachIndexed { index, notification ->
            if (index < 10) { // Максимум 10 уведомлений
                val intent = createIntentForNotification(notification)
                // The hash code is both the PendingIntent request code and the notification id, so
                // an item with the same hash replaces the earlier notification and, with
                // FLAG_UPDATE_CURRENT, its intent extras.
                val pendingIntent = PendingIntent.getActivity(
                    applicationContext,
                    notification.hashCode(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // setNumber gets the full list size, not the count shown: with 14 items, each of
                // the 10 posted notifications reports 14.
                val builder = NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(notification.title)
                    .setContentText(notification.body)
                    .setSmallIcon(R.drawable.ic_launcher_foreground)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setNumber(notifications.size)

                notificationManager.notify(notification.hashCode(), builder.build())
                notificationShown++
            }
        }
        Log.d(TAG, "Показано уведомлений: $notificationShown")
    }

    private fun createIntentForNotification(notification: NotificationData): Intent {
        // Each type sets the extras its target activity reads, and a missing id becomes 0.
        return when (notification.type) {
            "new_message" -> {
                Intent(applicationContext, ChatActivity::class.java).apply {
                    putExtra("match_id", notification.matchId ?: 0)
                    // The sender name is parsed out of the body text, since the notification
                    // carries no name field.
                    putExtra("partner_name", extractPartnerName(notification.body))
                    putExtra("partner_photo", notification.fromUserPhoto)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
            }
            "new_like" -> {
                Intent(applicationContext, ProfileActivity::class.java).apply {
                    putExtra("user_id", notification.fromUserId ?: 0)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
            }
            "new_match" -> {
                Intent(applicationContext, ProfileActivity::class.java).apply {
                    putExtra("user_id", notification.partnerId ?: 0)
                    putExtra("match_id", notification.matchId ?: 0)
                    putExtra("is_match", true)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
            }
            else -> Intent(applicationContext, MainActivity::class.java).apply {
                // NEW_TASK lets the activity start from a notification outside any existing task,
                // and CLEAR_TOP reuses an instance already in the stack.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        }
    }

    private fun extractPartnerName(body: String): String {
        // Takes the text before the first colon: "Anna: hi: there" gives "Anna"; a body without a
        // colon is returned whole, trimmed.
        return if (body.contains(":")) {
            body.substringBefore(":").trim()
        } else {
            body.trim()
        }
    }

    /**
     * Runs before every batch. Creating a channel with an existing ID does not reset settings the
     * user changed, so repeated calls keep the user's choices.
     */
    private fun createNotificationChannel(notificationManager: NotificationManager) {
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            NOTIFICATION_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = NOTIFICATION_CHANNEL_DESC
            enableLights(true)
            enableVibration(true)
            setShowBadge(true)
        }
        notificationManager.createNotificationChannel(channel)
        Log.d(TAG, "Канал уведомлений создан")
    }
}
