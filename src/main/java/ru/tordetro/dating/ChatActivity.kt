/*
 * Shows the chat for one match. It reads the match id, partner name and photo from the intent, and
 * the token and user id from the "auth" preferences, then connects the views to a ChatViewModel
 * whose LiveData streams (messages, loading, error, empty, partner typing) drive the list, the
 * progress bar, the error text and the typing label. User actions go back into the view model:
 * sent text, typing start or stop on each edit, and picked photos wrapped as a multipart "photo"
 * part. A long press on an image downloads it through Glide off the main thread and saves it as a
 * JPEG in Pictures/TordeTro. Setup runs only when onCreate passes its checks.
 */
package ru.tordetro.dating

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import ru.tordetro.dating.ui.ChatViewModel
import ru.tordetro.dating.ui.MessagesAdapter
import ru.tordetro.dating.utils.ErrorHandler
import ru.tordetro.dating.utils.FileUtils
import ru.tordetro.dating.workers.NotificationWorker

class ChatActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvError: TextView
    private lateinit var etMessage: EditText
    private lateinit var btnSend: ImageButton
    private lateinit var btnAttach: ImageButton
    private lateinit var ivPartnerAvatar: ImageView
    private lateinit var tvPartnerName: TextView
    private lateinit var tvTyping: TextView
    private lateinit var viewModel: ChatViewModel
    /**
     * Stays null until the first messages emission, which builds it. Later emissions reuse it
     * through updateMessages.
     */
    private var adapter: MessagesAdapter? = null
    private lateinit var layoutManager: LinearLayoutManager

    /**
     * Zero means the intent carried no match_id, and onCreate rejects that case.
     */
    private var matchId: Int = 0
    private var token: String? = null
    private var currentUserId: Int = 0
    private var partnerName: String = ""
    private var partnerPhoto: String? = null

    companion object {
        private const val TAG = "CHAT_ACTIVITY"
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts.
     * Cancelling the picker delivers a null uri, and nothing is uploaded.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let { uploadPhoto(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        supportActionBar?.hide()

        matchId = intent.getIntExtra("match_id", 0)
        partnerName = intent.getStringExtra("partner_name") ?: "Чат"
        partnerPhoto = intent.getStringExtra("partner_photo")
        currentUserId = getCurrentUserId()
        token = getToken()

        // For example, an intent with no match_id gives 0 here, so the screen shows a toast and
        // closes before any view or view model setup. This early return is why onDestroy checks
        // whether viewModel is initialized and why token!! is safe further down.
        if (matchId == 0 || token == null || currentUserId == 0) {
            Toast.makeText(this, "Ошибка: невозможно открыть чат", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // initViews must come first because the observers and listeners set up next write to these
        // views.
        initViews()
        setupToolbar()
        setupViewModel()
        setupSendButton()
        setupTypingIndicator()
        loadPartnerAvatar()
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.recyclerView)
        progressBar = findViewById(R.id.progressBar)
        tvError = findViewById(R.id.tvError)
        etMessage = findViewById(R.id.etMessage)
        btnSend = findViewById(R.id.btnSend)
        btnAttach = findViewById(R.id.btnAttach)
        ivPartnerAvatar = findViewById(R.id.ivPartnerAvatar)
        tvPartnerName = findViewById(R.id.tvPartnerName)
        tvTyping = findViewById(R.id.tvTyping)

        layoutManager = LinearLayoutManager(this)
        // Anchors the list to the bottom so the newest messages are visible when it opens.
        layoutManager.stackFromEnd = true
        recyclerView.layoutManager = layoutManager

        btnAttach.setOnClickListener {
            pickImageLauncher.launch("image/*")
        }
    }

    private fun setupToolbar() {
        tvPartnerName.text = partnerName
        findViewById<View>(R.id.toolbar).setOnClickListener {
            finish()
        }
    }

    private fun loadPartnerAvatar() {
        // When partnerPhoto is null or fails to load, the launcher foreground drawable is shown,
        // cropped to a circle like a real avatar.
        Glide.with(this)
            .load(partnerPhoto)
            .apply(RequestOptions.circleCropTransform())
            .placeholder(R.drawable.ic_launcher_foreground)
            .error(R.drawable.ic_launcher_foreground)
            .into(ivPartnerAvatar)
    }

    private fun setupSendButton() {
        btnSend.setOnClickListener {
            sendMessage()
        }
    }

    private fun sendMessage() {
        // Whitespace-only input is trimmed to empty and ignored, and the field keeps its text.
        val text = etMessage.text.toString().trim()
        if (text.isNotEmpty()) {
            viewModel.sendMessage(text)
            // Clearing the field fires the text watcher with empty text, so sending also sends a
            // typing-stop.
            etMessage.text.clear()
            scrollToBottom()

            NotificationWorker.startWorker(this)
        }
    }

    private fun uploadPhoto(uri: Uri) {
        // A null result means the uri could not be turned into a file, and the upload is abandoned
        // with a toast.
        val file = FileUtils.getFileFromUri(this, uri)
        if (file == null) {
            Toast.makeText(this, "Не удалось обработать файл", Toast.LENGTH_SHORT).show()
            return
        }

        val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
        val body = MultipartBody.Part.createFormData("photo", file.name, requestFile)

        // On success the whole message list is reloaded so the uploaded photo shows up. On failure
        // the view model's error text is shown, or a default text when it is null.
        viewModel.uploadPhoto(matchId, token!!, body) { success, error ->
            if (success) {
                viewModel.loadMessages()
            } else {
                Toast.makeText(this, error ?: "Ошибка загрузки фото", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupTypingIndicator() {
        etMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Fires on every edit with no debounce. Non-blank text sends typing-start, and blank
            // or whitespace-only text sends typing-stop.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!s.isNullOrBlank()) {
                    viewModel.sendTypingStart(matchId)
                } else {
                    viewModel.sendTypingStop(matchId)
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun scrollToBottom() {
        // Posted so the scroll runs after the adapter's pending changes are laid out. With 5 items
        // it scrolls to index 4, and an empty list is skipped.
        recyclerView.post {
            adapter?.let {
                if (it.itemCount > 0) {
                    recyclerView.smoothScrollToPosition(it.itemCount - 1)
                }
            }
        }
    }

    private fun setupViewModel() {
        // The view model is scoped to this activity, but init still runs on every onCreate with
        // the current match and token.
        viewModel = ViewModelProvider(this).get(ChatViewModel::class.java)
        viewModel.init(matchId, token!!)

        // A recreated activity starts with a null adapter, so the first emission after recreation
        // builds a fresh adapter bound to currentUserId.
        viewModel.messages.observe(this) { messages ->
            if (adapter == null) {
                adapter = MessagesAdapter(messages, currentUserId)

                adapter?.setOnImageLongClickListener { imageUrl ->
                    saveImageToGallery(imageUrl)
                }

                recyclerView.adapter = adapter
            } else {
                adapter?.updateMessages(messages)
            }
            scrollToBottom()
        }

        viewModel.isLoading.observe(this) { isLoading ->
            progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        }

        viewModel.error.observe(this) { error ->
            if (error != null) {
                // Errors are routed by substring. "HTTP 401" or a session-expired text goes to
                // login, "HTTP 403" or a blocked text opens the ban dialog and logs out, and
                // anything else is shown in tvError. A null error hides tvError.
                if (error.contains("401") || error.contains("Сессия истекла")) {
                    ErrorHandler.redirectToLogin(this)
                } else if (error.contains("403") || error.contains("заблокирован")) {
                    ErrorHandler.showBanDialogAndLogout(this)
                } else {
                    tvError.visibility = View.VISIBLE
                    tvError.text = error
                }
            } else {
                tvError.visibility = View.GONE
            }
        }

        // tvError is shared with the error observer, so whichever observer fires last decides its
        // text and visibility.
        viewModel.isEmpty.observe(this) { isEmpty ->
            if (isEmpty) {
                tvError.text = "Нет сообщений"
                tvError.visibility = View.VISIBLE
            } else {
                tvError.visibility = View.GONE
            }
        }

        viewModel.isPartnerTyping.observe(this) { isTyping ->
            tvTyping.visibility = if (isTyping) View.VISIBLE else View.GONE
        }
    }

    private fun saveImageToGallery(imageUrl: String) {
        // Runs on the IO dispatcher because target.get() blocks until Glide has decoded the
        // bitmap. Toasts switch back to Main.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val target = Glide.with(this@ChatActivity)
                    .asBitmap()
                    .load(imageUrl)
                    .submit()
                val bitmap = target.get()

                // Android Q is API 29. From there on, saving goes through MediaStore with a
                // relative path instead of writing to the public directory directly.
                val success = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    saveImageForAndroidQAndAbove(bitmap)
                } else {
                    saveImageForAndroidBelowQ(bitmap)
                }
                // The bitmap is written out, so it goes back to Glide's pool.
                Glide.with(this@ChatActivity).clear(target)

                withContext(Dispatchers.Main) {
                    if (success) {
                        Toast.makeText(this@ChatActivity, "Изображение сохранено в галерею", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@ChatActivity, "Не удалось сохранить изображение", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Any failure, from the download or from the save helpers, ends up here. It is
                // logged and shown with the exception message.
                Log.e(TAG, "Ошибка сохранения изображения", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@ChatActivity, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun saveImageForAndroidQAndAbove(bitmap: Bitmap): Boolean {
        // Names the file IMG_<millis>.jpg under Pictures/TordeTro so that each save gets its own
        // entry.
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_${System.currentTimeMillis()}.jpg")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/TordeTro")
        }

        // A null uri means MediaStore refused the new row, and the save reports failure.
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            ?: return false

        return try {
            // The result is compress's own success flag at quality 90. A null output stream counts
            // as failure.
            contentResolver.openOutputStream(uri)?.use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            } ?: false
        } catch (e: Exception) {
            false
        }
    }

    private fun saveImageForAndroidBelowQ(bitmap: Bitmap): Boolean {
        // Below Q the image is written straight into the public Pictures directory, creating the
        // TordeTro subfolder on first use.
        val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val appDir = File(picturesDir, "TordeTro")

        if (!appDir.exists()) {
            appDir.mkdirs()
        }

        val fileName = "IMG_${System.currentTimeMillis()}.jpg"
        val file = File(appDir, fileName)

        return try {
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }
            // Registers the written file with MediaStore so it appears in the gallery. insertImage
            // would store a second copy.
            MediaScannerConnection.scanFile(
                this,
                arrayOf(file.absolutePath),
                arrayOf("image/jpeg"),
                null
            )
            // Returns true once the file is written and the scan is requested. The scan itself
            // completes asynchronously.
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The token and user id both come from the "auth" preferences. They default to null and 0,
     * which onCreate treats as not logged in.
     */
    private fun getToken(): String? {
        val prefs = getSharedPreferences("auth", Context.MODE_PRIVATE)
        return prefs.getString("token", null)
    }

    private fun getCurrentUserId(): Int {
        val prefs = getSharedPreferences("auth", Context.MODE_PRIVATE)
        return prefs.getInt("user_id", 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // onCreate may finish early before the view model is set up
        if (::viewModel.isInitialized) {
            viewModel.stopTypingPolling()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
