/*
 * Robolectric tests drive UsersActivity, ProfileActivity and FullscreenPhotoActivity against the
 * server that ApiService talks to, and check their views and the intents they start. Users are set
 * up through TestSupport, and photos through the upload helper. Server answers arrive off the main
 * thread. So each test first waits for a view condition, then runs the paused main looper with
 * idle() before reading views. The tests share only the private helpers, and each test registers
 * its own users.
 */
package ru.tordetro.dating

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper.getMainLooper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

import java.time.Duration
import java.time.LocalDate

import kotlinx.coroutines.runBlocking

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import ru.tordetro.dating.api.ApiService
import ru.tordetro.dating.model.UpdateProfileRequest
import ru.tordetro.dating.server.ApiServer

/** Jobs 9, 10, 11: browsing users, a user's profile and the full-screen photo viewer. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {

    /**
     * Gives an ISO yyyy-MM-dd date that is age years and one month before today, so the user has
     * passed that birthday and is not yet one year older. For example, born(87) always yields an
     * age of exactly 87.
     */
    private fun born(age: Int) = LocalDate.now().minusYears(age.toLong()).minusMonths(1).toString()

    /**
     * Advances the paused main looper by one second of fake time, which runs posted and delayed
     * tasks due in that window, such as scrolls and adapter updates.
     */
    private fun idle() = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Uploads a three-byte body as the multipart part "photo" named p.jpg, along with a plain-text
     * part holding 0, and returns the photo_url from the reply. The !! operators fail the test if
     * there is no body or no URL.
     */
    private fun uploadPhoto(user: TestUser): String = runBlocking {
        val file = byteArrayOf(1, 2, 3).toRequestBody("image/jpeg".toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("photo", "p.jpg", file)
        ApiService.authService.uploadPhoto(user.token, part, "0".toRequestBody("text/plain".toMediaTypeOrNull()))
    }.body()!!.photo_url!!

    /**
     * The viewer is a man with an age filter of 86 to 88. Twenty-one women aged 87 make a full
     * page of 20 plus one more. A man aged 87 and a woman aged 90 must never appear.
     */
    @Test
    fun usersShowsOppositeGenderInAgeRangeDislikesMovesOnAndPages() {
        TestSupport.signIn(TestSupport.register("Пётр", gender = "male"))
        // commit() writes synchronously, so the range is stored before the activity reads the
        // settings.
        TestSupport.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putInt("min_age", 86).putInt("max_age", 88).commit()
        val women = (1..21).map { TestSupport.register("Вера$it", birthDate = born(87)) }
        TestSupport.register("Иван", gender = "male", birthDate = born(87))
        TestSupport.register("Зоя", birthDate = born(90))

        val activity = Robolectric.buildActivity(UsersActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.usersRecyclerView)
        // The first page holds 20 cards, so the 21st woman can only come from a second request.
        TestSupport.waitFor("first page") { list.adapter?.itemCount == 20 }
        idle()

        // Newest first: the first card is the last woman registered
        val card = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Вера21, 87", card.findViewById<TextView>(R.id.tvNameAge).text.toString())
        card.performClick()
        // nextStartedActivity pops the intent recorded when the card was clicked; it carries the
        // user's id, name and age.
        val profile = shadowOf(activity).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, profile.component?.className)
        assertEquals(women.last().id, profile.getIntExtra("user_id", 0))
        assertEquals("Вера21", profile.getStringExtra("user_name"))
        assertEquals(87, profile.getIntExtra("user_age", 0))

        val dislike = activity.findViewById<ImageButton>(R.id.btnDislike)
        dislike.performClick()
        idle()
        // One dislike moves the list on, so position 1 becomes the first fully visible card.
        assertEquals(1, (list.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition())

        // Reaching the end of the first page asks for the second one
        repeat(19) { dislike.performClick(); idle() }
        TestSupport.waitFor("second page") { list.adapter?.itemCount == 21 }
        // Each position is scrolled to and idled first, because findViewHolderForAdapterPosition
        // returns null for positions that are not laid out.
        val shown = (0 until 21).map { i ->
            list.scrollToPosition(i)
            idle()
            list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(R.id.tvNameAge).text.toString()
        }
        // Only the 21 women in range: not the man, not the older woman
        assertEquals(women.map { "${it.name}, 87" }.toSet(), shown.toSet())
    }

    /**
     * Copies the given extras onto an explicit ProfileActivity intent and runs the activity
     * through setup(), that is create, start, resume and visible.
     */
    private fun profile(extras: Intent) = Robolectric.buildActivity(
        ProfileActivity::class.java, Intent(TestSupport.app, ProfileActivity::class.java).putExtras(extras)
    ).setup().get()

    /**
     * The profile data and two photos are stored on the server, while the activity gets only
     * user_id. So everything it shows has to be loaded.
     */
    @Test
    fun profileGivenOnlyIdLoadsUserAndOpensPhotoViewer() {
        TestSupport.signIn(TestSupport.register("Пётр", gender = "male"))
        val her = TestSupport.register("Ольга", birthDate = born(33))
        runBlocking {
            ApiService.authService.updateProfileWithToken(
                her.token, UpdateProfileRequest(city = "Казань", bio = "Люблю горы", interests = listOf("Музыка", "Спорт"))
            )
        }
        val urls = listOf(uploadPhoto(her), uploadPhoto(her))

        val activity = profile(Intent().putExtra("user_id", her.id))
        val nameAge = activity.findViewById<TextView>(R.id.tvNameAge)
        TestSupport.waitFor("profile") { nameAge.text.isNotEmpty() }
        idle()

        assertEquals("Ольга, 33", nameAge.text.toString())
        assertEquals("Казань", activity.findViewById<TextView>(R.id.tvCity).text.toString())
        assertEquals("Люблю горы", activity.findViewById<TextView>(R.id.tvBio).text.toString())
        val chips = activity.findViewById<ChipGroup>(R.id.chipGroupInterests)
        assertEquals(listOf("Музыка", "Спорт"), (0 until chips.childCount).map { (chips.getChildAt(it) as Chip).text.toString() })
        // One dot is drawn per uploaded photo.
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.dotsContainerProfile).childCount)

        val pager = activity.findViewById<ViewPager2>(R.id.viewPagerProfile)
        // Passing false for smooth scroll jumps straight to page 1, with no animation to wait for.
        pager.setCurrentItem(1, false)
        idle()
        // ViewPager2 keeps its pages in an internal RecyclerView, its child 0, so the page holder
        // is looked up there.
        val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(1)!!.itemView
        page.findViewById<ImageView>(R.id.ivPhotoPager).performClick()
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(FullscreenPhotoActivity::class.java.name, viewer.component?.className)
        // The viewer gets every URL in upload order, plus the index of the tapped page.
        assertEquals(urls, viewer.getStringArrayListExtra("photos"))
        assertEquals(1, viewer.getIntExtra("position", -1))

        // An unknown id: the screen says so and closes
        val gone = profile(Intent().putExtra("user_id", Int.MAX_VALUE))
        TestSupport.waitFor("closed") { gone.isFinishing }
        assertEquals("Ошибка загрузки профиля", ShadowToast.getTextOfLatestToast())
    }

    /**
     * With is_liked set, only the unlike button shows. Clicking it must delete the like on the
     * server and show the like button again.
     */
    @Test
    fun unlikeCallsServerAndSwapsButtons() {
        val me = TestSupport.register("Пётр", gender = "male")
        TestSupport.signIn(me)
        val her = TestSupport.register("Ольга")
        TestSupport.like(me, her)

        val activity = profile(Intent().putExtra("user_id", her.id).putExtra("user_name", her.name).putExtra("is_liked", true))
        val like = activity.findViewById<Button>(R.id.btnLike)
        val unlike = activity.findViewById<Button>(R.id.btnUnlike)
        assertEquals(View.GONE, like.visibility)

        unlike.performClick()
        TestSupport.waitFor("unlike") { like.visibility == View.VISIBLE }
        assertEquals(View.GONE, unlike.visibility)
        assertFalse(ApiServer.hasLiked(me.id, her.id))
    }

    /**
     * Each dot is an ImageView with a GradientDrawable. Its intrinsicWidth is the size set on the
     * drawable.
     */
    private fun dot(dots: LinearLayout, i: Int) = (dots.getChildAt(i) as ImageView).drawable as GradientDrawable

    @Test
    fun fullscreenDotsAndArrowsStopAtTheEnds() {
        val intent = Intent(TestSupport.app, FullscreenPhotoActivity::class.java)
            .putStringArrayListExtra("photos", arrayListOf("a.jpg", "b.jpg", "c.jpg"))
            .putExtra("position", 1)
        val activity = Robolectric.buildActivity(FullscreenPhotoActivity::class.java, intent).setup().get()
        val pager = activity.findViewById<ViewPager2>(R.id.viewPagerFullscreen)
        val dots = activity.findViewById<LinearLayout>(R.id.dotsContainerFullscreen)

        assertEquals(1, pager.currentItem)
        assertEquals(3, dots.childCount)
        // The current page's dot is wider, 18 against 14, and coloured gold_1.
        assertEquals(listOf(14, 18, 14), (0..2).map { dot(dots, it).intrinsicWidth })
        assertEquals(ContextCompat.getColor(activity, R.color.gold_1), dot(dots, 1).color!!.defaultColor)

        val right = activity.findViewById<ImageView>(R.id.ivRightArrow)
        val left = activity.findViewById<ImageView>(R.id.ivLeftArrow)
        // The first click moves the pager from page 1 to page 2. The second, on the last page,
        // must leave it there.
        right.performClick(); idle()
        right.performClick(); idle()
        assertEquals(2, pager.currentItem)
        assertEquals(listOf(14, 14, 18), (0..2).map { dot(dots, it).intrinsicWidth })
        // Three left clicks from page 2 reach page 0 after two clicks. The third must keep it at 0
        // rather than wrap around.
        repeat(3) { left.performClick(); idle() }
        assertEquals(0, pager.currentItem)

        // A tap on the photo closes the viewer
        val (x, y) = pager.width / 2f to pager.height / 2f
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
        assertTrue(activity.isFinishing)
    }

    /**
     * Without a photos extra, the viewer finishes during setup.
     */
    @Test
    fun fullscreenWithoutPhotosFinishes() {
        val activity = Robolectric.buildActivity(FullscreenPhotoActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
    }
}
