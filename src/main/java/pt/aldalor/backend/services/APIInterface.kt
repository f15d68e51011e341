/*
 * Declares the Retrofit contract for the app's backend. Each abstract method maps to one HTTP
 * endpoint: `@Query` values are appended to the URL, and `@Body` objects are serialized into the
 * request body by the configured converter. The nested classes are Gson-mapped response and
 * request models. The `UpdatesAndDeletes` subclasses carry paged incremental sync results: a typed
 * `updates` list plus `deletes` ids and a `date`. `FeedComment`, `FeedElement`, `Comment` and
 * `Rating` reformat their timestamp text inside property getters, falling back to the raw text
 * when parsing fails. The interface holds no state, and Retrofit generates its implementation.
 */
package pt.aldalor.backend.services

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

import java.text.SimpleDateFormat
import java.util.Locale

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.database.tables.RoundItem
import pt.aldalor.backend.database.tables.SubCategoryItem
import pt.aldalor.backend.database.tables.classification.Classification
import pt.aldalor.backend.database.tables.classification.Country
import pt.aldalor.backend.database.tables.classification.Participant
import pt.aldalor.backend.database.tables.classification.Team
import pt.aldalor.backend.database.tables.classification.TrialItem
import pt.aldalor.backend.database.tables.classification.categories.Category

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Calling any method here only builds a request description; no network I/O happens until the
 * returned `Call` is executed or enqueued. A `Call` can run only once, so retrying needs
 * `clone()`.
 */
interface APIInterface {

    /**
     *  User
     */

    @Headers("Content-Type: application/json")
    @POST("User/Register2")
    fun registerUser(
        @Body map: JsonObject
    ): Call<User>

    /**
     * As with `registerUser`, the JSON body is sent exactly as the caller built it, so the keys it
     * must contain are decided at the call site. The response is mapped into `User`.
     */
    @Headers("Content-Type: application/json")
    @POST("User/Login")
    fun loginUser(
        @Body map: JsonObject
    ): Call<User>

    /**
     * The email travels as a URL query parameter, not in a body. With `Call<Void>` only the HTTP
     * status is meaningful to the caller.
     */
    @POST("User/RecoverPassword/22")
    fun recoverPassword(
        @Query("email") email: String
    ): Call<Void>

    /**
     * The target user is identified by the `user_id` query parameter, while the changed fields go
     * in the JSON body. The server's reply is read back as a `User`.
     */
    @POST("User/UpdateUser/22")
    @Headers("Content-Type: application/json")
    fun updateUser(
        @Query("user_id") user_id: Int,
        @Body map: JsonObject
    ): Call<User>

    @POST("User/UpdateUserPicture")
    @Headers("Content-Type: application/json")
    fun updateUserPhoto(
        @Body map: JsonObject
    ): Call<String>

    class User {
        @SerializedName("User_ID", alternate = arrayOf("ID", ""))
        var user_id: Int = 0

        @SerializedName("Name")
        var name: String? = null

        @SerializedName("Email")
        var email: String? = null

        @SerializedName("PHONE")
        var phone: String? = null

        @SerializedName("OPT1")
        var opt1: String? = null

        @SerializedName("OPT2")
        var opt2: String? = null

        @SerializedName("Picture", alternate = arrayOf("PICTURE"))
        var picture: String? = null

        @SerializedName(value = "Trace", alternate = arrayOf("TRACED"))
        var trace: String? = null

        @SerializedName("IS_PUBLIC")
        var isPublic: Boolean = false
    }


    /**
     * Interest Points
     */

    // GET
    @GET("InterestPoint/GetUpdatesAndDeletes/22")
    @Headers("Content-Type: application/json")
    fun getInterestPoints(
        @Query("date") date: String,
        @Query("page") page: Int,
        @Query("records") rows: Int,
        @Query("lang") language: String
    ): Call<InterestPointsUpdates>

