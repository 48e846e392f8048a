/*
 * Recommended version strings for Android and iOS, read from JSON by Gson.
 */
package gr.prisavex.profile

import com.google.gson.annotations.SerializedName

data class RecommendedVersions(
    @SerializedName("android")
    val androidVersion: String,
    @SerializedName("ios")
    val iosVersion: String
)
