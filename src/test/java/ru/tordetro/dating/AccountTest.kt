/*
 * Robolectric tests drive the edit-profile, photos and settings screens against the API, then read
 * the server's state back through ApiService.authService to confirm what was saved.
 * TestSupport.register creates a fresh account, signIn stores it on the device, and waitFor polls
 * until asynchronous work finishes. The helpers profile, holder and interest fetch the server
 * profile, force list layout, and find an interest checkbox by label.
 */
package ru.tordetro.dating

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.slider.Slider
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ru.tordetro.dating.TestSupport.app
import ru.tordetro.dating.TestSupport.waitFor
import ru.tordetro.dating.api.ApiService
import ru.tordetro.dating.model.Profile
import ru.tordetro.dating.model.UpdateProfileRequest
import java.io.ByteArrayInputStream
import java.net.URL

/** Jobs 7 (edit profile), 8 (my photos) and 17 (settings, support, delete profile). */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /**
     * Blocks on the call; the two !! fail the test at once if the body or profile is missing.
     */
    private fun profile(user: TestUser): Profile =
        runBlocking { ApiService.authService.getProfileWithToken(user.token) }.body()!!.profile!!

    /** The view holder at a position, laying the list out first if it has not been. */
    private fun holder(rv: RecyclerView, position: Int): RecyclerView.ViewHolder {
        rv.findViewHolderForAdapterPosition(position)?.let { return it }
        // Exact 1080 px width and unbounded height let the list lay out every row, so positions
        // past the first screen get holders too.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        rv.layout(0, 0, 1080, rv.measuredHeight)
        return rv.findViewHolderForAdapterPosition(position)!!
    }

    /**
     * single() fails if no checkbox, or more than one, carries the label.
     */
    private fun interest(rv: RecyclerView, name: String): CheckBox =
        (0 until rv.adapter!!.itemCount).map { holder(rv, it).itemView.findViewById<CheckBox>(R.id.cbInterest) }
            .single { it.text == name }

    @Test
    fun editProfileLoadsValidatesAndSaves() {
        val user = TestSupport.register("Ольга")
        runBlocking {
            // The profile is seeded on the server before the screen opens, so the test checks that
            // loading fills every field.
            ApiService.authService.updateProfileWithToken(user.token, UpdateProfileRequest(
                city = "Казань", height = 170, bodyType = "Спортивное", interests = listOf("Кино", "Книги"), education = "Высшее"))
        }
        TestSupport.signIn(user)
        val activity = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        val etName = activity.findViewById<EditText>(R.id.etName)
        val rv = activity.findViewById<RecyclerView>(R.id.rvInterests)
        // Loading is asynchronous, so the name appearing marks the form as filled.
        waitFor("profile loaded") { etName.text.toString() == "Ольга" }

        assertEquals("Казань", activity.findViewById<EditText>(R.id.etCity).text.toString())
        assertEquals("170", activity.findViewById<EditText>(R.id.etHeight).text.toString())
        assertEquals("Спортивное", activity.findViewById<Spinner>(R.id.spinnerBodyType).selectedItem)
        assertEquals("Высшее", activity.findViewById<Spinner>(R.id.spinnerEducation).selectedItem)
        assertTrue(interest(rv, "Кино").isChecked && interest(rv, "Книги").isChecked)

        // Имя из одного символа: ошибка в поле, ничего не уходит
        etName.setText("О")
        // A one-letter name must be refused on the device.
        activity.findViewById<Button>(R.id.btnSave).performClick()
        assertNotNull(etName.error)
        // The pause and looper idle give a wrongly sent request time to land before the server
        // name is checked unchanged.
        Thread.sleep(300)
        shadowOf(activity.mainLooper).idle()
        assertFalse(activity.isFinishing)
        assertEquals("Ольга", profile(user).name)

        etName.setText("Оля")
        activity.findViewById<EditText>(R.id.etCity).setText("Самара")
        // Position 1 of the goal spinner is expected to be saved as Дружба.
        activity.findViewById<Spinner>(R.id.spinnerGoal).setSelection(1)
        // Unchecks Кино and checks Спорт, leaving Спорт and Книги; the list assertion below also
        // checks their order.
        interest(rv, "Кино").performClick()
        interest(rv, "Спорт").performClick()
        activity.findViewById<Button>(R.id.btnSave).performClick()
        waitFor("saved") { activity.isFinishing }

        // A successful save ends with RESULT_OK for the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val saved = profile(user)
        assertEquals("Оля", saved.name)
        assertEquals("Самара", saved.city)
        assertEquals("Дружба", saved.relationshipGoal)
        assertEquals(listOf("Спорт", "Книги"), saved.interests)
    }

    @Test
    fun photosUploadSetMainAndDelete() {
        val user = TestSupport.register("Полина")
        TestSupport.signIn(user)
        val activity = Robolectric.buildActivity(PhotosActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rvPhotos)
        waitFor("empty list") { activity.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }

        // Two different byte arrays let the second upload be identified later by its content.
        val images = listOf(byteArrayOf(1, 2, 3), byteArrayOf(4, 5, 6, 7))
        images.forEachIndexed { i, bytes ->
            val uri = Uri.parse("content://media/external/images/media/${user.id}$i")
            // Makes openInputStream on this uri return these bytes, standing in for the gallery.
            shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
            activity.findViewById<Button>(R.id.btnAddPhoto).performClick()
            // Takes the picker intent the button started and answers it as if this uri was chosen.
            val pick = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
            // Waiting for each photo before the next keeps the upload order fixed.
            waitFor("photo ${i + 1} listed") { rv.adapter?.itemCount == i + 1 }
        }
        // The first uploaded photo is expected to become main on its own.
        val (first, second) = profile(user).photos!!
        assertEquals(1, first.is_main)
        // Downloads the stored second photo and compares it byte for byte with what was picked.
        assertTrue(URL(second.photo_url).readBytes().contentEquals(images[1]))

        // Row 1 is the second photo, the only one whose "set main" button is shown.
        holder(rv, 1).itemView.findViewById<Button>(R.id.btnSetMain).performClick()
        waitFor("second is main") { profile(user).photos!!.single { it.is_main == 1 }.id == second.id }

        holder(rv, 0).itemView.findViewById<View>(R.id.btnDelete).performClick()
        // Deletion waits for confirmation in a dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("first deleted") { rv.adapter?.itemCount == 1 }

        assertEquals(listOf(second.id), profile(user).photos!!.map { it.id })
        // With only the main photo left, the row must show the badge and hide the button.
        val left = holder(rv, 0).itemView
        assertEquals(View.VISIBLE, left.findViewById<View>(R.id.ivMainBadge).visibility)
        assertEquals(View.GONE, left.findViewById<View>(R.id.btnSetMain).visibility)
    }

    @Test
    fun settingsLoadRejectSupportAndSave() {
        TestSupport.signIn(TestSupport.register("Сергей", gender = "male"))
        val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // Seeded with commit() before the activity exists, so the screen reads these values on
        // start.
        prefs.edit().putBoolean("notifications_enabled", false).putInt("search_radius", 30)
            .putInt("min_age", 25).putInt("max_age", 40).commit()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val switch = activity.findViewById<SwitchMaterial>(R.id.switchNotifications)
        val slider = activity.findViewById<Slider>(R.id.sliderRadius)
        val etMin = activity.findViewById<EditText>(R.id.etMinAge)
        val etMax = activity.findViewById<EditText>(R.id.etMaxAge)
        assertFalse(switch.isChecked)
        assertEquals(30f, slider.value)
        assertEquals(listOf("25", "40"), listOf(etMin.text.toString(), etMax.text.toString()))

        // Minimum 50 above maximum 30 must be refused with a toast, leaving min_age at 25.
        etMin.setText("50")
        etMax.setText("30")
        activity.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("Минимальный возраст не может быть больше максимального", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertEquals(25, prefs.getInt("min_age", 0))

        // Почтового приложения нет: адрес поддержки копируется в буфер обмена
        activity.findViewById<Button>(R.id.btnSupport).performClick()
        // The support button's fallback is checked through the clipboard's first item.
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("support@mail.example", clipboard.primaryClip!!.getItemAt(0).text.toString())

        switch.isChecked = true
        slider.value = 120f
        etMin.setText("20")
        etMax.setText("35")
        // Settings save locally, so the screen finishes at once with no waitFor.
        activity.findViewById<Button>(R.id.btnSave).performClick()
        assertTrue(activity.isFinishing)
        assertTrue(prefs.getBoolean("notifications_enabled", false))
        assertEquals(listOf(120, 20, 35), listOf("search_radius", "min_age", "max_age").map { prefs.getInt(it, 0) })
    }

    @Test
    fun deleteProfileLogsOutAndTokenDies() {
        val user = TestSupport.register("Дарья")
        TestSupport.signIn(user)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

        activity.findViewById<Button>(R.id.btnDeleteProfile).performClick()
        // Confirms the delete dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("logged out") { activity.isFinishing }

        // After deletion the app opens login, the auth preferences are empty and the old token is
        // refused with 401.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(app.getSharedPreferences("auth", Context.MODE_PRIVATE).all.isEmpty())
        assertEquals(401, runBlocking { ApiService.authService.getProfileWithToken(user.token) }.code())
    }
}
