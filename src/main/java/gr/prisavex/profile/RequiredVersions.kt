/*
 * Required version strings for Android and iOS, parsed by Gson from JSON.
 */
package gr.prisavex.profile

import com.google.gson.annotations.SerializedName

data class RequiredVersions(
    @SerializedName("android")
    val androidVersion: String,
    @SerializedName("ios")
    val iosVersion: String
)
