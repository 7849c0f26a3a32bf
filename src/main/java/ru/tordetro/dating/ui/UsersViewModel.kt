/*
 * Pages through users from the API and exposes the collected list, a loading flag and an error
 * message as LiveData. loadUsers reads the age range from the "settings" preferences on each call,
 * asks for the page at the current offset, appends the result and moves the offset on. offset and
 * hasMore persist between calls, so each call continues where the last one stopped. likeUser sends
 * a like and only logs failures.
 */
package ru.tordetro.dating.ui

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.tordetro.dating.api.ApiService
import ru.tordetro.dating.model.User
import ru.tordetro.dating.utils.ErrorHandler

class UsersViewModel(private val application: Application) : ViewModel() {

    private val _users = MutableLiveData<List<User>>()
    val users: LiveData<List<User>> = _users

    private val _isLoading = MutableLiveData<Boolean>(false)
    val isLoading: LiveData<Boolean> = _isLoading

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    private var offset = 0
    private val limit = 20
    private var hasMore = true

    fun loadUsers(token: String) {
        // _isLoading is set before the coroutine starts, so a second call made during a running
        // request returns here. Once hasMore is false, this ViewModel loads no more pages.
        if (_isLoading.value == true || !hasMore) {
            Log.d("UsersViewModel", "loadUsers skipped: isLoading=${_isLoading.value}, hasMore=$hasMore")
            return
        }

        val prefs = application.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // Falls back to 18 and 99 when the range was never saved.
        val minAge = prefs.getInt("min_age", 18)
        val maxAge = prefs.getInt("max_age", 99)

        _isLoading.value = true
        _error.value = null
        Log.d("UsersViewModel", "loadUsers: offset=$offset, age=$minAge-$maxAge")

        viewModelScope.launch {
            try {
                Log.d("UsersViewModel", "Making API call, offset=$offset")
                val response = ApiService.authService.getUsers(
                    token,
                    "opposite",
                    minAge,
                    maxAge,
                    null,
                    limit,
                    offset
                )
                Log.d("UsersViewModel", "Response code: ${response.code()}")
                if (response.isSuccessful) {
                    val body = response.body()
                    Log.d("UsersViewModel", "Response body: $body")
                    val newUsers = body?.users ?: emptyList()
                    Log.d("UsersViewModel", "New users count: ${newUsers.size}")
                    // Appends rather than replaces, for example 20 existing users plus 20 new ones
                    // gives 40.
                    _users.value = _users.value.orEmpty() + newUsers
                    offset += newUsers.size
                    // Only a full page means more may follow: 20 returned keeps loading possible,
                    // 7 returned stops it.
                    hasMore = newUsers.size == limit
                    Log.d("UsersViewModel", "Updated users list size: ${_users.value?.size}")
                } else {
                    // On an HTTP error, offset and the list stay as they were, so the next call
                    // asks for the same page again.
                    val errorMsg = ErrorHandler.getErrorMessage(HttpException(response))
                    Log.e("UsersViewModel", "HTTP error: $errorMsg")
                    _error.value = errorMsg
                }
            } catch (e: Exception) {
                Log.e("UsersViewModel", "Exception", e)
                _error.value = ErrorHandler.getErrorMessage(e)
            } finally {
                // Runs after success, error or exception alike, so a failed request never blocks
                // later loads.
                _isLoading.value = false
                Log.d("UsersViewModel", "loadUsers finished")
            }
        }
    }

    fun likeUser(userId: Int, token: String) {
        viewModelScope.launch {
            try {
                Log.d("UsersViewModel", "Liking user $userId")
                // The response is ignored, so only thrown exceptions reach the log.
                ApiService.authService.likeUser(token, mapOf("to_user_id" to userId))
            } catch (e: Exception) {
                Log.e("UsersViewModel", "Like error", e)
            }
        }
    }
}
