/*
 * Receives Firebase Cloud Messaging data messages, saves their fields to the "app" shared
 * preferences and shows a notification. onMessageReceived reads six data keys, stores them, and
 * passes five of them to sendNotification. sendNotification picks where a tap leads based on the
 * type, downloads the large icon through getBitmapFromURL, creates the channel on Android O and
 * later, and posts the notification. New tokens are only logged.
 */
package tj.yoqubjon.mantiq_tj

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import tj.yoqubjon.islomsavoljavob.MainActivity
import tj.yoqubjon.islomsavoljavob.R

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Log.d("fcm", "Refreshed token: $token")
        sendRegistrationToServer(token)
    }

    /**
     * Only writes the token to the log; nothing is sent anywhere.
     */
    private fun sendRegistrationToServer(token: String?) {
        Log.d("fcm", "send the token to server: $token")
    }

    /**
     * Called when message is received.
     *
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Handle FCM messages here.
        super.onMessageReceived(remoteMessage)
        Log.d("fcm", "data is not null")
        val type = remoteMessage.data["type"]
        val title = remoteMessage.data["title"]
        val message = remoteMessage.data["message"]
        val appUrl = remoteMessage.data["app_url"]
        val image = remoteMessage.data["image"]
        val bottomTitle = remoteMessage.data["bottom_title"]
        // Each field is stored under its payload key. Passing a null value to putString removes
        // that key, so fields missing from a message clear the values saved by the previous one.
        val editor = getSharedPreferences("app", MODE_PRIVATE).edit()
        editor.putString("type", type)
        editor.putString("title", title)
        editor.putString("message", message)
        editor.putString("app_url", appUrl)
        editor.putString("image", image)
        editor.putString("bottom_title", bottomTitle)
        // An empty type clears the stored title, but the notification below still shows the
        // received title.
        if (type == "") {
            editor.putString("title", "")
        }
        // apply commits in the background, so the notification can appear before the preferences
        // are written to disk.
        editor.apply()
        // A missing key is passed on as empty: a missing type opens MainActivity, a missing image
        // gives no large icon.
        sendNotification(message ?: "", title ?: "", appUrl ?: "", image ?: "", type ?: "")
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param strBody FCM message body received.
     */
    private fun sendNotification(strBody: String, title: String, appUrl: String, img: String, type: String) {
        var intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(appUrl)
        if (type == "package") {
            intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$appUrl")
            )
        } else if (type != "url") {
            intent = Intent(this, MainActivity::class.java)
        }
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // The second setLargeIcon replaces the resource bitmap. When the download returns null,
        // the notification has no large icon.
        val notificationBuilder = NotificationCompat.Builder(this, "channel_id_mantiqi")
            .setContentTitle(title)
            .setContentText(strBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setChannelId("channel_id_mantiqi")
            .setSmallIcon(R.drawable.ic)
            .setColorized(true)
            .setContentIntent(pendingIntent)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic))
            .setLargeIcon(getBitmapFromURL(img))
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android O. The channel is created on every
        // message, before notify, with the same id that the builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                "channel_id_mantiqi",
                "FCM Channel Savolhoi Mantiqi",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationChannel.enableVibration(true)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = ContextCompat.getColor(applicationContext, R.color.colorPrimary)
            notificationManager.createNotificationChannel(notificationChannel)
        }
        // A fixed id of 0 makes each new message replace the notification already shown.
        notificationManager.notify(0, notificationBuilder.build())
    }

    /**
     * Blocks the calling thread during the download. A malformed URL throws MalformedURLException,
     * which is an IOException, so it yields null. An undecodable stream also yields null from
     * decodeStream.
     */
    fun getBitmapFromURL(src: String): Bitmap? {
        return try {
            val connection = URL(src).openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            null
        }
    }
}
