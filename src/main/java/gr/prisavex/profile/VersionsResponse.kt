/*
 * Root of the versions.php reply, pairing the recommended and required version sets for each
 * platform.
 */
package gr.prisavex.profile

import com.google.gson.annotations.SerializedName

data class VersionsResponse(
    @SerializedName("recommended_versions")
    val recommended: RecommendedVersions,
    @SerializedName("required_versions")
    val required: RequiredVersions
)
