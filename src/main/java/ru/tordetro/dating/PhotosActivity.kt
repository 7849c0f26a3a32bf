/*
 * Lets the user manage their own photos in a two-column grid: load them from the profile, upload
 * an image picked from the device, make one the main photo, and delete one after confirming. Every
 * request goes through callApi, which reads the token, shows the progress bar and sorts the
 * response by status. After an upload, a main-photo change or a delete, afterChange reloads the
 * list from the server, and that reload refreshes the photos field that uploadPhoto reads.
 */
package ru.tordetro.dating

import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.HttpException
import retrofit2.Response

import ru.tordetro.dating.api.ApiService
import ru.tordetro.dating.model.Photo
import ru.tordetro.dating.ui.PhotosAdapter
import ru.tordetro.dating.utils.ErrorHandler
import ru.tordetro.dating.utils.FileUtils

class PhotosActivity : AppCompatActivity() {

    private lateinit var rvPhotos: RecyclerView
    private lateinit var btnAddPhoto: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView

    // Последний загруженный список: первое загруженное фото становится главным
    private var photos: List<Photo> = emptyList()

    /**
     * Registered as a property initialiser because activity result launchers must be registered
     * before the activity starts; a null uri, as when the picker is cancelled, does nothing.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let { uploadPhoto(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photos)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Мои фото"

        rvPhotos = findViewById(R.id.rvPhotos)
        btnAddPhoto = findViewById(R.id.btnAddPhoto)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)

        rvPhotos.layoutManager = GridLayoutManager(this, 2)
        btnAddPhoto.setOnClickListener {
            pickImageLauncher.launch("image/*")
        }

        loadPhotos()
    }

    private fun loadPhotos() {
        // Photos come from the full profile reply; a missing profile or photo list shows the empty
        // state.
        callApi({ ApiService.authService.getProfileWithToken(it) }) { body ->
            if (body.success) {
                showPhotos(body.profile?.photos ?: emptyList())
            } else {
                Toast.makeText(this, body.error ?: "Ошибка загрузки", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showPhotos(list: List<Photo>) {
        // Stored so that uploadPhoto can tell whether this will be the first photo.
        photos = list
        tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        // The first callback makes a photo main, the second asks before deleting it.
        rvPhotos.adapter = PhotosAdapter(list, { setMainPhoto(it) }, { confirmDelete(it) })
    }

    private fun uploadPhoto(uri: Uri) {
        // The picked content uri is turned into a File first; if that fails no request is sent.
        val file = FileUtils.getFileFromUri(this, uri)
        if (file == null) {
            Toast.makeText(this, "Не удалось обработать файл", Toast.LENGTH_SHORT).show()
            return
        }
        val part = MultipartBody.Part.createFormData("photo", file.name, file.asRequestBody("image/*".toMediaTypeOrNull()))
        // For example, with an empty grid the flag is "1", so the upload becomes main; with three
        // photos shown it is "0". photos keeps its earlier value if the last load failed.
        val isMain = (if (photos.isEmpty()) "1" else "0").toRequestBody("text/plain".toMediaTypeOrNull())
        callApi({ ApiService.authService.uploadPhoto(it, part, isMain) }) { afterChange(it.success, it.error) }
    }

    private fun setMainPhoto(photo: Photo) {
        callApi({ ApiService.authService.setMainPhoto(it, mapOf("photo_id" to photo.id)) }) {
            afterChange(it.success, it.error)
        }
    }

    private fun confirmDelete(photo: Photo) {
        AlertDialog.Builder(this)
            .setTitle("Удаление фото")
            .setMessage("Удалить это фото?")
            .setPositiveButton("Удалить") { _, _ ->
                callApi({ ApiService.authService.deletePhoto(it, mapOf("photo_id" to photo.id)) }) {
                    // Runs only from the positive button; the negative button has no listener and
                    // just closes the dialog.
                    afterChange(it.success, it.error)
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    // После загрузки, смены главного и удаления список перечитывается
    private fun afterChange(success: Boolean, error: String?) {
        if (!success) {
            Toast.makeText(this, error ?: "Ошибка", Toast.LENGTH_SHORT).show()
        }
        // The list is reread even when the change failed, so the grid matches the server in both
        // cases.
        loadPhotos()
    }

    /**
     * Runs one request with the token; a 2xx body goes to onSuccess, 401 leads to login, 403 to
     * the ban dialog, anything else is a toast.
     */
    private fun <T> callApi(call: suspend (String) -> Response<T>, onSuccess: (T) -> Unit) {
        val token = getSharedPreferences("auth", MODE_PRIVATE).getString("token", null)
        if (token == null) {
            ErrorHandler.redirectToLogin(this)
            return
        }
        progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            val response = try {
                // A thrown error is shown here and turned into null, which the first when branch
                // then ignores.
                call(token)
            } catch (e: Exception) {
                Toast.makeText(this@PhotosActivity, ErrorHandler.getErrorMessage(e), Toast.LENGTH_SHORT).show()
                null
            }
            // Hidden before onSuccess runs; a reload started from onSuccess shows it again for its
            // own request.
            progressBar.visibility = View.GONE
            val body = response?.body()
            when {
                response == null -> Unit
                // A 2xx reply with a null body is not passed to onSuccess and ends in the final
                // toast.
                response.isSuccessful && body != null -> onSuccess(body)
                response.code() == 401 -> ErrorHandler.redirectToLogin(this@PhotosActivity)
                response.code() == 403 -> ErrorHandler.showBanDialogAndLogout(this@PhotosActivity)
                else -> Toast.makeText(
                    this@PhotosActivity,
                    ErrorHandler.getErrorMessage(HttpException(response)),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
