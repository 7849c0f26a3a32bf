/*
 * Lets a signed-in user edit their dating profile. It loads the current profile from the server
 * with a stored token and fills text fields, four spinners and an interests checklist from it. On
 * save it collects the form back into an UpdateProfileRequest. onCreate must build the views,
 * spinner adapters and interest list before loadProfile runs, because fillData selects spinner
 * rows and interest items that exist only after that setup. originalProfile is set when loading
 * succeeds and is read by saveProfile and hasChanges. Network calls run on the IO dispatcher and
 * switch to Main before touching any view.
 */
package ru.tordetro.dating

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import ru.tordetro.dating.api.ApiService
import ru.tordetro.dating.model.Profile
import ru.tordetro.dating.model.UpdateProfileRequest
import ru.tordetro.dating.ui.InterestItem
import ru.tordetro.dating.ui.InterestsAdapter
import ru.tordetro.dating.utils.ErrorHandler

class EditProfileActivity : AppCompatActivity() {
    private lateinit var etName: EditText
    private lateinit var etCity: EditText
    private lateinit var etBio: EditText
    private lateinit var etHeight: EditText
    private lateinit var etWeight: EditText
    private lateinit var spinnerBodyType: Spinner
    private lateinit var spinnerGoal: Spinner
    private lateinit var rvInterests: RecyclerView
    private lateinit var spinnerMaritalStatus: Spinner
    private lateinit var spinnerEducation: Spinner
    private lateinit var etOccupation: EditText
    private lateinit var btnSave: Button
    private lateinit var btnCancel: Button

    /**
     * Built in setupInterests over the same interestsItems instance that fillData later mutates
     * before calling notifyDataSetChanged.
     */
    private lateinit var interestsAdapter: InterestsAdapter
    /**
     * Cleared and refilled in place rather than reassigned, so the instance handed to the adapter
     * stays the one being edited.
     */
    private val interestsItems = mutableListOf<InterestItem>()

    /**
     * Stays null until loadProfile succeeds. While it is null, hasChanges always reports a change
     * and saveProfile sends the name even if it was not edited.
     */
    private var originalProfile: Profile? = null

    companion object {
        private const val TAG = "EDIT_DEBUG"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Редактирование профиля"

        // The order matters: loadProfile's async result calls fillData, which needs the
        // initialized views, adapters and interest items.
        initViews()
        setupSpinners()
        setupInterests()
        loadProfile()
        setupClickListeners()
    }

    private fun initViews() {
        etName = findViewById(R.id.etName)
        etCity = findViewById(R.id.etCity)
        etBio = findViewById(R.id.etBio)
        etHeight = findViewById(R.id.etHeight)
        etWeight = findViewById(R.id.etWeight)
        spinnerBodyType = findViewById(R.id.spinnerBodyType)
        spinnerGoal = findViewById(R.id.spinnerGoal)
        rvInterests = findViewById(R.id.rvInterests)
        spinnerMaritalStatus = findViewById(R.id.spinnerMaritalStatus)
        spinnerEducation = findViewById(R.id.spinnerEducation)
        etOccupation = findViewById(R.id.etOccupation)
        btnSave = findViewById(R.id.btnSave)
        btnCancel = findViewById(R.id.btnCancel)
    }

    private fun setupSpinners() {
        val bodyTypes = resources.getStringArray(R.array.body_types)
        spinnerBodyType.adapter = buildSpinnerAdapter(bodyTypes.toList())

        val goals = resources.getStringArray(R.array.relationship_goals)
        spinnerGoal.adapter = buildSpinnerAdapter(goals.toList())

        val marital = resources.getStringArray(R.array.marital_statuses)
        spinnerMaritalStatus.adapter = buildSpinnerAdapter(marital.toList())

        val education = resources.getStringArray(R.array.education_levels)
        spinnerEducation.adapter = buildSpinnerAdapter(education.toList())
    }

