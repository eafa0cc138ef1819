/*
 * Turns incoming Firebase Cloud Messaging pushes into a system notification, and sends each new
 * registration token to the server. onMessageReceived checks the stored notification setting and
 * then picks a path. Messages with a notification part, and data-only messages while the app is in
 * front, go to showForegroundNotification, which opens a screen chosen by the "type" data field.
 * Data-only messages while the app is in the background go to showBackgroundNotification, which
 * always opens SplashActivity with the push fields as extras, and only when auto-login is on. Both
 * paths use the "one-channel" channel and notification ID 333, so a newer push replaces the one on
 * screen.
 */
package com.dalvato.bounce.FCM

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils

import androidx.core.app.NotificationCompat

import com.android.volley.toolbox.Volley
import com.dalvato.bounce.Comment.CommentActivity
import com.dalvato.bounce.R
import com.dalvato.bounce.Splash.SplashActivity
import com.dalvato.bounce.Util.BounceLog
import com.dalvato.bounce.Util.BounceManager
import com.dalvato.bounce.Util.MAPP
import com.dalvato.bounce.Util.SharedPreferencesUtil
import com.dalvato.bounce.WebView.WebViewActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.io.IOException
import java.net.URL

class MyFirebaseMessagingService : FirebaseMessagingService() {
    private val logTag = "FirebaseMsgService"
    val NOTIFICATION_CHANNEL_ID = "10001"
    private var counter = 1

    /**
     * Asks ActivityManager for the single most recent task and returns the class name of its top
     * activity. The "PUSH" case of showForegroundNotification loads that class by name, so tapping
     * the notification reopens whatever screen is currently on top.
     */
    private val topActivityClassName: String
        get() {
            val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            val taskInfo = am.getRunningTasks(1)
            BounceLog().d("wooks, Get Class Name = ${taskInfo[0].topActivity!!.className}")
            return taskInfo[0].topActivity!!.className
        }

