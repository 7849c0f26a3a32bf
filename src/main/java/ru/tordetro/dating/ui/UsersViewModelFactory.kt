/*
 * Builds UsersViewModel with the given Application, because its constructor needs one; a request
 * for any other class throws IllegalArgumentException.
 */
package ru.tordetro.dating.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class UsersViewModelFactory(private val application: Application) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(UsersViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return UsersViewModel(application) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
