/*
 * Robolectric tests check the matches, liked-users and incoming-likes screens. Each test sets up
 * likes between fresh users and signs one of them in. It then builds the screen and reads its rows
 * through rows() and name(). Clicking a row must start ChatActivity or ProfileActivity with the
 * right extras.
 */
package ru.tordetro.dating

import android.app.Activity
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 13 (matches), 14 (liked users) and 15 (incoming likes). */
@RunWith(RobolectricTestRunner::class)
class LikesAndMatchesTest {

    /** The screen's rows once its list has loaded. */
    private fun rows(activity: Activity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The list is only read after the screen has set an adapter, that is after loading.
        TestSupport.waitFor("list") { list.adapter != null }
        TestSupport.layOut(list)
        // Only attached children are returned, so a list taller than the screen would give just
        // its visible rows.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    // Liked-user rows read "name, age"
    private fun name(row: View) = row.findViewById<TextView>(R.id.tvName).text.toString().substringBefore(",")

    @Test
    fun matchShowsLastMessageAndOpensChat() {
        val me = TestSupport.register("Вера")
        val partner = TestSupport.register("Олег", gender = "male")
        TestSupport.like(me, partner)
        // The second like completes the pair, so its reply carries the match id.
        val matchId = TestSupport.like(partner, me).match_id!!
        TestSupport.sendMessage(partner, matchId, "До встречи")
        TestSupport.signIn(me)

        val activity = Robolectric.buildActivity(MatchesActivity::class.java).setup().get()
        // single() also checks that exactly one row is shown.
        val row = rows(activity).single()
        assertEquals("Олег", name(row))
        assertEquals("До встречи", row.findViewById<TextView>(R.id.tvLastMessage).text.toString())

        row.performClick()
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        assertEquals(matchId, chat.getIntExtra("match_id", 0))
        assertEquals("Олег", chat.getStringExtra("partner_name"))
        // Only the presence of the photo extra is checked, not its value.
        assertTrue(chat.hasExtra("partner_photo"))
    }

    @Test
    fun likedUsersListsOnlyWhomILikedAndOpensProfile() {
        val me = TestSupport.register("Нина")
        val liked = TestSupport.register("Пётр", gender = "male")
        TestSupport.like(me, liked)
        // A like from a third user towards the signed-in user must not appear among the users she
        // liked.
        TestSupport.like(TestSupport.register("Иван", gender = "male"), me)
        TestSupport.signIn(me)

        val activity = Robolectric.buildActivity(LikedUsersActivity::class.java).setup().get()
        val row = rows(activity).single()
        assertEquals("Пётр", name(row))

        row.performClick()
        val profile = shadowOf(activity).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, profile.component?.className)
        assertEquals(liked.id, profile.getIntExtra("user_id", 0))
        // Profiles opened from this screen are told that the user is already liked.
        assertTrue(profile.getBooleanExtra("is_liked", false))
    }

    @Test
    fun incomingLikesShowEmptyTextThenWhoLikedMe() {
        val me = TestSupport.register("Ольга")
        val admirer = TestSupport.register("Степан", gender = "male")
        // The user's own outgoing like must not count as an incoming one.
        TestSupport.like(me, TestSupport.register("Фёдор", gender = "male"))
        TestSupport.signIn(me)

        val empty = Robolectric.buildActivity(IncomingLikesActivity::class.java).setup().get()
        assertTrue(rows(empty).isEmpty())
        val tvEmpty = empty.findViewById<TextView>(R.id.tvEmpty)
        assertEquals(View.VISIBLE, tvEmpty.visibility)
        assertEquals(empty.getString(R.string.no_incoming_likes), tvEmpty.text.toString())

        TestSupport.like(admirer, me)
        // A new activity is built so that the list is loaded after the like exists.
        val activity = Robolectric.buildActivity(IncomingLikesActivity::class.java).setup().get()
        val row = rows(activity).single()
        assertEquals("Степан", name(row))

        row.performClick()
        val profile = shadowOf(activity).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, profile.component?.className)
        assertEquals(admirer.id, profile.getIntExtra("user_id", 0))
    }
}
