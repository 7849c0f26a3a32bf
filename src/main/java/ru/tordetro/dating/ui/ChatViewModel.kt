/*
 * Holds the chat screen's state for one match and keeps it in sync with the server. init stores
 * the match id and token, loads messages once, then starts two repeating coroutines on
 * viewModelScope: one silently reloads messages every 3 s, the other reads the partner's typing
 * flag every 2 s. Message sends and typing signals use the stored token, while photo uploads take
 * their own id and token. Results reach the UI through pairs of a private MutableLiveData and a
 * public read-only LiveData. init must run first, because a match id of 0 makes the loading,
 * sending and typing checks return early.
 */
package ru.tordetro.dating.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import okhttp3.MultipartBody

import retrofit2.HttpException

import ru.tordetro.dating.api.ApiService
import ru.tordetro.dating.model.Message
import ru.tordetro.dating.model.SendMessageRequest
import ru.tordetro.dating.utils.ErrorHandler

class ChatViewModel : ViewModel() {
    companion object {
        private const val TAG = "CHAT_VIEWMODEL"
        /**
         * The loops delay before each request, so the first silent reload comes a full interval
         * after the load that init already made.
         */
        private const val POLLING_INTERVAL = 3000L // 3 seconds
        private const val TYPING_POLLING_INTERVAL = 2000L // 2 seconds
    }

    private val _messages = MutableLiveData<List<Message>>()
    val messages: LiveData<List<Message>> = _messages

    private val _isLoading = MutableLiveData<Boolean>(false)
    val isLoading: LiveData<Boolean> = _isLoading

    private val _isSending = MutableLiveData<Boolean>(false)
    val isSending: LiveData<Boolean> = _isSending

    private val _error = MutableLiveData<String>()
    val error: LiveData<String> = _error

    private val _isEmpty = MutableLiveData<Boolean>(false)
    val isEmpty: LiveData<Boolean> = _isEmpty

    private val _isPartnerTyping = MutableLiveData<Boolean>(false)
    val isPartnerTyping: LiveData<Boolean> = _isPartnerTyping

    private var pollingJob: Job? = null
    private var typingPollingJob: Job? = null
    /**
     * 0 means init has not run yet.
     */
    private var currentMatchId: Int = 0
    private var currentToken: String = ""

    /**
     * Calling init again replaces the id and token and restarts both loops, because each start
     * method cancels the previous job first.
     */
    fun init(matchId: Int, token: String) {
        this.currentMatchId = matchId
        this.currentToken = token
        loadMessages()
        startPolling()
        startTypingPolling()
    }

    private fun startPolling() {
        pollingJob?.cancel()
        // The loop ends at the next delay once this job or viewModelScope is cancelled.
        pollingJob = viewModelScope.launch {
            while (isActive) {
                delay(POLLING_INTERVAL)
                loadMessages(silent = true)
            }
        }
    }

    private fun startTypingPolling() {
        typingPollingJob?.cancel()
        typingPollingJob = viewModelScope.launch {
            while (isActive) {
                delay(TYPING_POLLING_INTERVAL)
                checkTyping()
            }
        }
    }

    /**
     * Only the typing loop stops; message polling keeps running.
     */
    fun stopTypingPolling() {
        typingPollingJob?.cancel()
        typingPollingJob = null
    }

    private fun checkTyping() {
        if (currentMatchId == 0) return
        // Each tick launches a separate coroutine, so the loop does not wait for this request to
        // finish.
        viewModelScope.launch {
            try {
                val response = ApiService.authService.getTyping(currentToken, currentMatchId)
                if (response.isSuccessful) {
                    // A missing body or a false flag both count as not typing; a failed response
                    // keeps the last value.
                    _isPartnerTyping.value = response.body()?.is_typing == true
                }
            } catch (e: Exception) {
                // Silently fail typing check
            }
        }
    }