    /**
     * Starts at true and switches to false once this package is found in the foreground. On
     * Android newer than KitKat, any process with IMPORTANCE_FOREGROUND whose pkgList contains
     * packageName makes it false. For example, if our own process is reported as foreground, the
     * result is false and onMessageReceived takes the foreground path.
     */
    private val isAppInBackground: Boolean
        get() {
            var isInBackground = true
            val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                for (info in am.runningAppProcesses) {
                    if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        // The loops do not stop at the first match. Later entries can only set the
                        // flag to false again, so the result is the same either way.
                        for (processPackageName in info.pkgList) {
                            if (processPackageName == packageName) {
                                isInBackground = false
                            }
                        }
                    }
                }
            } else {
                // On KitKat and older, the check instead compares the package of the top task's
                // activity with our own.
                val taskInfo = am.getRunningTasks(1)
                val componentInfo = taskInfo[0].topActivity
                if (componentInfo!!.packageName == packageName) {
                    isInBackground = false
                }
            }

            return isInBackground
        }

    private fun showBackgroundNotification(remoteMessage: RemoteMessage) {
        val backgroundPushType = remoteMessage.data["type"]
        val intent = Intent(this, SplashActivity::class.java)
        // FLAG_ACTIVITY_CLEAR_TOP means that if SplashActivity is already in the task, the
        // activities above it are cleared instead of stacking a new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("intent_data_is_push_data", true)
        intent.putExtra("intent_data_push_type_data", remoteMessage.data["type"])
        // Calling toString on a missing key gives the literal text "null", not a null extra. So a
        // push without typeIndex reaches SplashActivity as "null".
        intent.putExtra("intent_data_push_type_index_data", remoteMessage.data["typeIndex"].toString())
        intent.putExtra("intent_data_push_image_url_data", remoteMessage.data["imgUrl"])
        intent.putExtra("intent_data_push_web_link_data", remoteMessage.data["webLink"])
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        // Channels exist only from Android O, and this one is registered again on every push. For
        // an ID that already exists, the system keeps the importance, lights and vibration set the
        // first time. Editing these values here therefore won't change them on devices that
        // already have the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                    "one-channel", "My Channel One1",
                    NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = "channel description"
            channel.enableLights(true)
            channel.lightColor = Color.GREEN
            channel.enableVibration(true)
            channel.vibrationPattern = longArrayOf(100, 200, 100, 200)
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            notificationManager.createNotificationChannel(channel)
        }

        // Before Android O, the priority, vibration and sound set on the builder decide how the
        // notification behaves. From O onward, the channel's settings take their place.
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, "one-channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(remoteMessage.data["title"])
                .setContentText(remoteMessage.data["body"])
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setVibrate(longArrayOf(100, 200, 100, 200))
                .setPriority(Notification.PRIORITY_MAX)
                .setSound(defaultSoundUri)

        try {
            // The image is downloaded on the thread calling onMessageReceived, and it is fetched
            // twice: once for the big picture and once for the large icon. A bad URL throws
            // MalformedURLException, which is an IOException. That failure, or a failed download,
            // lands in the catch and still posts a text-only notification.
            if (!TextUtils.isEmpty(remoteMessage.data["imgUrl"])) {
                val url = URL(remoteMessage.data["imgUrl"])
                val bigPicture = BitmapFactory.decodeStream(url.openConnection().getInputStream())

                notificationBuilder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bigPicture).setBigContentTitle(remoteMessage.data["title"]).setSummaryText(remoteMessage.data["body"]))
                notificationBuilder.setLargeIcon(BitmapFactory.decodeStream(URL(remoteMessage.data["imgUrl"]).openConnection().getInputStream()))
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Because the ID is fixed, each new push, from either path, replaces the notification
        // already shown instead of adding another one.
        notificationManager.notify(333 /* ID of notification */, notificationBuilder.build())
    }

    /**
     * Picks the target screen from the "type" data field. For a missing or unknown type,
     * popupIntent stays null and the method returns without posting anything.
     */
    private fun showForegroundNotification(remoteMessage: RemoteMessage) {
        var popupIntent: Intent? = null
        try {
            var targetActivity: Class<*>
            when (remoteMessage.data["type"]) {
                "PUSH" -> {
                    // If the top activity's class can't be loaded, the ClassNotFoundException
                    // below is caught. popupIntent then stays null, so no notification is posted.
                    targetActivity = Class.forName(topActivityClassName)
                    popupIntent = Intent(this, targetActivity)
                }
                "NOTICE" -> {
                    popupIntent = Intent(this, WebViewActivity::class.java)
                    popupIntent.putExtra("intent_data_web_view_title_data", resources.getString(R.string.text_notice))
                    popupIntent.putExtra("intent_data_web_view_url_data", remoteMessage.data["webLink"])
                    popupIntent.putExtra("intent_data_is_terms_data", false)
                }
                "COMMENT" -> {
                    popupIntent = Intent(this, CommentActivity::class.java)
                    popupIntent.putExtra("intent_data_is_push_data", true)
                    popupIntent.putExtra("intent_data_push_type_data", remoteMessage.data["type"])
                    // As in the background path, a missing typeIndex becomes the text "null".
                    popupIntent.putExtra("intent_data_push_type_index_data", remoteMessage.data["typeIndex"].toString())
                    popupIntent.putExtra("intent_data_push_image_url_data", remoteMessage.data["imgUrl"])
                    popupIntent.putExtra("intent_data_push_web_link_data", remoteMessage.data["webLink"])
                }
                "QUESTION" -> {
                    // 문의
                    BounceLog().e("wooks, xxxxx = http://api.example:8081/app/config/question/list/${Uri.encode(MAPP.LOGIN_DATA.email)}/${SharedPreferencesUtil().getSaveLanguage(this)}")
                    popupIntent = Intent(this, WebViewActivity::class.java)
                    popupIntent.putExtra("intent_data_web_view_title_data", resources.getString(R.string.text_contact))
                    popupIntent.putExtra("intent_data_web_view_url_data", "http://api.example:8081/app/config/question/list/" + Uri.encode(MAPP.LOGIN_DATA.email) + "/" + SharedPreferencesUtil().getSaveLanguage(this))
                    popupIntent.putExtra("intent_data_is_terms_data", false)
                    popupIntent.putExtra("intent_data_is_terms_data", false)
                    popupIntent.putExtra("intent_data_push_question_data", true)
                }
            }
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }

        if (popupIntent == null) return
        // With FLAG_ACTIVITY_SINGLE_TOP, an activity already on top receives the intent through
        // onNewIntent instead of a new instance being created.
        popupIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code 0 is reused for every push, and FLAG_ONE_SHOT lets the pending intent fire
        // only once; FLAG_UPDATE_CURRENT gives a still pending one this push's extras.
        val pendingIntent = PendingIntent.getActivity(this, 0, popupIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                    "one-channel", "My Channel One1",
                    NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = "channel description"
            channel.enableLights(true)
            channel.lightColor = Color.GREEN
            channel.enableVibration(true)
            channel.vibrationPattern = longArrayOf(100, 200, 100, 200)
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            notificationManager.createNotificationChannel(channel)
        }

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, "one-channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(remoteMessage.data["title"])
                .setContentText(remoteMessage.data["body"])
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setVibrate(longArrayOf(100, 200, 100, 200))
                .setPriority(Notification.PRIORITY_MAX)
                .setSound(defaultSoundUri)

        try {
            // The image handling is the same as in showBackgroundNotification: two downloads, and
            // the notification falls back to text only if an IOException occurs.
            if (!TextUtils.isEmpty(remoteMessage.data["imgUrl"])) {
                val url = URL(remoteMessage.data["imgUrl"])
                val bigPicture = BitmapFactory.decodeStream(url.openConnection().getInputStream())

                notificationBuilder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bigPicture).setBigContentTitle(remoteMessage.data["title"])
                        .setSummaryText(remoteMessage.data["body"]))
                notificationBuilder.setLargeIcon(BitmapFactory.decodeStream(URL(remoteMessage.data["imgUrl"]).openConnection().getInputStream()))
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // This path shares ID 333 with the background path, so only one push notification is shown
        // at a time.
        notificationManager.notify(333 /* ID of notification */, notificationBuilder.build())
    }

    /**
     * Runs for data messages in every app state. When the app is in the background, messages with
     * a notification part are usually displayed by FCM itself and do not reach this method.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (remoteMessage.data.size > 0) {
            BounceLog().d("wooks, Message data payload: ${remoteMessage.data}")
        }

        if (remoteMessage.notification != null) {
            BounceLog().d("wooks, Message Notification Body: ${remoteMessage.notification!!.body}")
        }

        // This stored setting works as a master switch: when it is false, pushes are logged above
        // but no notification is shown.
        if (SharedPreferencesUtil().getNotification(this)!!) {
            // A message with a notification part always takes the foreground path, whatever the
            // app state, so the "type" field still chooses the screen to open.
            if (remoteMessage.notification != null) {
                BounceLog().e("wooks, FCM Foreground")
                showForegroundNotification(remoteMessage)
            } else {
                // A data-only message with an empty payload is dropped here.
                if (remoteMessage.data.size > 0) {
                    if (isAppInBackground) {
                        // If auto-login is off, background data pushes are dropped silently, so
                        // SplashActivity is never opened from a push in that state.
                        if (!SharedPreferencesUtil().getAutoLogin(this)!!) {
                            return
                        }
                        // 백그라운드 처리
                        BounceLog().e("wooks, FCM Background")
                        showBackgroundNotification(remoteMessage)
                    } else {
                        // 포그라운드 처리
                        BounceLog().e("wooks, FCM Foreground")
                        showForegroundNotification(remoteMessage)
                    }
                }
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        if (!TextUtils.isEmpty(token)) {
            // The token is stored in MAPP.FCM_TOKEN before the request, and that same field is
            // passed as the token argument below.
            MAPP.FCM_TOKEN = token

            // Instantiate the RequestQueue.
            val queue = Volley.newRequestQueue(this)
            // ANDROID_ID is sent along with the saved user email, so the server receives this
            // device's ID with the token.
            val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

            // If getInstance() returns null, the safe call skips the request and the token is not
            // sent. All three callbacks ignore their results, so a failed update is neither logged
            // nor retried here.
            BounceManager().getInstance()?.getFcmTokenUpdate(queue, object : BounceManager.RequestListener<String> {
                override fun onFail(errorMsg: String?) {

                }

                override fun onSuccess(resultData: String) {
                }
                override fun onFail(errorCode:Int?) {

                }
            }, SharedPreferencesUtil().getUserEmail(this), deviceId, MAPP.FCM_TOKEN)

        }
    }
}
