package pt.aldalor.estorilopen.main_menu

import pt.aldalor.estorilopen.BuildConfig

const val MAX_ELEMENTS = 5L
/**
 * Positions into BuildConfig.THEMES_ARRAY_NOT_PARSED; that array's order decides each theme.
 */
val NEWS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val PLAYERS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[1]
const val VIDEO_LINK = "Video Link"
val QUIZ_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[6]
const val TIME_INTERVAL = 5000
const val SUBTITLE = "Subtitle"
const val SUBTITLE_EN = "Subtitle_EN"
