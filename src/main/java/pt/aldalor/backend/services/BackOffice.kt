/*
 * Wraps every call the app makes to its back-office REST API and mirrors the returned data into
 * local preferences and the ORMLite database. All requests go through one Retrofit client whose
 * interceptor adds the bearer token stored under MY_TOKEN, so getToken must have stored a token
 * before authorised calls succeed, and a 401 reply to any other call makes serverError fetch a new
 * one. Sync methods page through incremental updates since a watermark date kept in preferences,
 * upsert rows on Needle background threads, delete the ids the server lists, and save the new
 * watermark only after the last page. Success and failure both reach callers through one Listener,
 * as null, a payload, an error-body string or the string "error".
 */
package pt.aldalor.backend.services

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.j256.ormlite.table.TableUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.sql.SQLException
import java.text.Normalizer
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import needle.Needle
import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.json.JSONException
import pt.aldalor.backend.Backend
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.database.tables.RoundItem
import pt.aldalor.backend.database.tables.SubCategoryItem
import pt.aldalor.backend.database.tables.UserLike
import pt.aldalor.backend.database.tables.classification.Classification
import pt.aldalor.backend.database.tables.classification.ClassificationItem
import pt.aldalor.backend.database.tables.classification.Country
import pt.aldalor.backend.database.tables.classification.Participant
import pt.aldalor.backend.database.tables.classification.Team
import pt.aldalor.backend.database.tables.classification.TrialItem
import pt.aldalor.backend.database.tables.classification.categories.Category
import pt.aldalor.backend.database.tables.classification.categories.CategoryTrial
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.database.tables.image.ImageCalendar
import pt.aldalor.backend.database.tables.image.ImageCategory
import pt.aldalor.backend.database.tables.image.ImageClassification
import pt.aldalor.backend.database.tables.image.ImageCountry
import pt.aldalor.backend.database.tables.image.ImageInfo
import pt.aldalor.backend.database.tables.image.ImageInterestPoint
import pt.aldalor.backend.database.tables.image.ImageParticipant
import pt.aldalor.backend.database.tables.image.ImageTeam
import pt.aldalor.backend.database.tables.option.Option
import pt.aldalor.estorilopen.BuildConfig
import com.microsoft.appcenter.analytics.Analytics
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Uses one Backend instance for its context, preferences and database. Every public method returns
 * at once and reports later through the Listener passed in, from Retrofit's callback thread, which
 * on Android is the main thread by default.
 */
class BackOffice(private val backendInstance: Backend) {
    /**
     * Cached Retrofit instance, built by getClient on first use. It must be declared above
     * apiInterface, because property initialisers run in order, and a null initialiser placed
     * after apiInterface would wipe out the instance getClient has just created.
     */
    private var retrofit: Retrofit? = null
    internal val preferences: SharedPreferences = backendInstance.preferences
    /**
     * hourFormat and dayFormat use the device time zone, so times that parseDate reads as UTC are
     * shown in local time; for example 23:30 UTC is shown as 00:30 of the next day on a device at
     * UTC+1.
     */
    private val hourFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val dayFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
    private val dayFormatEU = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
    /**
     * Created during construction, after preferences has been set. The interceptor reads
     * preferences only when a request runs, so later token changes still apply to this same
     * interface.
     */
    private val apiInterface: APIInterface = getClient().create(APIInterface::class.java)

    internal val database: DBHelper = backendInstance.database
    /**
     * Language code sent with the localised sync requests; it falls back to "pt" when no language
     * has been stored.
     */
    private fun getCurrentLanguage(): String {
        return preferences.getString("Language", "pt")
    }
    /**
     * Each call builds a new OkHttpClient, but only the first one is used, because later calls
     * return the cached Retrofit untouched.
     */
    private fun getClient(): Retrofit {
        val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .connectionPool(ConnectionPool(0, 1L, TimeUnit.NANOSECONDS))
                .addInterceptor(Interceptor { chain ->
                    val token = preferences.getString("MY_TOKEN", "")
                    val newRequest = chain.request().newBuilder()
                            .header("Authorization", "Bearer " + token!!)
                            .build()
                    chain.proceed(newRequest)
                })
                .build()

        if (retrofit == null) {
            val baseUrl = BuildConfig.BACKOFFICE_URL
            retrofit = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()
        }
        return retrofit!!
    }

