/*
 * Runs the real service once under Robolectric, with a token and push data taken from system
 * properties. It then prints the notification's title, text, channel, large icon size and tap
 * target.
 */
package tj.yoqubjon.mantiq_tj

import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import tj.yoqubjon.islomsavoljavob.MainActivity

/**
 * Stands in for the push sender: hands the service -Dtoken and a push of -Dpush's key=value;... pairs,
 * then prints what the app shows. Only -Dtest=PushExample runs it.
 */
@RunWith(RobolectricTestRunner::class)
class PushExample {
    @Test
    fun deliver() {
        // Sending ShadowLog to stdout makes the service's own log lines, such as the token
        // messages, visible beside the printout.
        ShadowLog.stream = System.out
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        System.getProperty("token")?.let { service.onNewToken(it) }
        // Without -Dpush only the token is handled.
        val push = System.getProperty("push") ?: return
        val data = push.split(';').associate { it.substringBefore('=') to it.substringAfter('=') }
        service.onMessageReceived(RemoteMessage.Builder("app").setData(data).build())
        val notification = shadowOf(service.getSystemService(NotificationManager::class.java)).getNotification(0)
        val icon = notification.getLargeIcon()?.bitmap?.run { "${width}x$height" }
        println(shadowOf(notification).run { "title: $contentTitle\ntext: $contentText" })
        println("channel: ${notification.channelId}\nlarge icon: ${icon ?: "none"}")
        val tap = shadowOf(notification.contentIntent).savedIntent
        // A null component means a VIEW intent for a url or store page. Otherwise MainActivity is
        // actually launched with the intent to show it opens.
        if (tap.component == null) {
            println("tap: ${tap.action} ${tap.data}")
        } else {
            Robolectric.buildActivity(MainActivity::class.java, tap).setup()
            println("tap: ${tap.component!!.className} opened")
        }
    }
}
