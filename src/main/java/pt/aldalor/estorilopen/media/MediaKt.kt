/*
 * Exposes MEDIA_THEME, the build's unparsed themes array entry at index 9.
 */
@file:JvmName("MediaKt")

package pt.aldalor.estorilopen.media

import pt.aldalor.estorilopen.BuildConfig

val MEDIA_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[9]