    class InterestPointsUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<InterestPoint>
    }


    /**
     * Publicity
     */

    // GET
    @GET("Publicity/GetUpdatesAndDeletes/22")
    @Headers("Content-Type: application/json")
    fun getPublicity(
        @Query("date") date: String,
        @Query("width") width: Int,
        @Query("page") page: Int,
        @Query("records") rows: Int
    ): Call<PublicityUpdates>

    // POST
    @POST("Publicity/PostClicksAndImpressions")
    @Headers("Content-Type: application/json")
    fun postPublicityClicksAndImpressions(
        @Body map: JsonObject
    ): Call<Void>

    /**
     * Same shape as the other sync wrappers, with the shared `date` and `deletes` inherited from
     * `UpdatesAndDeletes`.
     */
    class PublicityUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<Publicity>
    }


    /**
     * Classification
     */

    class ParticipantsUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<Participant>
    }

    class CountriesUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<Country>
    }

    class TeamsUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<Team>
    }

    class TrialsUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<TrialItem>
    }

    class ClassificationsUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<Classification>
    }

    class CategoriesUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<Category>
    }

    // GET Participants
    @GET("Classification/GetUpdatesAndDeletesParticipants/22")
    @Headers("Content-Type: application/json")
    fun getParticipants(
        @Query("date") date: String,
        @Query("page") page: Int,
        @Query("records") rows: Int,
        @Query("lang") language: String
    ): Call<ParticipantsUpdates>

    // GET Trials
    @GET("Classification/GetUpdatesAndDeletesTrials/22")
    @Headers("Content-Type: application/json")
    fun getTrials(
        @Query("date") date: String,
        @Query("page") page: Int,
        @Query("records") rows: Int,
        @Query("lang") language: String
    ): Call<TrialsUpdates>

    // GET Teams
    @GET("Classification/GetUpdatesAndDeletesTeams/22")
    @Headers("Content-Type: application/json")
    fun getTeams(
        @Query("date") date: String,
        @Query("page") page: Int,
        @Query("records") rows: Int
    ): Call<TeamsUpdates>

    // GET Classification
    @GET("Classification/GetUpdatesAndDeletesClassifications/22")
    @Headers("Content-Type: application/json")
    fun getClassifications(
        @Query("date") date: String,
        @Query("page") page: Int,
        @Query("records") rows: Int
    ): Call<ClassificationsUpdates>

    // GET Categories
    @GET("Classification/GetUpdatesAndDeletesCategories/22")
    @Headers("Content-Type: application/json")
    fun getCategories(
        @Query("date") date: String,
        @Query("page") page: Int,
        @Query("records") rows: Int
    ): Call<CategoriesUpdates>

    // GET Countries
    @GET("Classification/GetUpdatesAndDeletesCountries/22")
    @Headers("Content-Type: application/json")
    fun getCountries(
        @Query("date") date: String,
        @Query("page") page: Int,
        @Query("records") rows: Int
    ): Call<CountriesUpdates>


    /**
     * Info
     */

    // GET
    class InfoUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<InfoItem>
    }

    /**
     * Same paging parameters as the other sync endpoints, plus a `theme` filter that
     * `getSubcategories` also takes.
     */
    @GET("Info/GetUpdatesAndDeletes/22")
    @Headers("Content-Type: application/json")
    fun getInfos(
        @Query("date") date: String,
        @Query("theme") theme: String,
        @Query("page") page: Int,
        @Query("records") rows: Int,
        @Query("lang") language: String
    ): Call<InfoUpdates>

    // GET Highlights
    @GET("Info/GetUpdatesAndDeletesHighlights/22")
    @Headers("Content-Type: application/json")
    fun getHighlights(
        @Query("date") date: String,
        @Query("tag") tag: String?,
        @Query("page") page: Int,
        @Query("records") rows: Int,
        @Query("lang") language: String
    ): Call<InfoUpdates>

    /**
     * Results are filtered by `theme`, like `getInfos`, but are returned as `SubCategoryItem` rows
     * in their own wrapper type.
     */
    @GET("Info/GetUpdatesAndDeletesSubcategories/22")
    @Headers("Content-Type: application/json")
    fun getSubcategories(
        @Query("date") date: String,
        @Query("theme") theme: String,
        @Query("page") page: Int,
        @Query("records") rows: Int,
        @Query("lang") language: String
    ): Call<SubcategoriesUpdates>

    class SubcategoriesUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<SubCategoryItem>
    }

    @GET("Info/GetComments/22")
    @Headers("Content-Type: application/json")
    fun getInfoComments(
        @Query("info_id") info_id: Int,
        @Query("user_id") user_id: String?
    ): Call<List<Comment>>

    /**
     * Returns one aggregate `Report` (likes, comments, average rating) for a single info item,
     * keyed by the `id` query parameter.
     */
    @GET("Info/GetReport/22")
    @Headers("Content-Type: application/json")
    fun getInfoReport(
        @Query("id") info_id: Int
    ): Call<Report>

    @GET("Info/GetRatings/22")
    @Headers("Content-Type: application/json")
    fun getRatingsInfo(
        @Query("id") info_id: Int
    ): Call<List<Rating>>

    /**
     * Mirrors `getRatingsInfo` but targets agenda items. Both return the same `Rating` model.
     */
    @GET("Agenda/GetRatings/22")
    @Headers("Content-Type: application/json")
    fun getRatingsAgenda(
        @Query("id") agenda_id: Int
    ): Call<List<Rating>>

    // POST
    @POST("Info/PostComment")
    @Headers("Content-Type: application/json")
    fun postInfoComment(
        @Body comment: Comment
    ): Call<Int>

    /**
     * Like, dislike and rating posts for info and agenda items come in parallel pairs that differ
     * only in path. The `Int` result is converted from the response body.
     */
    @POST("Info/PostLike")
    @Headers("Content-Type: application/json")
    fun postItemLike(
        @Body map: JsonObject
    ): Call<Int>

    @POST("Agenda/PostLike")
    @Headers("Content-Type: application/json")
    fun postAgendaLike(
        @Body map: JsonObject
    ): Call<Int>

    @POST("Info/PostDislike")
    @Headers("Content-Type: application/json")
    fun postItemDislike(
        @Body map: JsonObject
    ): Call<Int>

    @POST("Agenda/PostDislike")
    @Headers("Content-Type: application/json")
    fun postAgendaDislike(
        @Body map: JsonObject
    ): Call<Int>

    @POST("Info/PostRating")
    @Headers("Content-Type: application/json")
    fun postRatingInfo(
        @Body rating: Rating
    ): Call<Int>

    @POST("Agenda/PostRating")
    @Headers("Content-Type: application/json")
    fun postRatingAgenda(
        @Body rating: Rating
    ): Call<Int>

    /**
     * The path already contains a query string. Retrofit appends `theme` after it with "&", so
     * both parameters reach the server.
     */
    @POST("Info/PostInfo/22?emp_id=78")
    fun postInfo(
        @Query("theme") theme: String,
        @Body map: JsonObject
    ): Call<Void>

    // DELETE
    @DELETE("Info/DeleteComment/22")
    fun deleteInfoComment(
        @Query("comment_id") comment_id: Int,
        @Query("user_id") user_id: Int
    ): Call<Int>

    /**
     * Same query shape as `deleteInfoComment`; only the path segment differs.
     */
    @DELETE("Agenda/DeleteComment/22")
    fun deleteCalendarComment(
        @Query("comment_id") comment_id: Int,
        @Query("user_id") user_id: Int
    ): Call<Int>

    /**
     * Calendar
     */

    // GET
    class CalendarUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<CalendarItem>
    }

    /**
     * Calendar sync follows the same date/page/records/lang paging as the interest point and info
     * endpoints.
     */
    @GET("Agenda/GetUpdatesAndDeletes/22")
    @Headers("Content-Type: application/json")
    fun getCalendar(
        @Query("date") date: String,
        @Query("page") page: Int,
        @Query("records") rows: Int,
        @Query("lang") language: String
    ): Call<CalendarUpdates>

    @GET("Agenda/GetComments/22")
    @Headers("Content-Type: application/json")
    fun getCalendarComments(
        @Query("agenda_id") agenda_id: Int,
        @Query("user_id") user_id: String?
    ): Call<List<Comment>>

    @GET("Agenda/GetReport/22")
    @Headers("Content-Type: application/json")
    fun getCalendarReport(
        @Query("id") agenda_id: Int
    ): Call<Report>

    // POST
    @POST("Agenda/PostComment")
    @Headers("Content-Type: application/json")
    fun postCalendarComment(@Body comment: Comment): Call<Int>

    /**
     * Rounds
     */

    class RoundUpdates : UpdatesAndDeletes() {
        // Round sync uses an extra `depth` query instead of a language.
        lateinit var updates: List<RoundItem>
    }

    // GET
    @GET("Classification/GetUpdatesAndDeletesRounds/22")
    @Headers("Content-Type: application/json")
    fun getRounds(
        @Query("date") date: String,
        @Query("page") page: Int,
        @Query("records") rows: Int,
        @Query("depth") depth: Int
    ): Call<RoundUpdates>


    /**
     * Parameters
     */

    // GET
    @GET("Parameter/GetParamsByEvent/22")
    @Headers("Content-Type: application/json")
    fun getParamsItem(): Call<JsonArray>


    /**
     * Store Link
     */

    // GET
    @GET("User/GetStoreLink/22")
    fun getStoreLink(@Query("platform") platform: String): Call<JsonObject>

    /**
     * Each element is mapped with the same `User` keys and alternates as the login and register
     * responses.
     */
    @GET("User/GetAllUsers/22")
    fun getAllUsers(): Call<List<User>>


    /**
     * User Coordinates
     */

    // GET
    @GET("Trace/GetUsersCoords/22")
    @Headers("Content-Type: application/json")
    fun getUserCoords(): Call<JsonArray>

    // POST
    @Headers("Content-Type: application/json")
    @POST("Trace/PostUserCoords/22")
    fun postUserCoords(
        @Query("id") id: Int,
        @Query("user_id") user_id: Int,
        @Query("latitude") latitude: String,
        @Query("longitude") longitude: String,
        @Query("created_by") created: Int
    ): Call<Void>


    /**
     * Feed
     */


    @SuppressLint("ParcelCreator")
    class FeedComment: Parcelable {
        @SerializedName("USER_ID")
        var user_id: Int = 0

        @SerializedName("USER_NAME")
        var user_name: String? = null

        @SerializedName("USER_PHOTO")
        var user_photo: String? = null

        @SerializedName("TEXT")
        var text: String? = null

        // Parses the server's `yyyy-MM-dd'T'HH:mm:ss` timestamp text. `SimpleDateFormat` is not
        // thread-safe, so each instance keeps its own copy rather than sharing one.
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        @SerializedName("CREATED_ON")
        var created: String = ""
            get() {
                // Reformats on every read: text matching the ISO pattern is parsed and rendered
                // with `BackOffice.dateAndTimeFormat`. Trailing text such as fractional seconds is
                // ignored, because `parse` only needs a matching prefix. Any text that does not
                // parse makes `parse` throw, and the stored string is returned unchanged.
                return try {
                    BackOffice.dateAndTimeFormat.format(dateFormat.parse(field))
                } catch (e: Exception) {
                    field
                }
            }

        // Assigns every field and returns `this`, so `CREATOR` can build and fill an instance in
        // one expression.
        fun setComment (
            user_id: Int,
            user_photo: String?,
            text: String,
            user_name: String?,
            created: String
        ): FeedComment {
            this.user_id = user_id
            this.user_photo = user_photo
            this.text = text
            this.user_name = user_name
            this.created = created
            return this
        }

        // The write order (id, photo, text, name, created) must match the read order in
        // `createFromParcel`. `created` is written through its getter, so the parcel carries the
        // already formatted text. When that text is read back, the getter's parse fails and the
        // text is returned as is.
        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest!!.writeInt(user_id)
            dest.writeString(user_photo)
            dest.writeString(text)
            dest.writeString(user_name)
            dest.writeString(created)
        }

        // 0 declares that the parcel contains no file descriptors.
        override fun describeContents(): Int {
            return 0
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<FeedComment> {
                // `text` and `created` are non-null Strings, so a null read from the parcel
                // becomes an empty string via `orEmpty()`. `photo` and `name` may stay null.
                override fun createFromParcel(p: Parcel) =
                    FeedComment().setComment(p.readInt(), p.readString(), p.readString().orEmpty(), p.readString(), p.readString().orEmpty())

                // Required by the `Parcelable.Creator` contract; it returns an array of nulls for
                // the framework to fill.
                override fun newArray(size: Int) = arrayOfNulls<FeedComment>(size)
            }
        }

    }

    /**
     * One feed post as returned by the feed endpoints. If the JSON has no "Comments" key,
     * `comments` keeps its empty default list.
     */
    class FeedElement {
        @SerializedName("ID")
        var post_id: Int = 0

        @SerializedName("STATE")
        var state: Int = 0

        @SerializedName("TEXT")
        var text: String? = null

        @SerializedName("USER_ID")
        var user_id: Int = 0

        @SerializedName("USER_NAME")
        var user_name: String? = null

        @SerializedName("USER_PICTURE")
        var user_photo: String? = null

        @SerializedName("PHOTO")
        var photo: String? = null

        @SerializedName("LIKED")
        var liked: Boolean = false

        @SerializedName("LIKES")
        var likes: Int = 0

        /**
         * Same ISO parser as `FeedComment`, kept per instance for the same thread-safety reason.
         */
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        @SerializedName("CREATED_ON")
        var date: String? = ""
            get() {
                // Returns the reformatted timestamp when parsing succeeds. Otherwise the raw value
                // is returned, including null when the field is null, since the exception is
                // caught.
                return try {
                    BackOffice.dateAndTimeFormat.format(dateFormat.parse(field))
                } catch (e: Exception) {
                    field
                }
            }

        /**
         * Each nested comment is deserialized with `FeedComment`'s own upper-case keys.
         */
        @SerializedName("Comments")
        var comments: List<FeedComment> = arrayListOf()


    }

    // GET
    @GET("Feed/GetFeedPostsFromUser/22")
    @Headers("Content-Type: application/json")
    fun getUserPostsFromUser(@Query("user_id") id: String?, @Query("page") page: Int,
                             @Query("records") rows: Int): Call<List<FeedElement>>

    /**
     * Same endpoint as the overload below. This one adds a nullable `user_id`, which Retrofit
     * drops from the URL when it is null.
     */
    @GET("Feed/GetFeedPosts/22")
    @Headers("Content-Type: application/json")
    fun getUserPosts(@Query("user_id") id: String?, @Query("page") page: Int,
                     @Query("records") rows: Int): Call<List<FeedElement>>

    /**
     * Same request as the overload above, with no `user_id` query at all.
     */
    @GET("Feed/GetFeedPosts/22")
    @Headers("Content-Type: application/json")
    fun getUserPosts(@Query("page") page: Int,
                     @Query("records") rows: Int): Call<List<FeedElement>>

    // POST / DELETE
    @GET("Feed/DeleteFeedPost?event_id=22")
    fun deleteFeedPost(@Query("post_id") id: Int, @Query("user_id") userId: Int): Call<Void>

    /**
     * The edited content goes in the JSON body, while the post and user ids travel as query
     * parameters.
     */
    @POST("Feed/EditFeedPost/22")
    fun postEdit(@Body comment: JsonObject, @Query("post_id") id: Int,
                 @Query("user_id") userId: Int): Call<Void>

    /**
     * The post id goes in the query and the comment fields in the JSON body, whose keys are chosen
     * by the caller.
     */
    @Headers("Content-Type: application/json")
    @POST("Feed/PostFeedComment")
    fun commentPosts(@Query("post_id") id: Int, @Body comment: JsonObject): Call<Void>

    /**
     * Both like and dislike send only query parameters; the JSON content-type header accompanies a
     * request with no body.
     */
    @Headers("Content-Type: application/json")
    @POST("Feed/PostFeedLike")
    fun likePosts(@Query("post_id") id: Int, @Query("user_id") userId: Int): Call<Void>

    @Headers("Content-Type: application/json")
    @POST("Feed/PostFeedDislike")
    fun dislikePosts(@Query("post_id") id: Int, @Query("user_id") userId: Int): Call<Void>

    /**
     * Unlike the other feed posts, this one returns the server's JSON reply as a raw `JsonObject`.
     */
    @POST("Feed/PostFeedPost/22")
    fun postNewPublish(@Body newPost: JsonObject): Call<JsonObject>


    /**
     * Notifications
     */

    // GET

    class NotificationObj {
        // -1 stays in place when the JSON has no "ID" key, which distinguishes a missing id from a
        // real one.
        @SerializedName("ID")
        var notificationId: Int = -1

        @SerializedName("Theme")
        var theme: String? = null

        // Nullable, so an absent "ContentID" reads as null rather than 0.
        @SerializedName("ContentID")
        var contentID: Int? = null

        @SerializedName("Title")
        var title: String? = null

        @SerializedName("Subtitle")
        var subtitle: String? = null

        @SerializedName("Body")
        var body: String? = null

        @SerializedName("Type")
        var type: Int? = null
    }

    /**
     * The device token is sent as a query parameter, and the history comes back as a list of
     * `NotificationObj`.
     */
    @GET("Notifications/NotificationHistory/22")
    fun getNotificationHistory(@Query("device_token") token: String): Call<List<NotificationObj>>

    // POST

    @POST("Notifications/ReadReport/22")
    fun postNotificationReadReport(@Body jsonObject: JsonObject): Call<Void>

    /**
     * The read and delivery reports share the same raw `JsonObject` body form; only the path
     * differs.
     */
    @POST("Notifications/DeliveryReport/22")
    fun postNotificationDeliveryReport(@Body jsonObject: JsonObject): Call<Void>


    /**
     * Notification Token
     */

    // POST
    @POST("Token/PostTokenV2")
    fun postNotificationToken(
        @Body map: JsonObject
    ): Call<Void>


    /**
     * Update Priority
     */

    // GET
    @GET("User/GetUpdatePriority/22")
    fun getUpdatePriority(
        @Query("version") version: Int,
        @Query("platform") platform: String,
        @Query("user_id") user_id: String?
    ): Call<Int>

    /**
     * User Likes
     */

    // GET
    @GET("Agenda/GetLikesByUser/22")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getUserAgendaLikes(@Query("user_id") userId: Int): Call<JsonArray>

    @GET("Info/GetLikesByUser/22")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getUserInfoLikes(@Query("user_id") userId: Int): Call<JsonArray>

    /**
     * Unlike the agenda and info variants, which return a `JsonArray`, this one returns a
     * `JsonObject`.
     */
    @GET("User/GetLikesByUser/22")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getUserLikes(@Query("user_id") userId: Int): Call<JsonObject>


    /**
     * Authentication
     */

    // POST
    @FormUrlEncoded
    @POST("security/token?22")
    fun getToken(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("grant_type") grant_type: String
    ): Call<AccessToken>

    class AccessToken {
        internal var access_token: String? = null
        internal var expires_in: Int = 0
    }

    /**
     * Others
     */

    open class CommentRatingCommon {
        /**
         * -1 defaults remain when the keys are absent, for both the user id and the item id.
         */
        @SerializedName("USER_ID")
        var user_id: Int = -1

        @SerializedName("USER_NAME")
        var name: String? = null

        @SerializedName("USER_IMAGE")
        var picture: String? = null

        @SerializedName("ITEM_ID")
        var itemId: Int = -1
    }

    /**
     * `Comment` is sent as the body of `postInfoComment` and `postCalendarComment`. Gson
     * serializes the inherited fields as well, under their upper-case keys.
     */
    class Comment : CommentRatingCommon() {
        @SerializedName("ID")
        var commentId: Int = -1

        @SerializedName("COMMENT")
        var text: String? = null

        @SerializedName("CREATED_ON")
        var createdOn: String? = null
            get() {
                // The text is parsed with `BackOffice.dateFormat` and rendered with
                // `BackOffice.dateAndTimeFormat`, or returned raw if parsing throws. Gson reads
                // the backing field directly, so a serialized `Comment` sends the unformatted
                // value.
                return try {
                    BackOffice.dateAndTimeFormat.format(BackOffice.dateFormat.parse(field))
                } catch (e: Exception) {
                    field
                }
            }

        /**
         * Defaults to true when the JSON omits "APPROVED".
         */
        @SerializedName("APPROVED")
        var approved: Boolean = true
    }

    class Rating : CommentRatingCommon() {
        @SerializedName("RATING")
        var rating: Int = 0

        @SerializedName("LAST_UPDATED")
        var lastUpdt: String? = null
            get() {
                // Shows the parsed date as day/month only, for example "05/11" for the fifth of
                // November. A new formatter is built on each read, and unparsable text is returned
                // as is.
                return try {
                    SimpleDateFormat(
                        "dd/MM",
                        Locale.getDefault()
                    ).format(BackOffice.dateFormat.parse(field))
                } catch (e: Exception) {
                    field
                }
            }
    }

    /**
     * Totals for one item. Absent keys leave zeros, and the item id falls back to -1.
     */
    class Report {
        @SerializedName("ITEM_ID")
        var itemId: Int = -1

        @SerializedName("TOTAL_LIKES")
        var totalLikes: Int = 0

        @SerializedName("TOTAL_COMMENTS")
        var totalComments: Int = 0

        @SerializedName("AVERAGE_RATING")
        var averageRating: Double = 0.0
    }

    /**
     * Accepts either the upper-case or the lower-case key when reading.
     */
    class Delete {
        @SerializedName(
            value = "DELETED_ID",
            alternate = arrayOf("deleted_id")
        )
        var id: Int = 0
    }

    /**
     * Base class of every sync wrapper. Subclasses add only their typed `updates` list.
     */
    open class UpdatesAndDeletes {
        /**
         * Read from the JSON key "date". As a `lateinit` property, reading it throws if the
         * response omitted the key.
         */
        lateinit var date: String
        /**
         * The ids of removed records, read from the key "deletes", with each id parsed through
         * `Delete`.
         */
        lateinit var deletes: List<Delete>
    }

}
