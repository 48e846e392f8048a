/*
 * Gson model of the profile upload reply: a success flag, a call code and an optional error text.
 */
package gr.prisavex.profile

import com.google.gson.annotations.SerializedName

data class ProfileResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("call_code")
    val callCode: String,
    @SerializedName("error")
    val error: String?

) {
    val isSuccess: Boolean get() = success
}
