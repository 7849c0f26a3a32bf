// Stand-in for the app's PHP API (dating_api/*.php), which can't be had here: a small HTTP server on
// 127.0.0.1 that serves every endpoint of api/AuthService.kt from in-memory data. Its billing part
// answers unpaid; only activateSubscription() (a test's own call) makes a subscription active.
package ru.tordetro.dating.server

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.ResponseBody.Companion.toResponseBody
import ru.tordetro.dating.model.Match
import ru.tordetro.dating.model.Message
import ru.tordetro.dating.model.NotificationData
import ru.tordetro.dating.model.Photo
import ru.tordetro.dating.model.UpdateProfileRequest
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt

object ApiServer {
    private class Account(
        val id: Int, val phone: String, val email: String, val password: String, var name: String,
        val birthDate: String, val gender: String, var city: String?, var bio: String?, val createdAt: String
    ) {
        var lat: Double? = null
        var lng: Double? = null
        var height: Int? = null
        var weight: Int? = null
        var bodyType: String? = null
        var relationshipGoal: String? = null
        var interests: List<String>? = null
        var maritalStatus: String? = null
        var education: String? = null
        var occupation: String? = null
        var lastSeen = 0L
        var banned = false
        var subscriptionEnd: LocalDateTime? = null
    }

    private class StoredPhoto(val id: Int, val userId: Int, val file: String, var isMain: Boolean, val createdAt: String)

    private class MatchRec(val id: Int, val a: Int, val b: Int, val createdAt: String) {
        fun has(userId: Int) = userId == a || userId == b
        fun partner(userId: Int) = if (userId == a) b else a
    }

    private class Upload(val fileName: String?, val bytes: ByteArray)

    private class Req(val ex: HttpExchange, val query: Map<String, String>, val body: ByteArray) {
        @Suppress("UNCHECKED_CAST")
        val json: Map<String, Any?> by lazy { gson.fromJson(String(body), Map::class.java) as Map<String, Any?>? ?: emptyMap() }
        fun queryInt(key: String) = query[key]?.toIntOrNull()
        fun string(key: String) = json[key] as? String
        fun int(key: String) = json[key].let { if (it is Number) it.toInt() else (it as? String)?.toIntOrNull() }
        fun double(key: String) = json[key].let { if (it is Number) it.toDouble() else (it as? String)?.toDoubleOrNull() }
    }

    private class Reply(val code: Int, val type: String, val bytes: ByteArray)

    private class ApiError(val code: Int, message: String) : Exception(message)

    private const val JSON = "application/json; charset=utf-8"
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    // Всё состояние ниже охраняется lock
    private val lock = Any()
    private var server: HttpServer? = null
    private var base = ""
    private var lastId = 0
    private val users = LinkedHashMap<Int, Account>()
    private val tokens = HashMap<String, Int>()
    private val photos = mutableListOf<StoredPhoto>()
    private val files = HashMap<String, ByteArray>()
    private val likes = LinkedHashSet<Pair<Int, Int>>() // (кто, кого)
    private val matches = mutableListOf<MatchRec>()
    private val chats = HashMap<Int, MutableList<Message>>() // match id -> сообщения
    private val typing = HashMap<Pair<Int, Int>, Long>() // (match id, user id) -> начало набора
    private val notifications = HashMap<Int, MutableList<NotificationData>>()
    private val resetRequests = mutableListOf<String>()

    /** Starts once (later calls return the same URL) and returns the base URL the app uses. */
    fun start(port: Int = 0): String = synchronized(lock) {
        if (server != null) return base
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.executor = Executors.newCachedThreadPool { Thread(it, "api-server").apply { isDaemon = true } }
        s.createContext("/dating_api/") { handle(it) }
        s.start()
        server = s
        base = "http://127.0.0.1:${s.address.port}/dating_api/"
        base
    }

    fun stop() = synchronized(lock) {
        server?.run { stop(0); (executor as ExecutorService).shutdown() }
        server = null
    }

    // Биллинг: единственный способ сделать подписку активной
    fun activateSubscription(userId: Int) = synchronized(lock) {
        users.getValue(userId).subscriptionEnd = LocalDateTime.now().plusMonths(1)
    }

    // Как администратор: заблокированный получает 403 на каждый запрос с токеном
    fun ban(userId: Int) = synchronized(lock) { users.getValue(userId).banned = true }

