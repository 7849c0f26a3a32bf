package ru.tordetro.dating

import retrofit2.Response

import ru.tordetro.dating.api.ApiService
import ru.tordetro.dating.model.LikedUsersResponse
import ru.tordetro.dating.model.User
import ru.tordetro.dating.ui.profileIntent

/**
 * Users who liked me: the liked-users screen over its own layout (empty text no_incoming_likes)
 * and request.
 */
class IncomingLikesActivity : LikedUsersActivity() {

    override val layoutId = R.layout.activity_incoming_likes
    override val screenTitle = "Входящие лайки"

    override suspend fun fetchUsers(token: String): Response<LikedUsersResponse> =
        ApiService.authService.getIncomingLikes(token)

    override fun openProfile(user: User) = startActivity(profileIntent(this, user))
}