    /**
     * Colors both the closed spinner row and each dropdown row with warm_text. The TextView casts
     * rely on the two android.R simple_spinner layouts having a TextView as their root.
     */
    private fun buildSpinnerAdapter(items: List<String>): ArrayAdapter<String> {
        return object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                (view as TextView).setTextColor(ContextCompat.getColor(this@EditProfileActivity, R.color.warm_text))
                return view
            }
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent)
                (view as TextView).setTextColor(ContextCompat.getColor(this@EditProfileActivity, R.color.warm_text))
                return view
            }
        }.apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
    }

    /**
     * Creates one unselected InterestItem per entry in interests_list. The clear() call makes
     * repeated setup start from an empty list instead of duplicating entries.
     */
    private fun setupInterests() {
        val allInterests = resources.getStringArray(R.array.interests_list)
        interestsItems.clear()
        allInterests.forEach { name -> interestsItems.add(InterestItem(name, false)) }
        interestsAdapter = InterestsAdapter(interestsItems)
        rvInterests.layoutManager = LinearLayoutManager(this)
        rvInterests.adapter = interestsAdapter
        interestsAdapter.notifyDataSetChanged()
    }

    private fun setupClickListeners() {
        btnCancel.setOnClickListener { finish() }
        btnSave.setOnClickListener { saveProfile() }
    }

    /**
     * With no stored token, it shows a toast, calls ErrorHandler.redirectToLogin and returns
     * without any network call. The form then stays empty.
     */
    private fun loadProfile() {
        val token = getToken()
        if (token == null) {
            Toast.makeText(this, "Токен не найден. Войдите заново.", Toast.LENGTH_LONG).show()
            ErrorHandler.redirectToLogin(this)
            return
        }

        // Runs in lifecycleScope, so the coroutine is tied to this activity's lifecycle. The
        // request runs on IO, and every toast or view update goes through withContext(Main).
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = ApiService.authService.getProfileWithToken(token)
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        val body = response.body()
                        // The form is filled only when the body's success flag is true and it
                        // carries a non-null profile. Otherwise the body's error text is shown, or
                        // a fallback message if that text is absent.
                        if (body?.success == true) {
                            val profile = body.profile
                            if (profile != null) {
                                originalProfile = profile  // сохраняем исходный профиль
                                fillData(profile)
                            } else {
                                Toast.makeText(this@EditProfileActivity, "Ошибка загрузки профиля", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            Toast.makeText(this@EditProfileActivity, body?.error ?: "Неизвестная ошибка", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // A non-2xx response is wrapped in HttpException so ErrorHandler can map
                        // it to a message. Only a 401 additionally triggers the login redirect.
                        val errorMsg = ErrorHandler.getErrorMessage(HttpException(response))
                        Toast.makeText(this@EditProfileActivity, errorMsg, Toast.LENGTH_SHORT).show()
                        if (response.code() == 401) ErrorHandler.redirectToLogin(this@EditProfileActivity)
                    }
                }
            } catch (e: Exception) {
                // Any exception from the call or from handling the response ends up here. The form
                // stays unfilled and originalProfile stays null.
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@EditProfileActivity, ErrorHandler.getErrorMessage(e), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Null optional fields become empty text. For example, height 175 shows as "175", and a null
     * weight shows as "".
     */
    private fun fillData(profile: Profile) {
        etName.setText(profile.name)
        etCity.setText(profile.city ?: "")  // если city == null, будет пустая строка
        etBio.setText(profile.bio ?: "")
        etHeight.setText(profile.height?.toString() ?: "")
        etWeight.setText(profile.weight?.toString() ?: "")

        setSpinnerSelection(spinnerBodyType, profile.bodyType)
        setSpinnerSelection(spinnerGoal, profile.relationshipGoal)
        setSpinnerSelection(spinnerMaritalStatus, profile.maritalStatus)
        setSpinnerSelection(spinnerEducation, profile.education)

        etOccupation.setText(profile.occupation ?: "")

        // A null interests list leaves the current checkmarks untouched. A non-null list first
        // clears every item, then selects the items whose name exactly matches an entry.
        val userInterests = profile.interests
        if (userInterests != null) {
            interestsItems.forEach { it.isSelected = false }
            interestsItems.forEach { item ->
                if (userInterests.contains(item.name)) item.isSelected = true
            }
            interestsAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Matches the value against each adapter item's toString exactly. A null or blank value, or
     * one with no matching entry, leaves the spinner's current selection as it is.
     */
    private fun setSpinnerSelection(spinner: Spinner, value: String?) {
        if (value.isNullOrBlank()) return
        val adapter = spinner.adapter
        for (i in 0 until adapter.count) {
            if (adapter.getItem(i)?.toString() == value) {
                spinner.setSelection(i)
                break
            }
        }
    }

    /**
     * Reads the form, validates the name and bio, and re-checks the token. It skips the request
     * when nothing differs from originalProfile. Otherwise it sends the update asynchronously.
     */
    private fun saveProfile() {
        val name = etName.text.toString().trim()
        val city = etCity.text.toString().trim().takeIf { it.isNotEmpty() }
        val bio = etBio.text.toString().trim().takeIf { it.isNotEmpty() }
        // The input is not trimmed, so "abc", an empty field, or text with spaces around the
        // digits all parse to null.
        val height = etHeight.text.toString().toIntOrNull()
        val weight = etWeight.text.toString().toIntOrNull()
        // A spinner reports INVALID_POSITION only when nothing is selected. With a non-empty
        // resource array a position is normally selected, so a value is sent for each spinner.
        val bodyType = if (spinnerBodyType.selectedItemPosition != Spinner.INVALID_POSITION) spinnerBodyType.selectedItem.toString() else null
        val relationshipGoal = if (spinnerGoal.selectedItemPosition != Spinner.INVALID_POSITION) spinnerGoal.selectedItem.toString() else null
        val maritalStatus = if (spinnerMaritalStatus.selectedItemPosition != Spinner.INVALID_POSITION) spinnerMaritalStatus.selectedItem.toString() else null
        val education = if (spinnerEducation.selectedItemPosition != Spinner.INVALID_POSITION) spinnerEducation.selectedItem.toString() else null
        val occupation = etOccupation.text.toString().trim().takeIf { it.isNotEmpty() }
        val selectedInterests = interestsAdapter.getSelectedInterests()

        // Валидация
        if (name.isEmpty()) { etName.error = "Введите имя"; return }
        // The length is counted after trimming, so " A " fails this check while "Al" passes.
        if (name.length < 2) { etName.error = "Имя должно быть не менее 2 символов"; return }
        // Uses the trimmed bio, so 501 characters is rejected and exactly 500 is accepted.
        if (bio != null && bio.length > 500) { etBio.error = "Описание не должно превышать 500 символов"; return }

        // The token is read again at save time instead of reusing the one from loadProfile.
        val token = getToken() ?: run {
            Toast.makeText(this, "Ошибка авторизации", Toast.LENGTH_SHORT).show()
            ErrorHandler.redirectToLogin(this)
            return
        }

        // When nothing changed, the activity still returns RESULT_OK and closes, the same as after
        // a successful save.
        if (!hasChanges(name, city, bio, height, weight, bodyType, relationshipGoal,
                selectedInterests, maritalStatus, education, occupation)) {
            Toast.makeText(this, "Нет изменений для сохранения", Toast.LENGTH_SHORT).show()
            setResult(RESULT_OK)
            finish()
            return
        }

        // Сравниваем имя – если не изменилось, отправляем null
        val nameToSend = if (name == originalProfile?.name) null else name

        // Every field except the name is sent as collected, including nulls for empty inputs and
        // unparsed numbers.
        val request = UpdateProfileRequest(
            name = nameToSend,
            city = city,
            bio = bio,
            height = height,
            weight = weight,
            bodyType = bodyType,
            relationshipGoal = relationshipGoal,
            interests = selectedInterests,
            maritalStatus = maritalStatus,
            education = education,
            occupation = occupation
        )

        // Only a body with success == true sets RESULT_OK and finishes. Every failure path shows a
        // toast and leaves the form open so the user can retry.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = ApiService.authService.updateProfileWithToken(token, request)
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body?.success == true) {
                            Toast.makeText(this@EditProfileActivity, "Профиль обновлён", Toast.LENGTH_SHORT).show()
                            setResult(RESULT_OK)
                            finish()
                        } else {
                            Toast.makeText(this@EditProfileActivity, body?.error ?: "Ошибка сохранения", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        val errorMsg = ErrorHandler.getErrorMessage(HttpException(response))
                        Toast.makeText(this@EditProfileActivity, errorMsg, Toast.LENGTH_LONG).show()
                        if (response.code() == 401) ErrorHandler.redirectToLogin(this@EditProfileActivity)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@EditProfileActivity, ErrorHandler.getErrorMessage(e), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Returns true when no original profile was loaded. City and bio treat null and "" as equal.
     * The remaining fields use plain equality, so an original occupation of "" differs from the
     * form's null. The interests comparison is order-sensitive: ["a","b"] against ["b","a"] counts
     * as a change.
     */
    private fun hasChanges(
        name: String,
        city: String?,
        bio: String?,
        height: Int?,
        weight: Int?,
        bodyType: String?,
        relationshipGoal: String?,
        interests: List<String>,
        maritalStatus: String?,
        education: String?,
        occupation: String?
    ): Boolean {
        val original = originalProfile ?: return true
        return name != original.name ||
                (city ?: "") != (original.city ?: "") ||
                (bio ?: "") != (original.bio ?: "") ||
                height != original.height ||
                weight != original.weight ||
                bodyType != original.bodyType ||
                relationshipGoal != original.relationshipGoal ||
                interests != (original.interests ?: emptyList<String>()) ||
                maritalStatus != original.maritalStatus ||
                education != original.education ||
                occupation != original.occupation
    }

    /**
     * Reads the "token" entry from the private "auth" preferences and returns null when it is
     * absent. Both loadProfile and saveProfile depend on this.
     */
    private fun getToken(): String? = getSharedPreferences("auth", MODE_PRIVATE).getString("token", null)

    /**
     * The toolbar's up arrow closes the screen without calling setResult, unlike the save paths.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