    // Read-only views of the state for tests
    fun messages(matchId: Int): List<Message> = synchronized(lock) { chats[matchId].orEmpty().toList() }
    fun hasLiked(fromUserId: Int, toUserId: Int): Boolean = synchronized(lock) { (fromUserId to toUserId) in likes }
    fun location(userId: Int): Pair<Double, Double>? = synchronized(lock) {
        users[userId]?.let { u -> u.lat?.let { it to u.lng!! } }
    }
    fun passwordResetRequests(): List<String> = synchronized(lock) { resetRequests.toList() }

    private fun handle(ex: HttpExchange) {
        val name = ex.requestURI.path.removePrefix("/dating_api/")
        val query = ex.requestURI.rawQuery.orEmpty().split('&').mapNotNull {
            val value = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            if (value.isBlank()) null else URLDecoder.decode(it.substringBefore('='), "UTF-8") to value
        }.toMap()
        val body = ex.requestBody.readBytes()
        val reply = try {
            synchronized(lock) { route(name, Req(ex, query, body)) }
        } catch (e: Exception) {
            val code = (e as? ApiError)?.code ?: 500
            val error = if (e is ApiError) e.message else "Ошибка сервера: ${e.message}"
            Reply(code, JSON, gson.toJson(fail(error)).toByteArray())
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, reply.bytes.size.toLong())
        ex.responseBody.use { it.write(reply.bytes) }
    }

    private fun route(name: String, r: Req): Reply {
        if (name.startsWith("uploads/")) {
            val file = name.removePrefix("uploads/")
            val bytes = files[file] ?: throw ApiError(404, "Файл не найден")
            return Reply(200, URLConnection.guessContentTypeFromName(file) ?: "application/octet-stream", bytes)
        }
        if (name == "pay.php") {
            val invoice = r.query["invoice_id"].orEmpty().filter { it.isLetterOrDigit() || it == '-' }
            val page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Оплата</title></head><body>" +
                "<h2>Оплата недоступна</h2><p>Счёт $invoice: оплата подписки на этом сервере не принимается.</p></body></html>"
            return Reply(200, "text/html; charset=utf-8", page.toByteArray())
        }
        return Reply(200, JSON, gson.toJson(api(name, r)).toByteArray())
    }

