/*
 * Category key that selects the how-to-get-there items, taken from build config.
 */
@file:JvmName("ComoChegarKt")

package pt.aldalor.estorilopen.map

import pt.aldalor.estorilopen.BuildConfig

val COMOCHEGAR_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[7]