    /**
     * dateFormat is the companion's single shared instance, so setting UTC here affects every
     * BackOffice, and it makes parseDate read server timestamps as UTC.
     */
    init {
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Reuses the stored token while its saved expiry, in epoch milliseconds, is still in the
     * future, and otherwise asks the server. The listener gets different values on the two paths:
     * the token string from the cache, but the update-priority Int after a fresh fetch, because
     * getTokenFromService continues into getUpdatePriority.
     */
    fun getToken(listener: Listener<Any>?) {
        val dateMissing = preferences.getLong("MY_TOKEN_DATE", 0)
        val token = preferences.getString("MY_TOKEN", null)
        // A missing expiry reads as 0 and a missing token as null, so a first run always fetches a
        // new token.
        if (System.currentTimeMillis() < dateMissing && token != null) {
            listener?.onResponse(token)
        } else {
            getTokenFromService(listener)
        }
    }

    /**
     * Requests a password-grant token, stores it with its expiry, then continues to
     * getUpdatePriority with the same listener so the caller is answered only after both steps.
     */
    private fun getTokenFromService(listener: Listener<Any>?) {
        val call = apiInterface.getToken("YOUR_API_USERNAME", "YOUR_API_PASSWORD", "password")
        call.enqueue(object : Callback<APIInterface.AccessToken> {
            override fun onResponse(call: Call<APIInterface.AccessToken>, response: Response<APIInterface.AccessToken>) {
                if (response.isSuccessful) {
                    val body = response.body()!!
                    val token = body.access_token
                    // Token is considered valid for 30 minutes
                    val dateMissing = System.currentTimeMillis() + 1800000
                    preferences.edit().apply {
                        putString("MY_TOKEN", token)
                        // With a fetch at time t ms the stored expiry is t + 1,800,000; getToken
                        // reuses the token only while the clock is below that value.
                        putLong("MY_TOKEN_DATE", dateMissing)
                        apply()
                    }
                    // Runs after apply(), which updates the in-memory preferences at once, so the
                    // interceptor already sends the new token on this follow-up request.
                    getUpdatePriority(listener)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.AccessToken>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Asks the server how urgently this app version should be updated, sending the version code,
     * the platform and the user. A stored UserId of -1 means nobody is logged in and becomes null
     * instead of the text "-1".
     */
    private fun getUpdatePriority(listener: Listener<Any>?) {
        var user: String? = preferences.getInt("UserId", -1).toString()
        if (user == (-1).toString())
            user = null
        val call = apiInterface.getUpdatePriority(backendInstance.getVersionCode(), "android", user)
        call.enqueue(object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    val result = response.body()!!
                    Log.d("BO", "Update priority: $result")
                    Log.d("UpdatePriorityService", "successful")
                    // The Int is handed on unchanged; its meaning is set by the server.
                    listener?.onResponse(result)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Fetches the store link and saves it under STORE_LINK. No listener is taken, so callers read
     * the preference later.
     */
    fun getStoreLink() {
        val call = apiInterface.getStoreLink("android")
        call.enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    var link: String? = null
                    if (response.body()!!.has("android_link"))
                        link = response.body()!!.get("android_link").asString
                    // A missing key or an empty value leaves any previously stored link in place.
                    if (link != null && link.isNotEmpty())
                        preferences.edit().putString("STORE_LINK", link).apply()
                    Log.d("StoreLinkService", "successful")
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * Asks the server for the store link, as getStoreLink does, and answers the listener with it
     * (null when the server has none) or with "error" when the server can't be reached.
     */
    fun checkApiConnection(listener: Listener<Any>?) {
        val call = apiInterface.getStoreLink("android")
        call.enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.isSuccessful) {
                    val link = response.body()?.get("android_link")?.takeUnless { it.isJsonNull }?.asString
                    if (!link.isNullOrEmpty())
                        preferences.edit().putString("STORE_LINK", link).apply()
                    listener?.onResponse(link)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    enum class EventEntity { Image }

    enum class EventAction { View }

    /**
     * Records that an entity was acted on (count times), identified by value, in the app's analytics.
     */
    fun sendEventAnalytics(entity: EventEntity, action: EventAction, value: String?, count: Int) {
        Analytics.trackEvent(entity.name, mapOf("Action" to action.name, "Value" to (value ?: ""), "Count" to count.toString()))
    }

    /**
     * Sends a free-text submission for a theme. The theme is stripped of accents before it goes
     * into the request, so "Informações" becomes "Informacoes". The stored language defaults to
     * "en" here, unlike getCurrentLanguage, which defaults to "pt".
     */
    fun postInfo(themeToParse: String, answersToSend: String, listener: Listener<Any>?) {
        val theme = stripAccents(themeToParse)
        val obj = JsonObject().apply {
            // The title carries the installed version code, for example "android (42)".
            addProperty("TITLE", "android (" + getVersionCode(backendInstance.context) + ")")
            addProperty("LANGUAGE", preferences.getString("Language", "en"))
            addProperty("DESCRIPTION", answersToSend)
            addProperty("TAG", preferences.getString("Language", "en"))
        }
        val call = apiInterface.postInfo(theme, obj)
        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    Log.d("postInfoService", "successful")
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Falls back to 1 when the package cannot be found, so callers always get a usable number.
     */
    fun getVersionCode(context: Context): Int {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            1
        }
    }

    /**
     * Registers the push token with the server. user_id is added only when a user is logged in,
     * that is when UserId is not -1; event_id 22 and employee_id 78 are the same fixed values sent
     * by the like, dislike and comment calls below.
     */
    fun postNotificationToken(refreshedToken: String) {
        val obj = JsonObject()
        val currentUserId = preferences.getInt("UserId", -1)
        if (currentUserId != -1)
            obj.addProperty("user_id", currentUserId)
        obj.addProperty("event_id", 22)
        obj.addProperty("token", refreshedToken)
        obj.addProperty("platform", "android")
        obj.addProperty("employee_id", 78)
        obj.addProperty("LANGUAGE", preferences.getString("Language", "pt"))
        Log.d("Backoffice", "JSON " + obj.toString())
        val call = apiInterface.postNotificationToken(obj)
        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    Log.d("postNotCode", "notification code sent")
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * Reports which notifications were read. DeviceToken is always added, and when
     * NotificationCode is unset Gson's addProperty stores a JSON null for it. The ids are copied
     * into a JSON array in the given order, and an empty array still sends an empty Notifications
     * list.
     */
    fun postNotificationReadReport(notificationIds: IntArray) {
        val obj = JsonObject()
        val currentUserId = preferences.getInt("UserId", -1)
        if (currentUserId != -1)
            obj.addProperty("User_id", currentUserId)
        obj.addProperty("Emp_id", 78)//id empresa
        obj.addProperty("DeviceToken", preferences.getString("NotificationCode", null))
        val ids = JsonArray()
        for (n in notificationIds)
            ids.add(n)
        obj.add("Notifications", ids)
        val call = apiInterface.postNotificationReadReport(obj)
        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    Log.d("reportSent", "Report sent")
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * Sends the same body as the read report, except that DeviceToken is left out entirely when no
     * notification code is stored.
     */
    fun postNotificationDeliveryReport(notificationIds: IntArray) {
        val obj = JsonObject()
        val currentUserId = preferences.getInt("UserId", -1)
        if (currentUserId != -1)
            obj.addProperty("User_id", currentUserId)
        obj.addProperty("Emp_id", 78)//id empresa
        val notCode = preferences.getString("NotificationCode", null)
        if (notCode != null)
            obj.addProperty("DeviceToken", notCode)
        val ids = JsonArray()
        for (n in notificationIds)
            ids.add(n)
        obj.add("Notifications", ids)
        val call = apiInterface.postNotificationDeliveryReport(obj)
        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    Log.d("DeliveryReportSent", "Report sent")
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * Loads past notifications for this device's push token; the listener gets the list.
     */
    fun getNotificationHistory(listener: Listener<Any>?) {
        val deviceToken = preferences.getString("NotificationCode", null)
        apiInterface.getNotificationHistory(deviceToken).enqueue(object : Callback<List<APIInterface.NotificationObj>> {
            override fun onResponse(call: Call<List<APIInterface.NotificationObj>>, response: Response<List<APIInterface.NotificationObj>>) {
                if (response.isSuccessful) {
                    listener?.onResponse(response.body()!!)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<List<APIInterface.NotificationObj>>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * On success stores the account in preferences. The name and email come from the request
     * object under the keys "Name" and "Email", while the id, picture, visibility and trace come
     * from the server's reply.
     */
    fun registerUser(listener: Listener<Any>?, user: JsonObject) {
        val call = apiInterface.registerUser(user)
        call.enqueue(object : Callback<APIInterface.User> {
            override fun onResponse(call: Call<APIInterface.User>, response: Response<APIInterface.User>) {
                if (response.isSuccessful) {
                    val editor = preferences.edit()
                    editor.putString("Username", user.get("Name").asString)
                    editor.putString("Email", user.get("Email").asString)
                    val userFromService = response.body()!!
                    try {
                        editor.putInt("UserId", userFromService.user_id)
                        editor.putString("ProfilePicture", userFromService.picture)
                        editor.putBoolean("IsPublic", userFromService.isPublic)
                        editor.putString("Trace", userFromService.trace)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    Log.d("registerUser BO", "successful")
                    // All values are committed in one apply, so readers never see a half-written
                    // profile, and only then is the listener told.
                    editor.apply()
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.User>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Logs a user in and copies the returned profile into preferences. Unlike registerUser, the
     * email is read from the request under the lowercase key "email".
     */
    fun loginUser(listener: Listener<Any>?, user: JsonObject) {
        val call = apiInterface.loginUser(user)
        call.enqueue(object : Callback<APIInterface.User> {
            override fun onResponse(call: Call<APIInterface.User>, response: Response<APIInterface.User>) {
                if (response.isSuccessful) {
                    val userId = response.body()!!.user_id
                    val editor = preferences.edit()
                    editor.putInt("UserId", userId)
                    editor.putString("Username", response.body()!!.name)
                    editor.putString("Email", user.get("email").asString)
                    editor.putString("ProfilePicture", response.body()!!.picture)
                    editor.putString("Trace", response.body()!!.trace)
                    editor.putString("Phone", response.body()!!.phone)
                    editor.putString("Option1", response.body()!!.opt1)
                    editor.putString("Option2", response.body()!!.opt2)
                    editor.putBoolean("IsPublic", response.body()!!.isPublic)

                    Log.d("loginUser BO", "successful")
                    editor.apply()
                    listener?.onResponse(null)
                    // Runs after the listener has been told, so the caller carries on before the
                    // user's likes have been reloaded.
                    getUserLikes(userId)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.User>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Replaces the local like table with the server's list for this user. The table is emptied
     * first, then each id in AGENDAS is stored as a "Calendar" like and each id in INFOS as an
     * "Info" like; for example {AGENDAS:[4,9], INFOS:[2]} leaves three rows. The rows are written
     * on the callback thread, not on a background one.
     */
    fun getUserLikes(userId: Int) {
        val call = apiInterface.getUserLikes(userId)
        call.enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    try {
                        TableUtils.clearTable(database.connectionSource, UserLike::class.java)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    Log.i("UserLikes", response.body()!!.toString())

                    val json = response.body()!!
                    val agendas = json.getAsJsonArray("AGENDAS")
                    val infos = json.getAsJsonArray("INFOS")

                    for (agenda in agendas) {
                        database.userLikesDao.create(UserLike(agenda.asInt, "Calendar", userId))
                    }

                    for (info in infos) {
                        database.userLikesDao.create(UserLike(info.asInt, "Info", userId))
                    }
                    Log.d("ServiceUserLikes", "successful")
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * Fetches user coordinates and hands the raw JSON array to the listener without storing it.
     */
    fun getUserCoords(listener: Listener<Any>?) {
        val call = apiInterface.getUserCoords()
        call.enqueue(object : Callback<JsonArray> {
            override fun onResponse(call: Call<JsonArray>, response: Response<JsonArray>) {
                if (response.isSuccessful) {
                    Log.d("URL", "" + response.raw().request().url())
                    if (response.isSuccessful) {
                        listener?.onResponse(response.body())
                    }
                    Log.d("UserCoordsService", "successful")
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<JsonArray>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * The like and dislike calls for info and agenda items all send this same body and differ only
     * in the endpoint. The item's id goes under info_id even for agenda items, and the server's
     * Int reply is passed to the listener.
     */
    fun postItemLike(listener: Listener<Any>?, userId: Int, item: Item) {
        val obj = JsonObject().apply {
            addProperty("user_id", userId)
            addProperty("event_id", 22)
            addProperty("employee_id", 78)
            addProperty("info_id", item.id)
        }
        Log.d("Backoffice", "JSON " + obj.toString())
        val call = apiInterface.postItemLike(obj)
        call.enqueue(object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {
                if (response.isSuccessful) {
                    listener?.onResponse(response.body())

                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Same body as postItemLike, sent to the agenda like endpoint.
     */
    fun postAgendaLike(listener: Listener<Any>?, userId: Int, item: Item) {
        val obj = JsonObject().apply {
            addProperty("user_id", userId)
            addProperty("event_id", 22)
            addProperty("employee_id", 78)
            addProperty("info_id", item.id)
        }
        Log.d("Backoffice", "JSON " + obj.toString())
        val call = apiInterface.postAgendaLike(obj)
        call.enqueue(object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {
                if (response.isSuccessful) {
                    listener?.onResponse(response.body())
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    fun postItemDislike(listener: Listener<Any>?, userId: Int, item: Item) {
        val obj = JsonObject().apply {
            addProperty("user_id", userId)
            addProperty("event_id", 22)
            addProperty("employee_id", 78)
            addProperty("info_id", item.id)
        }
        Log.d("Backoffice", "JSON " + obj.toString())
        val call = apiInterface.postItemDislike(obj)
        call.enqueue(object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {
                if (response.isSuccessful) {
                    listener?.onResponse(response.body())
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    fun postAgendaDislike(listener: Listener<Any>?, userId: Int, item: Item) {
        val obj = JsonObject().apply {
            addProperty("user_id", userId)
            addProperty("event_id", 22)
            addProperty("employee_id", 78)
            addProperty("info_id", item.id)
        }
        Log.d("Backoffice", "JSON " + obj.toString())
        val call = apiInterface.postAgendaDislike(obj)
        call.enqueue(object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {
                if (response.isSuccessful) {
                    listener?.onResponse(response.body())
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Fetches the report for an info item and passes the parsed APIInterface.Report on. Errors go
     * to serverError with a null listener, so on failure the caller is not called back; the
     * calendar, comment and rating fetches below do the same.
     */
    fun getInfoReport(listener: Listener<Any>?, itemId: Int) {
        val call = apiInterface.getInfoReport(itemId)
        call.enqueue(object : Callback<APIInterface.Report> {
            override fun onResponse(call: Call<APIInterface.Report>, response: Response<APIInterface.Report>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    listener?.onResponse(response.body()!!)
                    Log.d("GetInfoReportService", "successful")
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<APIInterface.Report>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * Calendar counterpart of getInfoReport, with the same callback rules.
     */
    fun getCalendarReport(listener: Listener<Any>?, id: Int) {
        val call = apiInterface.getCalendarReport(id)
        call.enqueue(object : Callback<APIInterface.Report> {
            override fun onResponse(call: Call<APIInterface.Report>, response: Response<APIInterface.Report>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    listener?.onResponse(response.body()!!)
                    Log.d("GetAgendaReportService", "successful")
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<APIInterface.Report>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * Loads comments on an info item, sending the current user id as a string, or null when nobody
     * is logged in. The untyped body goes straight to the listener.
     */
    fun getInfoComments(listener: Listener<Any>?, itemId: Int) {
        var user: String? = preferences.getInt("UserId", -1).toString()
        if (user == (-1).toString())
            user = null
        val call = apiInterface.getInfoComments(itemId, user)
        call.enqueue(object : Callback<List<APIInterface.Comment>> {
            override fun onResponse(call: Call<List<APIInterface.Comment>>, response: Response<List<APIInterface.Comment>>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    listener?.onResponse(response.body()!!)
                    Log.d("GetInfoCommentsService", "successful")
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<List<APIInterface.Comment>>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * Calendar counterpart of getInfoComments, with the same handling of a missing user.
     */
    fun getCalendarComments(listener: Listener<Any>?, itemId: Int) {
        var user: String? = preferences.getInt("UserId", -1).toString()
        if (user == (-1).toString())
            user = null
        val call = apiInterface.getCalendarComments(itemId, user)
        call.enqueue(object : Callback<List<APIInterface.Comment>> {
            override fun onResponse(call: Call<List<APIInterface.Comment>>, response: Response<List<APIInterface.Comment>>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    listener?.onResponse(response.body()!!)
                    Log.d("GetAgendaCommentsServi", "successful")
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<List<APIInterface.Comment>>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * Fetches ratings for an info item; getRatingsAgenda does the same for agenda items. The
     * untyped body goes straight to the listener.
     */
    fun getRatingsInfo(listener: Listener<Any>?, itemId: Int) {
        val call = apiInterface.getRatingsInfo(itemId)
        call.enqueue(object : Callback<List<APIInterface.Rating>> {
            override fun onResponse(call: Call<List<APIInterface.Rating>>, response: Response<List<APIInterface.Rating>>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    listener?.onResponse(response.body()!!)
                    Log.d("GetRatingsService", "successful")
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<List<APIInterface.Rating>>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    fun getRatingsAgenda(listener: Listener<Any>?, itemId: Int) {
        val call = apiInterface.getRatingsAgenda(itemId)
        call.enqueue(object : Callback<List<APIInterface.Rating>> {
            override fun onResponse(call: Call<List<APIInterface.Rating>>, response: Response<List<APIInterface.Rating>>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    listener?.onResponse(response.body()!!)
                    Log.d("GetRatingsService", "successful")
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<List<APIInterface.Rating>>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * Builds an APIInterface.Comment and posts it. The Int reply is dropped and the listener gets
     * null on success.
     */
    fun postInfoComment(listener: Listener<Any>?, userId: Int, itemId: Int, text: String) {
        val comment = APIInterface.Comment().apply {
            user_id = userId
            this.itemId = itemId
            this.text = text
        }
        val call = apiInterface.postInfoComment(comment)
        call.enqueue(object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {
                if (response.isSuccessful) {
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Agenda counterpart of postInfoComment, built from the same Comment type.
     */
    fun postCalendarComment(listener: Listener<Any>?, userId: Int, itemId: Int, text: String) {
        val comment = APIInterface.Comment().apply {
            user_id = userId
            this.itemId = itemId
            this.text = text
        }
        val call = apiInterface.postCalendarComment(comment)
        call.enqueue(object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {
                if (response.isSuccessful) {
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Deletes a comment, passing both the comment id and the user id; the Int reply is dropped and
     * the listener gets null on success.
     */
    fun deleteInfoComment(listener: Listener<Any>?, commentId: Int, userId: Int) {
        val call = apiInterface.deleteInfoComment(commentId, userId)
        call.enqueue(object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {
                if (response.isSuccessful) {
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    fun deleteCalendarComment(listener: Listener<Any>?, commentId: Int, userId: Int) {
        val call = apiInterface.deleteCalendarComment(commentId, userId)
        call.enqueue(object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {
                if (response.isSuccessful) {
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Posts a rating for an info item and passes the server's Int reply to the listener;
     * postItemRatingAgenda is the agenda counterpart.
     */
    fun postItemRatingInfo(listener: Listener<Any>?, userId: Int, itemid: Int, ratingNum: Int) {
        val rating = APIInterface.Rating().apply {
            user_id = userId
            itemId = itemid
            this.rating = ratingNum
        }
        val call = apiInterface.postRatingInfo(rating)
        call.enqueue(object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {
                if (response.isSuccessful) {
                    listener?.onResponse(response.body()!!)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    fun postItemRatingAgenda(listener: Listener<Any>?, userId: Int, itemid: Int, ratingNum: Int) {
        val rating = APIInterface.Rating().apply {
            user_id = userId
            itemId = itemid
            this.rating = ratingNum
        }
        val call = apiInterface.postRatingAgenda(rating)
        call.enqueue(object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {
                if (response.isSuccessful) {
                    listener?.onResponse(response.body()!!)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Loads one page of posts by the current user, nRows per page. When nobody is logged in, null
     * is sent as the user id.
     */
    fun getFeedByUser(listener: Listener<Any>?, page: Int, nRows: Int) {
        var userId: String? = preferences.getInt("UserId", -1).toString()
        if (userId == (-1).toString())
            userId = null
        val call = apiInterface.getUserPostsFromUser(userId, page, nRows)
        call.enqueue(object : Callback<List<APIInterface.FeedElement>> {
            override fun onResponse(call: Call<List<APIInterface.FeedElement>>, response: Response<List<APIInterface.FeedElement>>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    val posts = response.body()!!
                    Log.d("URL", "" + response.raw().request().url())
                    listener?.onResponse(posts)
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<List<APIInterface.FeedElement>>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * Loads one page of the general feed. A logged-in user goes through the overload that also
     * takes the id; otherwise the overload with only page and size is called.
     */
    fun getFeedPosts(listener: Listener<Any>?, page: Int, nRows: Int) {
        var userId: String? = preferences.getInt("UserId", -1).toString()
        if (userId == (-1).toString())
            userId = null
        val call: Call<List<APIInterface.FeedElement>>
        if (userId != null)
            call = apiInterface.getUserPosts(userId, page, nRows)
        else
            call = apiInterface.getUserPosts(page, nRows)
        call.enqueue(object : Callback<List<APIInterface.FeedElement>> {
            override fun onResponse(call: Call<List<APIInterface.FeedElement>>, response: Response<List<APIInterface.FeedElement>>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    val posts = response.body()!!
                    Log.d("URL", "" + response.raw().request().url())
                    listener?.onResponse(posts)
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<List<APIInterface.FeedElement>>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * Sends a like for postId by userId. The listener gets null on success and nothing on failure.
     */
    fun likePost(postId: Int, userId: Int, listener: Listener<Any>?) {
        val call = apiInterface.likePosts(postId, userId)
        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * Deletes a post on behalf of userId; the listener gets null on success only.
     */
    fun deletePost(postId: Int, userId: Int, listener: Listener<Any>?) {
        val call = apiInterface.deleteFeedPost(postId, userId)
        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, null)

                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * Mirror of likePost for the dislike endpoint.
     */
    fun dislikePost(postId: Int, userId: Int, listener: Listener<Any>?) {
        val call = apiInterface.dislikePosts(postId, userId)
        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, null)

                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * Comments on a post. The user id, the text and employee_id 78 go in the JSON body, and the
     * post id is passed as a separate call argument.
     */
    fun commentPost(postId: Int, userId: Int, text: String, listener: Listener<Any>?) {
        val obj = JsonObject()
        try {
            obj.addProperty("user_id", userId)
            obj.addProperty("text", text)
            obj.addProperty("employee_id", 78)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val call = apiInterface.commentPosts(postId, obj)
        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    Log.d("URL", "" + response.raw().request().url())
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, null)

                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * Sends an edited post body supplied by the caller. Four of its fields are logged first;
     * Gson's get returns null for a missing key, which the string template prints as "null".
     */
    fun editPost(postId: Int, userId: Int, jsonObject: JsonObject, listener: Listener<Any>?) {
        val url = "https://backoffice.example/api/Feed/EditFeedPost?event_id=22&user_id=$userId&post_id=$postId"
        try {
            Log.e("BO", "POST $url ${jsonObject.get("employee_id")} ${jsonObject.get("user_id")} ${jsonObject.get("text")} ${jsonObject.get("photo")}")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val call = apiInterface.postEdit(jsonObject, postId, userId)
        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    Log.d("URL", "" + response.raw().request().url())
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, null)

                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * Creates a new post. employee_id and user_id are added to the caller's own JsonObject, so
     * that object is changed, and user_id is -1 when nobody is logged in. The reply JsonObject
     * goes to the listener, and null when the post fails.
     */
    fun addNewPost(jsonObject: JsonObject, listener: Listener<Any>?) {
        try {
            jsonObject.addProperty("employee_id", 78)
            jsonObject.addProperty("user_id", preferences.getInt("UserId", -1))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        try {
            Log.e("BO", "POST https://backoffice.example/api/Feed/PostFeedPost/22 ${jsonObject.get("employee_id")} ${jsonObject.get("user_id")} ${jsonObject.get("text")} ${jsonObject.get("photo")}")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val call = apiInterface.postNewPublish(jsonObject)
        call.enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    val post = response.body()!!
                    Log.d("URL", "" + response.raw().request().url())
                    listener?.onResponse(post)
                } else {
                    serverError(call, response, null)
                    listener?.onResponse(null)

                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                clientError(t, null)
                listener?.onResponse(null)
            }
        })
    }


    /**
     * Incremental calendar sync. It requests pages of changes since the LastCalendarUpdate
     * watermark, upserts each item, deletes the listed ids, and saves the server's date as the new
     * watermark only after the last page. With isClassification set, the final step continues to
     * getTrials instead of notifying the listener, starting the chain of trials, countries,
     * participants and rounds.
     */
    fun getCalendar(listener: Listener<Any>?, page: Int, nRows: Int, isClassification: Boolean = false) {
        // Until a full sync has succeeded the key is absent, and a fixed early default date is
        // sent, which asks for everything.
        val date = preferences.getString("LastCalendarUpdate", "2004-02-11T00:00:00.000Z")
        val lang = getCurrentLanguage()
        val call = apiInterface.getCalendar(date, page, RECORDS, lang)
        call.enqueue(object : Callback<APIInterface.CalendarUpdates> {
            override fun onResponse(call: Call<APIInterface.CalendarUpdates>, response: Response<APIInterface.CalendarUpdates>) {
                if (response.isSuccessful) {
                    val items = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    for (item in items) {
                        // parseDate has to run before the write because it fills the time and
                        // display fields that are stored with the item.
                        parseDate(item)
                        writeItemToDatabase(item)
                    }

                    //delete
                    try {
                        for (item in response.body()!!.deletes)
                            database.calendarDao.deleteById(item.id)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    // A full page means more may follow: with nRows 100, a page of 100 items
                    // fetches page+1, while a page of 37 ends the sync. Because the watermark is
                    // saved only at the end, every page uses the same start date, and an
                    // interrupted sync repeats from the old date next time.
                    if (items.size >= nRows) getCalendar(listener, page + 1, nRows, isClassification)
                    else {
                        preferences.edit().putString("LastCalendarUpdate", response.body()!!.date).apply()

                        if (isClassification) {
                            getTrials(listener, FIRST_PAGE, RECORDS, isClassification)
                        } else {
                            listener?.onResponse(null)
                        }
                        Log.d("CalendarService", "successful")
                    }
                } else {
                    // Any error ends the chain, and the listener gets the error body instead of
                    // null.
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.CalendarUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Syncs subcategories for one theme. Each theme keeps its own watermark under
     * "LastInfoSubcategory" followed by the accent-free theme, so themes sync independently.
     */
    fun getSubcategories(listener: Listener<Any>?, themeToParse: String, page: Int, nRows: Int) {
        val theme = stripAccents(themeToParse)
        val date = preferences.getString("LastInfoSubcategory$theme", "2004-02-11T00:00:00.000Z")
        val lang = getCurrentLanguage()
        val call = apiInterface.getSubcategories(date, theme, page, nRows, lang)
        call.enqueue(object : Callback<APIInterface.SubcategoriesUpdates> {
            override fun onResponse(call: Call<APIInterface.SubcategoriesUpdates>, response: Response<APIInterface.SubcategoriesUpdates>) {
                if (response.isSuccessful) {
                    val subcategories = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    for (subcategory in subcategories) {
                        // The theme is set on every row before it is parsed and stored.
                        subcategory.setTheme(theme)
                        parseDate(subcategory)
                        writeItemToDatabase(subcategory)
                    }

                    //delete
                    try {
                        for (item in response.body()!!.deletes)
                                database.subcategoryDao.deleteById(item.id)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    // The already stripped theme is passed on; stripping it again changes nothing.
                    if (subcategories.size >= nRows) getSubcategories(listener, theme, page + 1, nRows)
                    else {
                        preferences.edit().putString("LastInfoSubcategory$theme", response.body()!!.date).apply()
                        listener?.onResponse(null)
                        Log.d("InfoCategoriesService", "$theme successful")
                    }

                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.SubcategoriesUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Uses the same paging and watermark scheme as getSubcategories, keyed per theme under
     * "LastInfo" plus the theme, and writes info items. resetUpdatesDate clears both families of
     * keys because both start with "LastInfo".
     */
    fun getInfos(listener: Listener<Any>?, themeToParse: String, page: Int, nRows: Int) {
        val theme = stripAccents(themeToParse)
        val date = preferences.getString("LastInfo$theme", "2004-02-11T00:00:00.000Z")
        val lang = getCurrentLanguage()
        val call = apiInterface.getInfos(date, theme, page, nRows, lang)
        call.enqueue(object : Callback<APIInterface.InfoUpdates> {
            override fun onResponse(call: Call<APIInterface.InfoUpdates>, response: Response<APIInterface.InfoUpdates>) {
                if (response.isSuccessful) {
                    val items = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    for (item in items) {
                        parseDate(item)
                        writeItemToDatabase(item)
                    }

                    //delete
                    try {
                        for (item in response.body()!!.deletes)
                            database.infoDao.deleteById(item.id)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (items.size >= nRows) getInfos(listener, theme, page + 1, nRows)
                    else {
                        preferences.edit().putString("LastInfo$theme", response.body()!!.date).apply()
                        listener?.onResponse(null)
                    }

                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.InfoUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Syncs highlight items, optionally filtered by tag, into the same info table as getInfos,
     * with a watermark per tag: LastHighlights followed by the tag, if any.
     */
    fun getHighlights(listener: Listener<Any>?, tag: String?, page: Int, nRows: Int) {
        val date = preferences.getString("LastHighlights" + (tag ?: ""), "2004-02-11T00:00:00.000Z")
        val lang = getCurrentLanguage()
        val call = apiInterface.getHighlights(date, tag, page, nRows, lang)
        call.enqueue(object : Callback<APIInterface.InfoUpdates> {
            override fun onResponse(call: Call<APIInterface.InfoUpdates>, response: Response<APIInterface.InfoUpdates>) {
                if (response.isSuccessful) {
                    val items = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    for (item in items) {
                        parseDate(item)
                        writeItemToDatabase(item)
                    }

                    //    delete
                    try {
                        for (item in response.body()!!.deletes)
                            database.infoDao.deleteById(item.id)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (items.size >= nRows) getHighlights(listener, tag, page + 1, nRows)
                    else {
                        preferences.edit().putString("LastHighlights" + (tag ?: ""), response.body()!!.date).apply()
                        listener?.onResponse(null)
                        Log.d("HighlightsService", "successful")
                    }

                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.InfoUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Syncs rounds one round number at a time, always from the fixed early date, so every run
     * fetches all rounds again rather than only changes. Within a round it pages while pages are
     * full, then moves on to the next round number. Items are written without parseDate.
     */
    fun getRounds(listener: Listener<Any>?, page: Int, nRows: Int, roundNumber: Int = 1) {
        val date = "2004-02-11T00:00:00.000Z"
        val call = apiInterface.getRounds(date, page, nRows, roundNumber)
        call.enqueue(object : Callback<APIInterface.RoundUpdates> {
            override fun onResponse(call: Call<APIInterface.RoundUpdates>, response: Response<APIInterface.RoundUpdates>) {
                if (response.isSuccessful) {
                    val items = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    for (item in items) writeRoundsToDatabase(item)

                    //delete
                    try {
                        for (item in response.body()!!.deletes)
                            database.roundDao.deleteById(item.id)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (items.size >= nRows) getRounds(listener,page + 1, nRows, roundNumber)
                    else {
                        // Moves on to the next round number from its first page. The loop stops
                        // only when the server answers a round number with an error.
                        getRounds(listener, FIRST_PAGE, nRows, roundNumber + 1)
                    }

                } else {
                    try {
                        // A 404 after the first round means there are no more rounds
                        if (response.code() == 404) {
                            // Example: rounds 1 to 3 exist, so after round 3 the request for round
                            // 4 gets 404 and the listener gets null, which means success. A 404
                            // for round 1 is treated as an error, and its body is passed on.
                            if (roundNumber == 1) {
                                val errorBody = response.errorBody()!!.string()
                                Log.d("Error ", call.request().url().toString() + "\n\t" + errorBody)
                                listener?.onResponse(errorBody)
                            } else {
                                listener?.onResponse(null)
                                Log.d("RoundsService", "successful")
                            }

                        } else if (response.code() == 401){
                            // Same 401 handling as serverError: a new token is requested with no
                            // listener, and the error body is still delivered without retrying the
                            // request.
                            getTokenFromService(null)
                            val errorBody = response.errorBody()!!.string()
                            Log.d("Error ", call.request().url().toString() + "\n\t" + errorBody)
                            listener?.onResponse(errorBody)

                        } else{
                            val errorBody = response.errorBody()!!.string()
                            Log.d("Error ", call.request().url().toString() + "\n\t" + errorBody)
                            listener?.onResponse(errorBody)
                        }

                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }

            override fun onFailure(call: Call<APIInterface.RoundUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Syncs points of interest with the shared paging and watermark scheme, using the
     * LastPointsUpdate watermark.
     */
    fun getInterestPoints(listener: Listener<Any>?, page: Int, nRows: Int) {
        val date = preferences.getString("LastPointsUpdate", "2004-02-11T00:00:00.000Z")
        val lang = getCurrentLanguage()
        val call = apiInterface.getInterestPoints(date, page, nRows, lang)
        call.enqueue(object : Callback<APIInterface.InterestPointsUpdates> {
            override fun onResponse(call: Call<APIInterface.InterestPointsUpdates>, response: Response<APIInterface.InterestPointsUpdates>) {
                if (response.isSuccessful) {
                    val points = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    for (point in points) {
                        parseDate(point)
                        writeItemToDatabaseInterestPoint(point)
                    }

                    //delete
                    try {
                        for (item in response.body()!!.deletes)
                            database.interestPointsDao.deleteById(item.id)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (points.size >= nRows) getInterestPoints(listener, page + 1, nRows)
                    else {
                        preferences.edit().putString("LastPointsUpdate", response.body()!!.date).apply()
                        listener?.onResponse(null)
                        Log.d("InterestPointsService", "successful")
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.InterestPointsUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Replaces all PARAMS_ preferences with the server's parameter list. Every existing key that
     * starts with PARAMS_ is removed first, so parameters the server no longer sends disappear.
     */
    fun getParamsItem(listener: Listener<Any>?) {
        val call = apiInterface.getParamsItem()
        call.enqueue(object : Callback<JsonArray> {
            override fun onResponse(call: Call<JsonArray>, response: Response<JsonArray>) {
                if (response.isSuccessful) {
                    val items = response.body()!!
                    Log.d("URL", "" + response.raw().request().url())
                    val values = preferences.all
                    for ((key) in values) {
                        if (key.startsWith("PARAMS_")) {
                            preferences.edit().remove(key).apply()
                        }
                    }
                    for (i in 0 until items.size()) {
                        val item = response.body()!![i].asJsonObject

                        // Entries whose VALUE is JSON null are skipped and leave no key.
                        // THEME_NAME is upper-cased into the key, so "news" with value "x" is
                        // stored as PARAMS_NEWS = "x".
                        if (!item.get("VALUE").isJsonNull) {
                            Log.d("PREF", "" + item.get("THEME_NAME").asString.toUpperCase())
                            val editor = preferences.edit()
                            editor.putString("PARAMS_" + item.get("THEME_NAME").asString.toUpperCase(), item.get("VALUE").asString).apply()
                        }
                    }
                    listener?.onResponse(null)
                    Log.d("ParamsItemService", "successful")
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<JsonArray>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Syncs ads. It first posts the locally counted clicks and prints as a separate asynchronous
     * request, then pages through ad updates from the LastPublicityUpdate watermark. Only the
     * first page posts the counters.
     */
    fun getPublicity(listener: Listener<Any>?, page: Int, nRows: Int) {
        if (page == 0) postClicksAndPrintsOfPublicity(null)
        val date = preferences.getString("LastPublicityUpdate", "2004-02-11T00:00:00.000Z")
        // The stored WIDTH, default 1080, is sent with the request.
        val width = preferences.getInt("WIDTH", 1080)
        val call = apiInterface.getPublicity(date, width, page, nRows)
        call.enqueue(object : Callback<APIInterface.PublicityUpdates> {
            override fun onResponse(call: Call<APIInterface.PublicityUpdates>, response: Response<APIInterface.PublicityUpdates>) {
                if (response.isSuccessful) {
                    val publicities = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    for (publicity in publicities) {
                        // Any exception for one ad is swallowed, so the rest of the page is still
                        // processed and stored.
                        try {
                            fetchPublicityImages(publicity, publicity.sourceLink)
                            // autoClose is true only for a positive isAutoCloseTime; null, zero or
                            // a negative value give false.
                            publicity.autoClose = !(publicity.isAutoCloseTime == null || publicity.isAutoCloseTime <= 0)
                            database.publicityDao.createOrUpdate(publicity)
                        } catch (ignored: Exception) {
                        }
                    }

                    //delete
                    try {
                        for (item in response.body()!!.deletes)
                            database.publicityDao.deleteById(item.id)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (publicities.size >= nRows) getPublicity(listener, page + 1, nRows)
                    else {
                        preferences.edit().putString("LastPublicityUpdate", response.body()!!.date).apply()
                        listener?.onResponse(null)
                        Log.d("PublicityService", "successful")
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.PublicityUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Sets the ad's local file path from its id and the last dot-separated part of the link, then
     * starts the image load on a background thread. For example, id 5 with a link ending in
     * "banner.png" gives a file named image__publicity5.png in the private imageDir.
     */
    private fun fetchPublicityImages(item: Publicity, iconLink: String?) {
        if (iconLink != null) {
            // dropLastWhile removes empty trailing pieces, so for a link ending in a dot the
            // extension is the piece just before that dot.
            val extension = iconLink.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            item.pathToFile = getImageFilePathWithString("_publicity" + item.id,
                    extension[extension.size - 1])

            Needle.onBackgroundThread().execute { downloadImage(iconLink) }
        }
    }

    /**
     * For sticker images, computes the same path that writeImageToDB uses and downloads the bitmap
     * to it. The load starts on the main thread, which Glide's into() requires.
     */
    private fun fetchSelfiesImages(item: Image) {
        val iconLink = item.sourceLink
        if (iconLink != null) {
            val extension = iconLink.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            item.setPath(getImageFilePath(item.id, extension[extension.size - 1]))

            Needle.onMainThread().execute { downloadImageAndSave(iconLink, item.path) }
        }
    }

    /**
     * Reports each stored ad's print and click counts along with the user id, the platform and a
     * UTC timestamp. After the server accepts the report the reported counts are taken off every
     * ad's counters, so the next report carries only counts made since then. With no stored ads an
     * empty ADS array is sent.
     */
    fun postClicksAndPrintsOfPublicity(listener: Listener<Any>?) {
        val obj = JsonObject()
        val ads = JsonArray()
        try {
            val publicities = database.publicityDao.queryForAll()
            val currentUserId = preferences.getInt("UserId", -1)
            for (publicity in publicities) {
                val ad = JsonObject()
                ad.addProperty("ID", publicity.id)
                ad.addProperty("PRINTS", publicity.numberOfPrints)
                ad.addProperty("CLICKS", publicity.numberOfClicks)
                ads.add(ad)
            }

            obj.addProperty("EVENT_ID", 22)
            obj.addProperty("USER_ID", currentUserId)
            // Setting UTC again on the shared formatter makes CREATED_ON a UTC time whatever state
            // the formatter was left in.
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            obj.addProperty("CREATED_ON", dateFormat.format(Date()))
            obj.addProperty("PLATFORM", "android")
            obj.add("ADS", ads)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val call = apiInterface.postPublicityClicksAndImpressions(obj)
        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    Log.d("PostPublicityService", "successful")
                    val publicities = database.publicityDao.queryForAll()
                    for (publicity in publicities) {
                        val sent = ads.map { it.asJsonObject }.find { it.get("ID").asInt == publicity.id } ?: continue
                        // An ad the sync has stored again since the report starts from zero.
                        publicity.numberOfClicks = maxOf(0, publicity.numberOfClicks - sent.get("CLICKS").asInt)
                        publicity.numberOfPrints = maxOf(0, publicity.numberOfPrints - sent.get("PRINTS").asInt)
                        database.publicityDao.createOrUpdate(publicity)
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Uploads a new profile picture as Base64 and stores the returned string as ProfilePicture.
     * UserId defaults to 0 here, not to -1 as in most other methods.
     */
    fun updateUserPhoto(listener: Listener<Any>?, imageBase64: String) {
        val id = preferences.getInt("UserId", 0)

        val obj = JsonObject().apply {
            addProperty("USER_ID", id)
            addProperty("PICTURE", imageBase64)
        }
        val call = apiInterface.updateUserPhoto(obj)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    val photo = response.body()!!
                    val editor = preferences.edit()
                    editor.putString("ProfilePicture", photo)
                    editor.apply()
                    Log.d("UpdateUserPhotoService", "successful")
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Sends profile changes for the stored user and copies the server's version of each field
     * back, so the local preferences match what the server returned.
     */
    fun updateUser(user: JsonObject, listener: Listener<Any>?) {
        val userId = preferences.getInt("UserId", 0)
        val call = apiInterface.updateUser(userId, user)
        call.enqueue(object : Callback<APIInterface.User> {
            override fun onResponse(call: Call<APIInterface.User>, response: Response<APIInterface.User>) {
                if (response.isSuccessful) {
                    val updatedUser = response.body()!!
                    val editor = preferences.edit()

                    editor.putString("Username", updatedUser.name)
                    editor.putString("Email", updatedUser.email)
                    editor.putString("Phone", updatedUser.phone)
                    editor.putString("Option1", updatedUser.opt1)
                    editor.putString("Option2", updatedUser.opt2)
                    editor.putBoolean("IsPublic", updatedUser.isPublic)
                    editor.apply()
                    Log.d("UpdateUserService", "successful")
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.User>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Fetches the user list and passes the untyped body to the listener without storing it.
     */
    fun getAllUsers(listener: Listener<Any>?) {
        val call = apiInterface.getAllUsers()
        call.enqueue(object : Callback<List<APIInterface.User>> {
            override fun onResponse(call: Call<List<APIInterface.User>>, response: Response<List<APIInterface.User>>) {
                if (response.isSuccessful) {
                    Log.d("GetAllUsersService", "successful")
                    listener?.onResponse(response.body()!!)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<List<APIInterface.User>>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Asks the server to start password recovery for the email; the listener gets null on success.
     */
    fun postForgotPassword(email: String, listener: Listener<Any>?) {
        val call = apiInterface.recoverPassword(email)
        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    Log.d("RecoverPasswordService", "successful")
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Stores a synced item off the calling thread. The item's existing image links are cleared
     * first, then the item is upserted with its images and join rows, in the branch that matches
     * its runtime type.
     */
    internal fun writeItemToDatabase(item: Item) {
        Needle.onBackgroundThread().execute(object : Runnable {
            override fun run() {
                try {
                    val images = item.images
                    // Clearing before writing means images removed on the server do not remain
                    // linked; the new list is then linked again.
                    database.clearItemImages(item, images)
                    if (item is CalendarItem) {
                        database.calendarDao.createOrUpdate(item)
                        for (image in images) {
                            writeImageToDB(image)
                            database.imageCalendarDao.createOrUpdate(ImageCalendar(item, image))
                        }
                    } else if (item is InfoItem) {
                        // Links the info item to its subcategory by id; the foreign auto-refresh
                        // resolves it on each read, whichever of the two was written first.
                        item.subCategoryItem = item.subcategoryId?.let { SubCategoryItem().apply { id = it } }
                        database.infoDao.createOrUpdate(item)
                        for (option in item.getOptions()) {
                            database.extraOptionDao.createOrUpdate(Option(item, option))
                        }
                        for (image in images) {
                            // Only images of FanCamStickers items are downloaded to disk here; the
                            // others are only recorded with their path.
                            if (item.category == "FanCamStickers") {
                                fetchSelfiesImages(image)
                            }
                            writeImageToDB(image)
                            database.imageInfoDao.createOrUpdate(ImageInfo(item, image))
                        }
                    } else if (item is TrialItem) {
                        database.trialDao.createOrUpdate(item)
                    }
                    // Checked outside the if/else chain above, so it runs whatever those branches
                    // did.
                    if (item is SubCategoryItem) {
                        database.subcategoryDao.createOrUpdate(item)
                    }
                } catch (e: SQLException) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Upserts a round on a background thread; rounds have no images or links to manage.
     */
    private fun writeRoundsToDatabase(item: RoundItem) {
        Needle.onBackgroundThread().execute(object : Runnable {
            override fun run() {
                try {
                    database.roundDao.createOrUpdate(item)
                } catch (e: SQLException) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Unlike writeItemToDatabase, the point is upserted first, and old image links are cleared
     * only when the new list is not empty, so an update that arrives with no images keeps the
     * stored ones.
     */
    private fun writeItemToDatabaseInterestPoint(interestPoint: InterestPoint) {
        Needle.onBackgroundThread().execute(object : Runnable {
            override fun run() {
                try {
                    database.interestPointsDao.createOrUpdate(interestPoint)
                    val images = interestPoint.images
                    if (!images.isEmpty()) {
                        database.clearItemImages(interestPoint, images)
                    }
                    for (image in images) {
                        writeImageToDB(image)
                        database.imageInterestPointsDao.createOrUpdate(ImageInterestPoint(interestPoint, image))
                    }
                } catch (e: SQLException) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Sets the image's local path from its id and link extension and upserts it. It runs on the
     * caller's thread, which in this class is always a background one. Example: id 12 with a link
     * ending in ".jpg" gives imageDir/image_12.jpg.
     */
    private fun writeImageToDB(image: Image) {
        val sourceLink = image.sourceLink
        val extension = sourceLink.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        image.path = getImageFilePath(image.id, extension[extension.size - 1])
        database.imageDao.createOrUpdate(image)
    }


    /**
     * Shared handling for HTTP error replies. A 401 starts a token refresh with no listener, so
     * later requests carry the new token, but the failed call is not repeated. The error body text
     * is logged with the URL and passed to the listener, so listeners get a String where success
     * gives null or data.
     */
    internal fun serverError(call: Call<*>, response: Response<*>, listener: Listener<Any>?) {
        try {
            // A rejected token request itself is not asked again, which would loop.
            if (response.code() == 401 && !call.request().url().encodedPath().endsWith("security/token")){
                getTokenFromService(null)
            }
            val errorBody = response.errorBody()!!.string()
            Log.d("Error ", call.request().url().toString() + "\n\t" + errorBody)
            listener?.onResponse(errorBody)
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Handles network and conversion failures: the stack trace is logged and the listener gets the
     * fixed string "error" instead of a server body.
     */
    internal fun clientError(t: Throwable, listener: Listener<Any>?) {
        t.printStackTrace()
        listener?.onResponse("error")
    }

    /**
     * Fills the derived date fields from the raw server timestamps. dateFormat.parse reads from
     * the start of the text and ignores whatever follows the pattern, so a suffix like ".000Z" is
     * skipped, and the time is read as UTC because of init. A ParseException is logged and leaves
     * the fields unset, and callers still write the item.
     */
    internal fun parseDate(item: Item) {
        try {
            if (item is CalendarItem) {
                val date = dateFormat.parse(item.startDateFromJson)
                item.beginTimeInMillis = date.time
                item.startDate = dayFormat.format(date)
                item.startHour = hourFormat.format(date)
                val time = item.time
                // Duration is given as HH:mm:ss
                val values = time.split(":")
                // Example: a duration of "01:30:15" gives 15 + 30*60 + 1*3600 = 5415 seconds, so
                // the end time is 5,415,000 ms after the start.
                val secs = (values[2].toInt() + values[1].toInt() * 60 + values[0].toInt() * 3600).toLong()
                item.endTimeInMillis = item.beginTimeInMillis + TimeUnit.MILLISECONDS.convert(secs, TimeUnit.SECONDS)
            } else if (item is InfoItem) {
                // Info items keep the creation day and hour, plus the day of the last update.
                val startDate = dateFormat.parse(item.createdOn)
                val endDate = dateFormat.parse(item.lastUpdate)
                item.startDate = dayFormat.format(startDate)
                item.startHour = hourFormat.format(startDate)
                item.lastDate = dayFormat.format(endDate)
            } else if (item is InterestPoint){
                val startDate = dateFormat.parse(item.createdOn)
                item.startDate = dayFormat.format(startDate)
                item.startHour = hourFormat.format(startDate)
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }

    }

    /**
     * Loads the image at screen size into Glide's caches, and DiskCacheStrategy.ALL keeps both the
     * original and the resized data. The future from submit() is not kept, so the result is never
     * read here. SCREEN_WIDTH and SCREEN_HEIGHT default to 1080 by 1920.
     */
    private fun downloadImage(url: String) {
        val width = preferences.getInt("SCREEN_WIDTH", 1080)
        val height = preferences.getInt("SCREEN_HEIGHT", 1920)

        Log.e("BO", "URL: $url Width: $width height: $height")

        Glide.with(backendInstance.context)
                .asBitmap()
                .load(url)
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                .submit(width, height)
    }

    /**
     * Loads the full-size bitmap and, once it is ready, writes it to path through
     * saveToInternalStorage on the callback thread.
     */
    private fun downloadImageAndSave(url: String, path: String) {
        Glide.with(backendInstance.context)
                .asBitmap()
                .load(url)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        val width = resource.width
                        val height = resource.height

                        Log.e("BO", "icon selfie path " + saveToInternalStorage(path, resource))

                        Log.e("BO", "Selfie Width: $width height: $height")

                    }
                })
    }

    /**
     * Both path helpers put files in the app-private imageDir, which getDir creates if it is
     * missing, named image_<id>.<extension>. This one takes a numeric id and the next one a string
     * id.
     */
    private fun getImageFilePath(id: Int, extension: String): String {
        val cw = ContextWrapper(backendInstance.context)
        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)
        val file = File(directory, "image_$id.$extension")
        return file.absolutePath
    }

    private fun getImageFilePathWithString(id: String, extension: String): String {
        val cw = ContextWrapper(backendInstance.context)
        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)
        val file = File(directory, "image_$id.$extension")
        return file.absolutePath
    }

    /**
     * Writes the bitmap to path at quality 100, as PNG when the text after the last dot is "png"
     * and as JPEG otherwise. A path with no dot gives the whole path as the extension, and so
     * JPEG. Errors are logged, and the absolute path is returned either way, so the return value
     * does not show that the file was written.
     */
    fun saveToInternalStorage(path: String, bitmapImage: Bitmap): String {
        val mypath = File(path)
        val extension = path.substring(path.lastIndexOf('.') + 1)

        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(mypath)
            if (extension == "png") {
                // Use the compress method on the BitMap object to write image to the OutputStream
                bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos)
            } else {
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // The stream is closed in its own try, so it is released even when compress threw.
            fos?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return mypath.absolutePath
    }

    /**
     * Forces full syncs by removing watermarks: every key starting with LastInfo, which covers the
     * info and subcategory keys of all themes, plus the calendar, points and participants keys
     * below. Trials, countries, teams, categories, classifications, highlights and publicity keep
     * their watermarks and stay incremental.
     */
    fun resetUpdatesDate() {
        val values = preferences.all
        for ((key) in values) {
            if (key.startsWith("LastInfo")) {
                preferences.edit().remove(key).apply()
            }
        }
        preferences.edit().apply {
            remove("LastCalendarUpdate")
            remove("LastBeaconsUpdate")
            remove("LastPointsUpdate")
            remove("LastRounds")
            remove("LastParticipantsUpdate")
            apply()
        }

    }

    //---------------------------------CLASSIFICATION---------------------------------------
    fun getTrials(listener: Listener<Any>?, page: Int, nRows: Int, isClassification: Boolean) {
        // Syncs trials with the shared scheme. With isClassification the end continues to
        // getCountries; otherwise the listener gets null.
        val date = preferences.getString("LastTrialsUpdate", "2004-02-11T00:00:00.000Z")
        val currentLanguage = getCurrentLanguage()
        val call = apiInterface.getTrials(date, page, nRows, currentLanguage)
        call.enqueue(object : Callback<APIInterface.TrialsUpdates> {
            override fun onResponse(call: Call<APIInterface.TrialsUpdates>, response: Response<APIInterface.TrialsUpdates>) {
                if (response.isSuccessful) {
                    val trials = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())

                    for (trial in trials) {
                        parseDate(trial)
                        writeItemToDatabase(trial)
                    }
                    //delete
                    try {
                        for (item in response.body()!!.deletes)
                            database.trialDao.deleteById(item.id)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (trials.size >= nRows) getTrials(listener, page + 1, nRows, isClassification)
                    else {
                        preferences.edit().putString("LastTrialsUpdate", response.body()!!.date).apply()
                        if (isClassification) {
                            getCountries(listener, FIRST_PAGE, RECORDS, isClassification)
                        } else {
                            listener?.onResponse(null)
                        }
                        Log.d("TrialService", "successful")
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.TrialsUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Syncs countries, then always continues to getParticipants, passing isClassification on; the
     * listener is told only at the end of that chain.
     */
    fun getCountries(listener: Listener<Any>?, page: Int, nRows: Int, isClassification: Boolean) {
        val date = preferences.getString("LastCountriesUpdate", "2004-02-11T00:00:00.000Z")
        val call = apiInterface.getCountries(date, page, nRows)
        call.enqueue(object : Callback<APIInterface.CountriesUpdates> {
            override fun onResponse(call: Call<APIInterface.CountriesUpdates>, response: Response<APIInterface.CountriesUpdates>) {
                if (response.isSuccessful) {
                    val countries = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    for (country in countries) writeItemClassificationToDatabase(country)

                    //delete
                    try {
                        for (item in response.body()!!.deletes)
                            database.countryDao.deleteById(item.id)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (countries.size >= nRows) getCountries(listener, page + 1, nRows, isClassification)
                    else {
                        preferences.edit().putString("LastCountriesUpdate", response.body()!!.date).apply()
                        Log.d("CountryService", "successful")
                        getParticipants(listener, FIRST_PAGE, RECORDS, isClassification)
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.CountriesUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Syncs teams and, like getCountries, always continues to getParticipants.
     */
    fun getTeams(listener: Listener<Any>?, page: Int, nRows: Int, isClassification: Boolean) {
        val date = preferences.getString("LastTeamsUpdate", "2004-02-11T00:00:00.000Z")
        val call = apiInterface.getTeams(date, page, nRows)
        call.enqueue(object : Callback<APIInterface.TeamsUpdates> {
            override fun onResponse(call: Call<APIInterface.TeamsUpdates>, response: Response<APIInterface.TeamsUpdates>) {
                if (response.isSuccessful) {
                    val teams = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    for (team in teams) writeItemClassificationToDatabase(team)

                    // delete
                    try {
                        for (item in response.body()!!.deletes)
                            database.teamDao.deleteById(item.id)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (teams.size >= nRows) getTeams(listener, page + 1, nRows, isClassification)
                    else {
                        preferences.edit().putString("LastTeamsUpdate", response.body()!!.date).apply()
                        Log.d("TeamsService", "successful")
                        getParticipants(listener, FIRST_PAGE, RECORDS, isClassification)
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.TeamsUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Syncs participants. With isClassification it ends by starting getRounds at page 0 with round
     * 1, whose 404 handling finally notifies the listener.
     */
    fun getParticipants(listener: Listener<Any>?, page: Int, nRows: Int, isClassification: Boolean) {
        val date = preferences.getString("LastParticipantsUpdate", "2004-02-11T00:00:00.000Z")
        val call = apiInterface.getParticipants(date, page, nRows, getCurrentLanguage())
        call.enqueue(object : Callback<APIInterface.ParticipantsUpdates> {
            override fun onResponse(call: Call<APIInterface.ParticipantsUpdates>, response: Response<APIInterface.ParticipantsUpdates>) {
                if (response.isSuccessful) {
                    val participants = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    for (participant in participants) writeItemClassificationToDatabase(participant)

                    //delete
                    try {
                        for (item in response.body()!!.deletes)
                            database.participantDao.deleteById(item.id)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (participants.size >= nRows) getParticipants(listener, page + 1, nRows, isClassification)
                    else {
                        preferences.edit().putString("LastParticipantsUpdate", response.body()!!.date).apply()
                        if (isClassification) {
                            getRounds(listener, FIRST_PAGE, RECORDS)
                        } else {
                            listener?.onResponse(null)
                        }
                        Log.d("ParticipantsService", "successful")
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.ParticipantsUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Syncs categories, then always continues to getClassifications, which notifies the listener.
     */
    fun getCategories(listener: Listener<Any>?, page: Int, nRows: Int) {
        val date = preferences.getString("LastCategoriesUpdate", "2004-02-11T00:00:00.000Z")
        val call = apiInterface.getCategories(date, page, nRows)
        call.enqueue(object : Callback<APIInterface.CategoriesUpdates> {
            override fun onResponse(call: Call<APIInterface.CategoriesUpdates>, response: Response<APIInterface.CategoriesUpdates>) {
                if (response.isSuccessful) {
                    val categories = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    Log.d("Ranking", "Categories: $categories")
                    for (category in categories) writeItemClassificationToDatabase(category)


                    //delete
                    try {

                        for (item in response.body()!!.deletes)
                            database.categoryDao.deleteById(item.id)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (categories.size >= nRows) getCategories(listener, page + 1, nRows)
                    else {
                        preferences.edit().putString("LastCategoriesUpdate", response.body()!!.date).apply()
                        Log.d("CategoriesService", "successful")
                        getClassifications(listener, FIRST_PAGE, RECORDS)
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.CategoriesUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Last step of the categories chain; it saves LastClassificationsUpdate and then calls the
     * listener with null.
     */
    fun getClassifications(listener: Listener<Any>?, page: Int, nRows: Int) {
        val date = preferences.getString("LastClassificationsUpdate", "2004-02-11T00:00:00.000Z")
        val call = apiInterface.getClassifications(date, page, nRows)
        call.enqueue(object : Callback<APIInterface.ClassificationsUpdates> {
            override fun onResponse(call: Call<APIInterface.ClassificationsUpdates>, response: Response<APIInterface.ClassificationsUpdates>) {
                if (response.isSuccessful) {
                    val ranks = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    Log.d("Ranking", "Ranking$ranks")
                    for (rank in ranks) writeItemClassificationToDatabase(rank)

                    //delete
                    try {
                        for (item in response.body()!!.deletes)
                            database.classificationDao.deleteById(item.id)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (ranks.size >= nRows) getClassifications(listener, page + 1, nRows)
                    else {
                        preferences.edit().putString("LastClassificationsUpdate", response.body()!!.date).apply()
                        Log.d("ClassificationsService", "successful")
                        listener?.onResponse(null)
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.ClassificationsUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Background writer for classification data. Each type is linked to rows already stored: a
     * team to its country, a participant to its team, and a classification to its category, trial,
     * participant and team. Any of these lookups gives null when the target row is not stored yet
     * when the write runs.
     */
    fun writeItemClassificationToDatabase(item: ClassificationItem) {
        Needle.onBackgroundThread().execute(object : Runnable {
            override fun run() {
                try {
                    val images = item.images
                    database.clearItemImages(item, images)
                    if (item is Country) {
                        database.countryDao.createOrUpdate(item)
                        for (image in images) {
                            writeImageToDB(image)
                            database.imageCountryDao.createOrUpdate(ImageCountry(item, image))
                        }
                    } else if (item is Team) {
                        item.country = database.countryDao.queryForId(item.countryId)
                        database.teamDao.createOrUpdate(item)
                        for (image in images) {
                            writeImageToDB(image)
                            database.imageTeamDao.createOrUpdate(ImageTeam(item, image))
                        }
                    } else if (item is Participant) {
                        item.team = database.teamDao.queryForId(item.teamId)
                        database.participantDao.createOrUpdate(item)
                        for (image in images) {
                            writeImageToDB(image)
                            database.imageParticipantDao.createOrUpdate(ImageParticipant(item, image))
                        }
                    } else if (item is Classification) {
                        item.category = database.categoryDao.queryForId(item.categoryId)
                        item.trial = database.trialDao.queryForId(item.trialId)
                        item.participant = database.participantDao.queryForId(item.participantId)
                        item.team = database.teamDao.queryForId(item.teamId)

                        database.classificationDao.createOrUpdate(item)
                        for (image in images) {
                            writeImageToDB(image)
                            database.imageClassificationDao.createOrUpdate(ImageClassification(item, image))
                        }
                    } else if (item is Category) {
                        // Old category-trial links are removed before the category is saved, then
                        // rebuilt only for trials already stored locally, so listed trials that
                        // are not stored yet get no link.
                        database.clearTrialsCategories(item, item.trials)
                        database.categoryDao.createOrUpdate(item)
                        for (image in images) {
                            writeImageToDB(image)
                            database.imageCategoryDao.createOrUpdate(ImageCategory(item, image))
                        }
                        for (trial in item.trials) {
                            val trialItem = database.trialDao.queryForId(trial.id)
                            if (trialItem != null) {
                                database.categoryTrialDao.createOrUpdate(CategoryTrial(item, trialItem))
                            }
                        }
                    }
                } catch (e: SQLException) {
                    e.printStackTrace()
                }

            }
        })
    }

    companion object {

        /**
         * Shared pattern for server timestamps, without fraction or zone. init sets it to UTC, and
         * parseDate and the publicity report reuse it.
         */
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        /**
         * Start page and page size of the chained sync calls.
         */
        const val FIRST_PAGE = 0
        const val RECORDS = 100
        val dateAndTimeFormat = SimpleDateFormat("HH:mm, dd MMM", Locale.getDefault())
        /**
         * NFD splits accented letters into a base letter plus combining marks, and the regex
         * removes those marks, so "Informações" becomes "Informacoes". Letters that have no
         * decomposition, such as "ø", stay as they are.
         */
        fun stripAccents(s: String): String {
            val string = Normalizer.normalize(s, Normalizer.Form.NFD)
            return Regex("\\p{InCombiningDiacriticalMarks}+").replace(string, "")
        }
    }

}
