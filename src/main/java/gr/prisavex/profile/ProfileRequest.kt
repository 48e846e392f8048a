/*
 * Request body for the profile upload; Gson writes each property under the snake_case JSON key
 * named in its annotation.
 */
package gr.prisavex.profile

import com.google.gson.annotations.SerializedName

/**
 * Every field except callCode is non-null; callCode is nullable, and Gson by default leaves null
 * fields out, so a request without a call code sends no call_code key at all.
 */
data class ProfileRequest(
    @SerializedName("abuse_history")
    val abuse_history: Boolean,
    @SerializedName("addictions")
    val addictions: Boolean,
    @SerializedName("address")
    val address: String,
    @SerializedName("address_number")
    val address_number: String,
    @SerializedName("amka")
    val amka: String,
    @SerializedName("children")
    val children: Boolean,
    @SerializedName("doorbell_name")
    val doorbell_name: String,
    @SerializedName("floor")
    val floor: String,
    @SerializedName("gun")
    val gun: Boolean,
    @SerializedName("mental_disorder")
    val mental_disorder: Boolean,
    @SerializedName("mobile_phone")
    val mobile_phone: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("postal_code")
    val postal_code: String,
    @SerializedName("pregnancy")
    val pregnancy: Boolean,
    @SerializedName("request_type")
    val request_type: Int,
    @SerializedName("surname")
    val surname: String,
    @SerializedName("call_code")
    val callCode: String?
)