    fun sendTypingStart(matchId: Int) {
        viewModelScope.launch {
            try {
                ApiService.authService.sendTyping(currentToken, matchId, "start")
            } catch (e: Exception) {
                // Silently fail
            }
        }
    }

    /**
     * The scope parameter lets onCleared send the stop after viewModelScope has been cancelled.
     */
    fun sendTypingStop(matchId: Int, scope: CoroutineScope = viewModelScope) {
        scope.launch {
            try {
                ApiService.authService.sendTyping(currentToken, matchId, "stop")
            } catch (e: Exception) {
                // Silently fail
            }
        }
    }

    fun loadMessages(silent: Boolean = false) {
        if (currentMatchId == 0) return
        // Only visible loads are deduplicated; silent polls run even while a visible load is in
        // progress.
        if (!silent && _isLoading.value == true) return

        if (!silent) {
            _isLoading.value = true
        }
        // Runs on silent polls too, so a poll clears any error already shown.
        _error.value = null

        viewModelScope.launch {
            try {
                val response = ApiService.authService.getMessages(
                    token = currentToken,
                    matchId = currentMatchId,
                    limit = 50,
                    offset = 0
                )

                if (response.isSuccessful) {
                    // Each load replaces the whole list with the first 50 messages at offset 0; a
                    // null body counts as an empty chat.
                    val data = response.body()?.messages ?: emptyList()
                    _messages.value = data
                    _isEmpty.value = data.isEmpty()
                } else {
                    // Silent polls drop failures so the periodic reload shows no errors and never
                    // touches the loading flag.
                    if (!silent) {
                        _error.value = ErrorHandler.getErrorMessage(HttpException(response))
                    }
                }
            } catch (e: Exception) {
                if (!silent) {
                    _error.value = ErrorHandler.getErrorMessage(e)
                }
            } finally {
                if (!silent) {
                    _isLoading.value = false
                }
            }
        }
    }

    fun sendMessage(text: String) {
        // Blank text, no match, or a send already in flight each return without changing any
        // state.
        if (text.isBlank() || currentMatchId == 0 || _isSending.value == true) return

        _isSending.value = true
        _error.value = null

        viewModelScope.launch {
            try {
                val response = ApiService.authService.sendMessage(
                    token = currentToken,
                    body = SendMessageRequest(
                        match_id = currentMatchId,
                        message = text
                    )
                )

                val result = response.body()
                // Both HTTP success and success == true are needed; a 200 reply with success false
                // shows the body's error or the fallback text.
                if (response.isSuccessful && result?.success == true) {
                    // Refresh messages after sending
                    loadMessages()
                } else {
                    _error.value = result?.error ?: "Не удалось отправить сообщение"
                }
            } catch (e: Exception) {
                _error.value = ErrorHandler.getErrorMessage(e)
            } finally {
                // The reload above is only launched here, so isSending turns false before the
                // refreshed list arrives.
                _isSending.value = false
            }
        }
    }

    /**
     * Changes no LiveData and reports only through the callback, which runs on viewModelScope's
     * main-thread dispatcher.
     */
    fun uploadPhoto(
        matchId: Int,
        token: String,
        photoPart: MultipartBody.Part,
        callback: (Boolean, String?) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val response = ApiService.authService.uploadChatPhoto(
                    token = token,
                    matchId = matchId,
                    photo = photoPart
                )

                if (response.isSuccessful && response.body()?.success == true) {
                    callback(true, null)
                } else {
                    callback(false, response.body()?.error ?: "Upload failed")
                }
            } catch (e: Exception) {
                // The exception's message may be null, which the callback receives as is.
                callback(false, e.message)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        pollingJob?.cancel()
        typingPollingJob?.cancel()
        // This reports the stop for the stored match id, which stays 0 if init never ran.
        // viewModelScope is already cancelled here, so the request goes out on a scope of its own.
        sendTypingStop(currentMatchId, CoroutineScope(Dispatchers.IO))
    }
}
