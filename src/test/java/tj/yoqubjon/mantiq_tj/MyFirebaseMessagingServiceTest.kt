/*
 * Drives MyFirebaseMessagingService under Robolectric by calling onMessageReceived and onNewToken
 * directly. Each test then checks what the service left behind: the notification it posted, the
 * "app" SharedPreferences, the intent a tap would fire and the log lines. The service and its
 * NotificationManager are created per test, and every push in a test is read back from the same
 * manager.
 */
package tj.yoqubjon.mantiq_tj

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import tj.yoqubjon.islomsavoljavob.MainActivity

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
    private val manager = service.getSystemService(NotificationManager::class.java)!!
    private val data = mapOf("type" to "", "title" to "Salom", "message" to "Matn",
        "app_url" to "tj.app", "image" to "not a url", "bottom_title" to "Past")

    /**
     * Map plus Pair overrides by key, so push("type" to "url") replaces the blank type in data and
     * keeps every other field.
     */
    private fun push(vararg changes: Pair<String, String>, base: Map<String, String> = data): Notification {
        service.onMessageReceived(RemoteMessage.Builder("app").setData(base + changes).build())
        // Only id 0 is read, so a test that pushes twice sees the later push's notification here.
        return shadowOf(manager).getNotification(0)
    }

    private fun tap(notification: Notification) = shadowOf(notification.contentIntent).savedIntent

    @Test
    fun emptyTypeSavesPushWithBlankTitleAndNotifiesToOpenMainActivity() {
        val notification = push()
        // The stored prefs equal the pushed data except that the title is saved blank.
        assertEquals(data + ("title" to ""), service.getSharedPreferences("app", 0).all)
        assertEquals("Salom" to "Matn", shadowOf(notification).run { "$contentTitle" to "$contentText" })
        assertEquals("channel_id_mantiqi", notification.channelId)
        assertNotNull(manager.getNotificationChannel("channel_id_mantiqi"))
        val intent = tap(notification)
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertNotNull(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get())
        // A push carrying only a title still posts, shows "Bez" and opens the same MainActivity
        // component.
        val bare = push(base = mapOf("title" to "Bez"))
        assertEquals("Bez ${intent.component}", "${shadowOf(bare).contentTitle} ${tap(bare).component}")
    }

    @Test
    fun tapViewsTheUrlOrTheStorePageByType() {
        val url = tap(push("type" to "url", "app_url" to "https://example.org/a"))
        assertEquals("android.intent.action.VIEW https://example.org/a", url.run { "$action $data" })
        val store = tap(push("type" to "package"))
        assertEquals("android.intent.action.VIEW market://details?id=tj.app", store.run { "$action $data" })
    }

    @Test
    fun imageDownloadedFromUrlBecomesLargeIconAndBadUrlPostsWithout() {
        // A 30x20 PNG is built in memory so the test can tell the downloaded bitmap by its size.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // Port 0 lets the system pick a free port, which is read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/a.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { body -> body.write(png) } }
        server.start()
        try {
            val icon = push("image" to "http://127.0.0.1:${server.address.port}/a.png").getLargeIcon().bitmap
            assertEquals(30 to 20, icon.width to icon.height)
        } finally {
            server.stop(0)
        }
        // The default image "not a url" yields a notification with no large icon rather than no
        // notification.
        assertNull(push().getLargeIcon())
    }

    @Test
    fun newTokenIsLoggedTwice() {
        service.onNewToken("abc")
        // ShadowLog keeps each tag's messages in order, so both lines must appear under "fcm" in
        // this order.
        assertEquals(listOf("Refreshed token: abc", "send the token to server: abc"), ShadowLog.getLogsForTag("fcm").map { it.msg })
    }
}
