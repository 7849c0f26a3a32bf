/*
 * Robolectric tests check ChatActivity for a match that is set up before each test. Two users like
 * each other, the second like returns the match id, and the first user signs in, so her messages
 * count as the user's own. Each test opens the chat with match_id and partner_name extras. It then
 * waits for the list to reach an expected size and reads items by position. The results are
 * checked both on screen and in the messages ApiServer stored for the match.
 */
package ru.tordetro.dating

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.Base64

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import ru.tordetro.dating.api.ApiService
import ru.tordetro.dating.server.ApiServer

/** Job 16: the chat screen. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {

    /**
     * These three fields are set in match() before each test; matchId stays 0 until then.
     */
    private lateinit var me: TestUser
    private lateinit var partner: TestUser
    private var matchId = 0

    @Before
    fun match() {
        TestSupport.startWorkManager() // sending starts the notification worker
        me = TestSupport.register("Лена")
        partner = TestSupport.register("Гоша", gender = "male")
        TestSupport.like(me, partner)
        // The second like completes the pair, so its reply carries match_id. The !! fails setup if
        // it does not.
        matchId = TestSupport.like(partner, me).match_id!!
        TestSupport.signIn(me)
    }

    private fun openChat(): Activity = Robolectric.buildActivity(
        ChatActivity::class.java,
        Intent(TestSupport.app, ChatActivity::class.java).putExtra("match_id", matchId).putExtra("partner_name", "Гоша")
    ).setup().get()

    /** Waits until the chat shows [count] messages and returns the item at [position]. */
    private fun item(activity: Activity, count: Int, position: Int): View {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        TestSupport.waitFor("$count messages") { list.adapter?.itemCount == count }
        return TestSupport.layOut(list).findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun text(item: View) = item.findViewById<TextView>(R.id.tvMessage).text.toString()

    @Test
    fun loadsMineAndTheirsApartAndSends() {
        TestSupport.sendMessage(me, matchId, "Моё")
        TestSupport.sendMessage(partner, matchId, "Чужое")
        val activity = openChat()

        // The user's own messages have an ivStatus view and the partner's have none, which is how
        // the two kinds of item are told apart.
        val mine = item(activity, 2, 0)
        assertEquals("Моё", text(mine))
        assertNotNull(mine.findViewById(R.id.ivStatus))
        val theirs = item(activity, 2, 1)
        assertEquals("Чужое", text(theirs))
        assertNull(theirs.findViewById(R.id.ivStatus))

        activity.findViewById<EditText>(R.id.etMessage).setText("Как дела?")
        activity.findViewById<View>(R.id.btnSend).performClick()
        // The sent text has to appear as a third item, at index 2, after the two loaded messages.
        assertEquals("Как дела?", text(item(activity, 3, 2)))
        val sent = ApiServer.messages(matchId).last() // the match's messages, as the partner gets them
        assertEquals("Как дела?", sent.message)
        assertEquals(me.id, sent.from_user_id)
    }

    @Test
    fun pollingShowsPartnerMessageAndTyping() {
        val activity = openChat()
        val tvTyping = activity.findViewById<View>(R.id.tvTyping)
        // When a chat has no messages, tvError reads "Нет сообщений" and the typing indicator
        // stays gone.
        TestSupport.waitFor("empty chat") { activity.findViewById<TextView>(R.id.tvError).text == "Нет сообщений" }
        assertEquals(View.GONE, tvTyping.visibility)

        TestSupport.sendMessage(partner, matchId, "Привет")
        runBlocking { ApiService.authService.sendTyping(partner.token, matchId, "start") }
        // Four seconds of fake main-looper time let the screen's delayed tasks, its polling among
        // them, run and pick up the new message and the typing state.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals("Привет", text(item(activity, 1, 0)))
        TestSupport.waitFor("typing shown") { tvTyping.visibility == View.VISIBLE }
    }

    @Test
    fun attachedPhotoIsSentAndSavedOnLongPress() {
        val uri = Uri.parse("content://media/picked/1")
        // The bytes decoded from this string become the content the resolver returns for the
        // picked uri.
        val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
        shadowOf(TestSupport.app.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        // Robolectric's MediaStore answers the first insert with .../1 and writes where the test says
        val gallery = ByteArrayOutputStream()
        shadowOf(TestSupport.app.contentResolver)
            .registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery)
        val activity = openChat()

        // btnAttach starts an activity for a result. receiveResult hands the uri back as if a
        // picture had been chosen.
        activity.findViewById<View>(R.id.btnAttach).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))

        val photo = item(activity, 1, 0).findViewById<View>(R.id.ivPhoto)
        // single() also checks that exactly one message was stored and that it has an attachment.
        assertNotNull(ApiServer.messages(matchId).single().attachment_url)

        // performLongClick returns true only when a long-click listener handled the press.
        assertTrue(photo.performLongClick())
        TestSupport.waitFor("save toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Изображение сохранено в галерею", ShadowToast.getTextOfLatestToast())
        // Bytes written to the registered gallery stream show that the image was actually saved.
        assertTrue(gallery.size() > 0)
    }

    /**
     * Without a match_id extra, the chat finishes during setup and shows an error toast.
     */
    @Test
    fun missingMatchIdClosesWithToast() {
        val activity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals("Ошибка: невозможно открыть чат", ShadowToast.getTextOfLatestToast())
    }
}