    private fun api(name: String, r: Req): Map<String, Any?> {
        when (name) {
            "register.php" -> return register(r)
            "login.php" -> {
                val u = users.values.find { it.phone == r.string("phone") && it.password == r.string("password") }
                    ?: return fail("Неверный номер телефона или пароль")
                return ok("token" to newToken(u.id), "user_id" to u.id)
            }
            "request_password_reset.php" -> {
                val email = r.string("email")?.trim()
                if (email.isNullOrEmpty() || users.values.none { it.email.equals(email, true) }) {
                    return fail("Пользователь с таким email не найден")
                }
                resetRequests += email
                return ok()
            }
        }
        val me = auth(r)
        return when (name) {
            "get_profile.php" -> ok("profile" to profile(me, me))
            "update_profile.php" -> updateProfile(me, gson.fromJson(String(r.body), UpdateProfileRequest::class.java))
            "get_user_by_id.php" -> users[r.queryInt("user_id")]?.let { ok("profile" to profile(it, me)) }
                ?: fail("Пользователь не найден")
            "upload_photo.php" -> {
                val parts = multipart(r)
                val file = parts["photo"] ?: return fail("Файл не получен")
                val mine = photosOf(me.id)
                val main = parts["is_main"]?.let { String(it.bytes).trim() in setOf("1", "true") } == true || mine.isEmpty()
                if (main) mine.forEach { it.isMain = false }
                val p = StoredPhoto(++lastId, me.id, store(file), main, now())
                photos += p
                ok("photo_id" to p.id, "photo_url" to url(p.file), "is_main" to main)
            }
            "set_main_photo.php" -> {
                val p = ownPhoto(r, me) ?: return fail("Фото не найдено")
                photosOf(me.id).forEach { it.isMain = it === p }
                ok()
            }
            "delete_photo.php" -> {
                val p = ownPhoto(r, me) ?: return fail("Фото не найдено")
                photos.remove(p)
                files.remove(p.file)
                if (p.isMain) photosOf(me.id).firstOrNull()?.isMain = true
                ok()
            }
            "get_users.php" -> {
                val gender = r.query["gender"].let { if (it == "opposite") (if (me.gender == "male") "female" else "male") else it }
                val minAge = r.queryInt("min_age")
                val maxAge = r.queryInt("max_age")
                val city = r.query["city"]
                val found = users.values.filter {
                    it.id != me.id && (gender == null || it.gender == gender) && (minAge == null || age(it) >= minAge) &&
                        (maxAge == null || age(it) <= maxAge) && (city == null || it.city.equals(city, true))
                }.reversed()
                usersPage(found, r, me)
            }
            "like.php" -> like(me, users[r.int("to_user_id")] ?: return fail("Пользователь не найден"))
            "unlike.php" -> {
                val to = r.int("to_user_id") ?: return fail("Пользователь не найден")
                likes.remove(me.id to to)
                val m = matchOf(me.id, to)
                m?.let(::removeMatch)
                ok("was_match" to (m != null))
            }
            "get_liked_users.php" -> usersPage(likes.filter { it.first == me.id }.mapNotNull { users[it.second] }.reversed(), r, me)
            "get_incoming_likes.php" -> usersPage(likes.filter { it.second == me.id }.mapNotNull { users[it.first] }.reversed(), r, me)
            "get_matches.php" -> {
                val list = matches.filter { it.has(me.id) }.map { m ->
                    val p = users.getValue(m.partner(me.id))
                    val last = chats[m.id]?.lastOrNull()
                    val item = Match(
                        m.id, m.createdAt, p.id, p.name, p.city, mainPhoto(p.id),
                        last?.run { message.ifEmpty { "Фото" } }, last?.created_at, online(p)
                    )
                    (last?.id ?: m.id) to item // ids grow with time: newest activity first
                }.sortedByDescending { it.first }.map { it.second }
                ok("matches" to list, "count" to list.size)
            }
            "get_messages.php" -> {
                val m = ownMatch(r.queryInt("match_id"), me) ?: return fail("Переписка не найдена")
                val list = chats.getOrPut(m.id) { mutableListOf() }
                list.replaceAll { if (it.to_user_id == me.id && it.is_read == 0) it.copy(is_read = 1) else it }
                ok("messages" to list.page(r, 50), "count" to list.size)
            }
            "send_message.php" -> {
                val m = ownMatch(r.int("match_id"), me) ?: return fail("Переписка не найдена")
                val text = r.string("message")
                if (text.isNullOrBlank()) return fail("Сообщение не может быть пустым")
                addMessage(m, me, text, null)
            }
            "upload_chat_photo.php" -> {
                val m = ownMatch(r.queryInt("match_id"), me) ?: return fail("Переписка не найдена")
                val file = multipart(r)["photo"] ?: return fail("Файл не получен")
                addMessage(m, me, "", url(store(file)))
            }
            "typing.php" -> {
                val m = ownMatch(r.queryInt("match_id"), me) ?: return fail("Переписка не найдена")
                when (r.query["action"]) {
                    "start" -> typing[m.id to me.id] = System.currentTimeMillis()
                    "stop" -> typing.remove(m.id to me.id)
                    else -> return fail("Неизвестное действие")
                }
                ok()
            }
            "get_typing.php" -> {
                val m = ownMatch(r.queryInt("match_id"), me) ?: return fail("Переписка не найдена")
                val started = typing[m.id to m.partner(me.id)]
                ok("is_typing" to (started != null && System.currentTimeMillis() - started < 10_000))
            }
            "update_location.php" -> {
                me.lat = r.query["lat"]?.toDoubleOrNull() ?: return fail("Не указаны координаты")
                me.lng = r.query["lng"]?.toDoubleOrNull() ?: return fail("Не указаны координаты")
                ok()
            }
            "get_nearby_users.php" -> {
                val lat = r.double("lat")
                val lng = r.double("lng")
                val radius = r.double("radius")
                if (lat == null || lng == null || radius == null) return fail("Не указаны координаты")
                val list = users.values.filter { it.id != me.id && it.lat != null }
                    .map { it to distanceKm(lat, lng, it.lat!!, it.lng!!) }
                    .filter { it.second <= radius }.sortedBy { it.second }
                    .map { (u, km) -> listed(u, me) + mapOf("lat" to u.lat, "lng" to u.lng, "distance" to round(km * 100) / 100) }
                ok("users" to list, "count" to list.size)
            }
            "get_notifications.php" -> ok("notifications" to (notifications.remove(me.id) ?: emptyList<NotificationData>()))
            "check_subscription.php" -> {
                val end = me.subscriptionEnd?.takeIf { it.isAfter(LocalDateTime.now()) }
                ok("active" to (end != null), "end_date" to end?.format(timeFormat))
            }
            "create_subscription.php" -> {
                val invoice = "INV-${me.id}-${++lastId}"
                ok("invoice_id" to invoice, "payment_url" to "${base}pay.php?invoice_id=$invoice")
            }
            "cancel_subscription.php" -> {
                if (me.subscriptionEnd?.isAfter(LocalDateTime.now()) != true) return fail("Нет активной подписки")
                me.subscriptionEnd = null
                ok()
            }
            "delete_profile.php" -> {
                matches.filter { it.has(me.id) }.forEach(::removeMatch)
                likes.removeAll { it.first == me.id || it.second == me.id }
                photosOf(me.id).forEach { files.remove(it.file) }
                photos.removeAll { it.userId == me.id }
                tokens.values.removeAll { it == me.id }
                notifications.remove(me.id)
                users.remove(me.id)
                ok()
            }
            else -> throw ApiError(404, "Неизвестный метод")
        }
    }

