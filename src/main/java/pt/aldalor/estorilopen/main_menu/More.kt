package pt.aldalor.estorilopen.main_menu

import pt.aldalor.estorilopen.BuildConfig

/**
 * Same positional indexing into BuildConfig.THEMES_ARRAY_NOT_PARSED as the main menu themes.
 */
val GALERIA_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[2]
val CONTACTS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[3]
val SPONSOR_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[6]
