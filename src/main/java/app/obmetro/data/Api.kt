/*
 * Wraps one OkHttp client around the server's mobile endpoints: login, generic JSON post and
 * delete, version check, profile, progress sync, homework, announcements, question reports and
 * homework results. Every call builds its request through `request`, which prefixes the site and
 * adds a bearer header when a token is given, then runs a blocking `execute` on `Dispatchers.IO`.
 * Failure handling differs per method: some fold failures into result values (`LoginResult`,
 * `Reply`, `Delivery`, a null list), while others throw for the caller to handle. `login` calls
 * `me` when the login response carries no role.
 */
package app.obmetro.data

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal const val SITE = "https://learning-site.example"

/** The user's class with the biggest positive `goalMin`, or null if no class has a goal. */
internal val ApiUser?.classGoal: ClassRef?
    get() = this?.classes?.filter { (it.goalMin ?: 0) > 0 }?.maxByOrNull { it.goalMin ?: 0 }

/**
 * Media type attached to every JSON request body built in this file.
 */
internal val JSON_TYPE = "application/json".toMediaType()

/**
 * Sunucu API istemcisi. Hatalar ham HTTP kodu değil kullanıcının okuyacağı Türkçe mesaj
 * olarak döner.
 */
class Api(private val site: String = "https://learn.example") {

    // A single client is shared by all calls. Connecting may take up to 10 seconds and each read
    // up to 20 before an IOException is raised.
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    // The site and path are joined with no separator, so every path passed in starts with "/". A
    // null token sends no Authorization header, as `loginRequest` and `appVersion` do.
    private fun request(path: String, token: String?): Request.Builder =
        Request.Builder().url(site + path).apply {
            if (token != null) header("Authorization", "Bearer $token")
        }

    // Only an `Ok` result with a null role triggers the extra `/me` request; failures pass through
    // unchanged.
    suspend fun login(identifier: String, password: String): LoginResult =
        when (val res = loginRequest(identifier, password)) {
            is LoginResult.Ok ->
                // Giriş yanıtında rol yoksa bir kez /me'den sorulur; istek başarısız olursa
                // rol boş kalır.
                if (res.account.role != null) res else {
                    // Only these two exception types are swallowed, leaving the role null while
                    // login still succeeds. Anything else thrown by `me` propagates out of
                    // `login`.
                    val role = try {
                        me(res.account.token).role
                    } catch (e: IOException) {
                        null
                    } catch (e: SerializationException) {
                        null
                    }
                    // Only the role is replaced; the token, name, email and premium flag from the
                    // login response are kept.
                    res.copy(account = res.account.copy(role = role))
                }
            else -> res
        }

    // `login` passes its identifier here, and it is sent under the "email" key whatever its form.
    private suspend fun loginRequest(email: String, password: String): LoginResult =
        withContext(Dispatchers.IO) {
            val body = buildJsonObject {
                put("email", email)
                put("password", password)
            }.toString().toRequestBody(JSON_TYPE)
            try {
                http.newCall(request("/api/mobile/login", null).post(body).build())
                    .execute().use { resp ->
                    val data = resp.body.string()
                    when {
                        resp.isSuccessful -> {
                            // When the server returns no email for the user, the identifier the
                            // user typed is stored instead.
                            val ok = json.decodeFromString(LoginResponse.serializer(), data)
                            LoginResult.Ok(Account(
                                ok.token, ok.user.name, ok.user.email ?: email, ok.user.premium,
                                ok.user.role,
                            ))
                        }
                        resp.code == 401 -> LoginResult.Failed("E-posta, kullanıcı adı veya şifre hatalı.")
                        // Only the 403 case sets the second argument of `Failed`.
                        resp.code == 403 -> LoginResult.Failed("E-posta adresin doğrulanmamış.", true)
                        resp.code == 429 -> LoginResult.Failed("Çok fazla deneme yaptın. Biraz sonra tekrar dene.")
                        else -> LoginResult.Failed("Giriş şu anda yapılamıyor. Lütfen sonra tekrar dene.")
                    }
                }
            } catch (e: IOException) {
                // Timeouts and unreachable hosts both surface as IOException and end here.
                LoginResult.Failed("İnternet bağlantısı gerekli. İlk giriş için internete bağlan.")
            }
        }

    // Every value is sent as a JSON string. For example, mapOf("n" to "5") produces {"n":"5"}, and
    // an empty map sends {}.
    suspend fun post(path: String, fields: Map<String, String>, token: String? = null): Reply {
        val body = buildJsonObject {
            fields.forEach { (k, v) -> put(k, JsonPrimitive(v)) }
        }.toString().toRequestBody(JSON_TYPE)
        return send(request(path, token).post(body).build())
    }

    suspend fun delete(path: String, token: String?): Reply =
        send(request(path, token).delete().build())

    /** İsteği gönderir; yanıttaki `error` varsa kullanıcıya olduğu gibi gösterilir. */
    private suspend fun send(req: Request): Reply = withContext(Dispatchers.IO) {
        try {
            // A body that is empty, not valid JSON, or not an object becomes an empty object. The
            // "error" lookup then falls through to the generic message.
            http.newCall(req).execute().use { resp ->
                val obj = runCatching { json.parseToJsonElement(resp.body.string()) as? JsonObject }
                    .getOrNull() ?: JsonObject(emptyMap())
                // The message is computed even for successful responses. A 429 overrides any error
                // text the server sent.
                val msg = when {
                    resp.code == 429 -> "Çok fazla deneme yaptın. Biraz sonra tekrar dene."
                    else -> obj.str("error") ?: "Şu anda yapılamıyor. Lütfen sonra tekrar dene."
                }
                Reply(resp.isSuccessful, msg, obj)
            }
        } catch (e: IOException) {
            // A connection failure never reaches the response parsing above, so the reply carries
            // no server object.
            Reply(false, "İnternet bağlantısı gerekli.")
        }
    }