    private fun register(r: Req): Map<String, Any?> {
        val fields = listOf("phone", "email", "password", "name", "birth_date", "gender").map { r.string(it)?.trim().orEmpty() }
        if (fields.any { it.isEmpty() }) return fail("Заполните все обязательные поля")
        val (phone, email, password, name, birthDate) = fields
        if (runCatching { LocalDate.parse(birthDate) }.isFailure) return fail("Некорректная дата рождения")
        if (users.values.any { it.phone == phone }) return fail("Пользователь с таким номером телефона уже зарегистрирован")
        val u = Account(++lastId, phone, email, password, name, birthDate, fields[5], r.string("city"), r.string("bio"), now())
        // Приложение шлёт 0.0/0.0, когда координат нет
        if ((r.double("lat") ?: 0.0) != 0.0 || (r.double("lng") ?: 0.0) != 0.0) {
            u.lat = r.double("lat") ?: 0.0
            u.lng = r.double("lng") ?: 0.0
        }
        users[u.id] = u
        return ok("token" to newToken(u.id), "user_id" to u.id)
    }

    private fun updateProfile(me: Account, req: UpdateProfileRequest?): Map<String, Any?> {
        req ?: return fail("Пустой запрос")
        req.name?.let { me.name = it }
        req.city?.let { me.city = it }
        req.bio?.let { me.bio = it }
        req.height?.let { me.height = it }
        req.weight?.let { me.weight = it }
        req.bodyType?.let { me.bodyType = it }
        req.relationshipGoal?.let { me.relationshipGoal = it }
        req.interests?.let { me.interests = it }
        req.maritalStatus?.let { me.maritalStatus = it }
        req.education?.let { me.education = it }
        req.occupation?.let { me.occupation = it }
        return ok()
    }

    private fun like(me: Account, to: Account): Map<String, Any?> {
        if (to.id == me.id) return fail("Нельзя поставить лайк самому себе")
        if (likes.add(me.id to to.id)) {
            notify(to.id, NotificationData("new_like", "Новый лайк", "${me.name} поставил(а) вам лайк", fromUserId = me.id, createdAt = now()))
            if ((to.id to me.id) in likes && matchOf(me.id, to.id) == null) {
                val m = MatchRec(++lastId, me.id, to.id, now())
                matches += m
                for ((user, partner) in listOf(me to to, to to me)) {
                    notify(user.id, NotificationData("new_match", "Взаимная симпатия!", "У вас пара с ${partner.name}",
                        matchId = m.id, partnerId = partner.id, createdAt = now()))
                }
            }
        }
        val m = matchOf(me.id, to.id)
        return ok("is_match" to (m != null), "match_id" to m?.id)
    }

    private fun addMessage(m: MatchRec, me: Account, text: String, attachmentUrl: String?): Map<String, Any?> {
        val to = m.partner(me.id)
        chats.getOrPut(m.id) { mutableListOf() } +=
            Message(++lastId, me.id, to, text, 0, now(), attachmentUrl, attachmentUrl?.let { "image" })
        notify(to, NotificationData("new_message", "Новое сообщение", "${me.name}: ${text.ifEmpty { "Фото" }}",
            matchId = m.id, fromUserId = me.id, fromUserPhoto = mainPhoto(me.id), createdAt = now()))
        return ok()
    }

    private fun removeMatch(m: MatchRec) {
        matches.remove(m)
        chats.remove(m.id)?.forEach { msg -> msg.attachment_url?.let { files.remove(it.substringAfterLast('/')) } }
        typing.keys.removeAll { it.first == m.id }
    }

