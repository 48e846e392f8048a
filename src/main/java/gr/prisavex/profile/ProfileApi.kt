/*
 * Retrofit service with two suspend calls: fetch the app version thresholds, and post a profile to
 * get a reply.
 */
package gr.prisavex.profile

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ProfileApi {

    @GET("versions.php")
    suspend fun getVersions(): VersionsResponse

    @POST("prod.php")
    suspend fun uploadInfo(@Body request: ProfileRequest): ProfileResponse

}
