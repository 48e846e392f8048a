/*
 * OkHttp interceptor that copies each outgoing request with an added API-KEY header, then hands
 * the copy down the chain.
 */
package gr.prisavex.profile

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class NetworkInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return chain.proceed(getRequest(request))
    }

    /**
     * addHeader appends rather than replaces, so any API-KEY header already present stays
     * alongside this one.
     */
    private fun getRequest(request: Request): Request = request.newBuilder()
        .addHeader("API-KEY", "YOUR_API_KEY")
        .build()

}