    /** Sürüm bilgisini tek bir GET ile alır. */
    suspend fun appVersion(path: String = "/api/mobile/version"): AppVersion = withContext(Dispatchers.IO) {
        // Nothing is caught here. A non-2xx response throws with its code, for example "version
        // 503", and decoding errors propagate too.
        http.newCall(request(path, null).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("version ${resp.code}")
            json.decodeFromString(AppVersion.serializer(), resp.body.string())
        }
    }

    suspend fun me(token: String): ApiUser = withContext(Dispatchers.IO) {
        http.newCall(request("/api/mobile/me", token).build()).execute().use { resp ->
            when {
                // 401 is checked before the general failure branch, so an expired token throws
                // `Unauthorized` rather than IOException.
                resp.code == 401 -> throw Unauthorized()
                !resp.isSuccessful -> throw IOException("me ${resp.code}")
                else -> json.decodeFromString(MeResponse.serializer(), resp.body.string()).user
            }
        }
    }

    suspend fun getProgress(token: String): JsonObject? = withContext(Dispatchers.IO) {
        http.newCall(request("/api/progress", token).build()).execute().use { resp ->
            when {
                resp.code == 401 -> throw Unauthorized()
                !resp.isSuccessful -> throw IOException("progress ${resp.code}")
            }
            // Only the "data" field is kept, and it is returned only when it is an object with v
            // equal to 1. {"data":{"v":2}} and {"data":null} both give null. A top-level body that
            // is not an object throws.
            val data = json.parseToJsonElement(resp.body.string()).jsonObject["data"]
            (data as? JsonObject)?.takeIf { it.long("v") == 1L }
        }
    }

    suspend fun putProgress(token: String, deviceId: String, data: JsonObject): Unit = withContext(Dispatchers.IO) {
        // The progress object is wrapped as {"data": …}, the same shape `getProgress` reads back.
        val body = JsonObject(mapOf("data" to data)).toString().toRequestBody(JSON_TYPE)
        http.newCall(
            request("/api/progress", token)
                .header("x-device-id", deviceId)
                .put(body).build(),
        ).execute().use { resp ->
            when {
                resp.code == 401 -> throw Unauthorized()
                // A 409 is reported as `OtherDeviceActive`, distinct from other failures. The
                // request carries the device id in the x-device-id header.
                resp.code == 409 -> throw OtherDeviceActive()
                !resp.isSuccessful -> throw IOException("progress ${resp.code}")
            }
        }
    }

    // ── Ev ödevi ──────────────────────────────────────────────────────────────
    //
    // Başarısız yanıtta ya da bağlantı veya ayrıştırma hatasında liste yerine `null` döner.

    suspend fun homework(token: String): List<Assignment>? = withContext(Dispatchers.IO) {
        try {
            // A non-2xx response, a connection error and an undecodable body all produce null, so
            // null does not say which of these occurred.
            http.newCall(request("/api/homework", token).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                json.decodeFromString(HwList.serializer(), resp.body.string()).assignments
            }
        } catch (e: IOException) {
            null
        } catch (e: SerializationException) {
            null
        }
    }

    suspend fun announcements(token: String, classId: String): List<Announcement>? = withContext(Dispatchers.IO) {
        try {
            // Sınıf kimliği yolun içinde kullanıldığı için encode edilir.
            val path = "/api/classes/${URLEncoder.encode(classId, "UTF-8")}/announcements"
            http.newCall(request(path, token).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                json.decodeFromString(AnnouncementList.serializer(), resp.body.string()).announcements
            }
        } catch (e: IOException) {
            null
        } catch (e: SerializationException) {
            null
        }
    }

    /**
     * Yanlış soru bildirimi. Sunucunun yanıt kodu [Delivery]'ye çevrilir; bağlantı hatasında
     * [Delivery.RETRY] döner.
     */
    suspend fun postQuestionReport(token: String, body: JsonObject): Delivery = withContext(Dispatchers.IO) {
        // Which codes map to which `Delivery` is left to `deliveryOf`; only a connection failure
        // is mapped to RETRY here.
        try {
            http.newCall(
                request("/api/question-report", token).post(body.toString().toRequestBody(JSON_TYPE)).build(),
            ).execute().use { deliveryOf(it.code) }
        } catch (e: IOException) {
            Delivery.RETRY
        }
    }

    suspend fun postHomework(token: String, r: QueuedResult): HwReply = withContext(Dispatchers.IO) {
        // The result's fields go into the body, while `r.aid` is placed in the URL path.
        val body = buildJsonObject {
            put("topic", r.topic)
            put("test", r.test)
            put("correct", r.correct)
            put("total", r.total)
            put("seconds", r.seconds)
        }.toString().toRequestBody(JSON_TYPE)
        try {
            http.newCall(request("/api/homework/${r.aid}/result", token).post(body).build()).execute()
                .use { resp ->
                    val delivery = deliveryOf(resp.code)
                    // The body is parsed only when delivery is OK. `passed` is true only when the
                    // field's content is "true". A missing or false field gives false, and a parse
                    // failure or a non-OK delivery gives null.
                    val passed = if (delivery == Delivery.OK) {
                        runCatching {
                            val obj = json.parseToJsonElement(resp.body.string()).jsonObject
                            (obj["passed"] as? JsonPrimitive)?.content == "true"
                        }.getOrNull()
                    } else null
                    HwReply(delivery, passed)
                }
        } catch (e: IOException) {
            // A connection failure yields RETRY, leaving `passed` at `HwReply`'s default.
            HwReply(Delivery.RETRY)
        }
    }
}
