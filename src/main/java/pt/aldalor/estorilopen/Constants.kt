package pt.aldalor.estorilopen

import java.text.SimpleDateFormat
import java.util.Locale

/** Fonts under assets/, used by web views and by Typeface.createFromAsset. */
const val FONT_PATH = "fonts/ubuntucondensed_regular.ttf"
const val FONT_PATH_BRAUER = "fonts/brauerneue_bolditalic.ttf"

/** Update priorities the server answers; any other value forces the update. */
const val UPDATE_DISABLED = 0
const val UPDATE_NORMAL = 1
const val UPDATE_CRITICAL = 2

/** Publicity types. */
const val PUB_BANNER = 1
const val PUB_INTERSTITIAL = 2

/** Request codes. */
const val PHOTO_PERMISSIONS = 101
const val CALENDAR_PERMISSIONS = 102
const val STORAGE_PERMISSIONS = 103
const val LOCATION_PERMISSIONS = 104
const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000

const val PAGER_INDICATOR_SIZE = 8f
const val MB_3 = 3 * 1024 * 1024
/** Alpha (0 to 255) at which the top bar is fully shown. */
const val MAX_VISIBILITY_TOP_BAR = 255
const val MAX_DOTS_SLIDER = 8
const val YOUTUBE_DEV_KEY = BuildConfig.YOUTUBE_DEV_KEY

val hourFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
val dayFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
/** Server timestamps. */
val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