    private fun auth(r: Req): Account {
        val token = r.query["token"] ?: r.ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val u = tokens[token]?.let { users[it] } ?: throw ApiError(401, "Требуется авторизация")
        if (u.banned) throw ApiError(403, "Аккаунт заблокирован")
        u.lastSeen = System.currentTimeMillis()
        return u
    }

    private fun multipart(r: Req): Map<String, Upload> {
        val type = r.ex.requestHeaders.getFirst("Content-Type")?.toMediaTypeOrNull()
            ?: throw ApiError(400, "Ожидается multipart/form-data")
        val reader = MultipartReader(r.body.toResponseBody(type))
        val parts = HashMap<String, Upload>()
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"].orEmpty()
            val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
            parts[name] = Upload(Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1), part.body.readByteArray())
        }
        return parts
    }

    private fun store(upload: Upload): String {
        val ext = upload.fileName?.substringAfterLast('.', "")?.lowercase()?.takeIf { it.matches(Regex("[a-z0-9]{1,5}")) } ?: "jpg"
        val file = "${UUID.randomUUID()}.$ext"
        files[file] = upload.bytes
        return file
    }

    private fun common(u: Account) = mutableMapOf(
        "id" to u.id, "name" to u.name, "age" to age(u), "gender" to u.gender, "city" to u.city, "bio" to u.bio,
        "main_photo" to mainPhoto(u.id), "is_online" to online(u), "height" to u.height, "weight" to u.weight,
        "body_type" to u.bodyType, "relationship_goal" to u.relationshipGoal, "interests" to u.interests,
        "marital_status" to u.maritalStatus, "education" to u.education, "occupation" to u.occupation
    )

    // Телефон виден только владельцу
    private fun profile(u: Account, me: Account) = common(u) + mapOf(
        "phone" to u.phone.takeIf { u === me }, "birth_date" to u.birthDate, "lat" to u.lat, "lng" to u.lng,
        "coins" to 0, "created_at" to u.createdAt,
        "photos" to photosOf(u.id).map { Photo(it.id, url(it.file), if (it.isMain) 1 else 0, it.createdAt) }
    )

    // Пользователь глазами me: для списков
    private fun listed(u: Account, me: Account): Map<String, Any?> {
        val m = matchOf(me.id, u.id)
        return common(u) + mapOf(
            "photos" to photosOf(u.id).map { url(it.file) }, "is_liked" to ((me.id to u.id) in likes),
            "is_match" to (m != null), "match_id" to m?.id
        )
    }

    private fun usersPage(found: List<Account>, r: Req, me: Account) =
        ok("users" to found.page(r, 20).map { listed(it, me) }, "count" to found.size)

    private fun <T> List<T>.page(r: Req, limit: Int) =
        drop((r.queryInt("offset") ?: 0).coerceAtLeast(0)).take((r.queryInt("limit") ?: limit).coerceAtLeast(0))

    private fun ownPhoto(r: Req, me: Account) = photos.find { it.id == r.int("photo_id") && it.userId == me.id }
    private fun ownMatch(id: Int?, me: Account) = matches.find { it.id == id && it.has(me.id) }
    private fun matchOf(a: Int, b: Int) = matches.find { it.has(a) && it.has(b) && a != b }
    private fun photosOf(userId: Int) = photos.filter { it.userId == userId }
    private fun mainPhoto(userId: Int) = photosOf(userId).find { it.isMain }?.let { url(it.file) }
    private fun url(file: String) = "${base}uploads/$file"
    private fun age(u: Account) = Period.between(LocalDate.parse(u.birthDate), LocalDate.now()).years
    private fun online(u: Account) = System.currentTimeMillis() - u.lastSeen < 5 * 60_000
    private fun now(): String = LocalDateTime.now().format(timeFormat)
    private fun notify(userId: Int, n: NotificationData) = notifications.getOrPut(userId) { mutableListOf() }.add(n)
    private fun ok(vararg fields: Pair<String, Any?>) = mapOf("success" to true) + fields
    private fun fail(error: String?) = mapOf("success" to false, "error" to error)

    private fun newToken(userId: Int) = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = userId }

    private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return 6371 * 2 * asin(sqrt(a))
    }
}

fun main(args: Array<String>) {
    println(ApiServer.start(args.firstOrNull()?.toInt() ?: 8080))
    Thread.currentThread().join()
}
