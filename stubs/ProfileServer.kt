// Stand-in for the profile server that the app talks to (versions.php and prod.php under
// BuildConfig.BASE_URL), which can't be had here. Written from the app's own callers: ProfileApi,
// ProfileRequest, ProfileResponse and VersionsResponse. It keeps its profiles in memory.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class ProfileServer(port: Int) {
    var requiredVersion = "1.0.0"
    var recommendedVersion = "1.0.0"
    /** The stored profiles by call code, as the app sent them. */
    val profiles = ConcurrentHashMap<String, JsonObject>()

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/versions.php") { it.answer(versions()) }
        createContext("/prod.php") { exchange ->
            exchange.answer(profile(gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java)))
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun versions() = mapOf(
        "required_versions" to mapOf("android" to requiredVersion, "ios" to requiredVersion),
        "recommended_versions" to mapOf("android" to recommendedVersion, "ios" to recommendedVersion)
    )

    private fun profile(request: JsonObject): Map<String, Any> {
        val type = request.get("request_type")?.asInt
        if (type !in 1..3) return error("Άγνωστο αίτημα | Unknown request type")
        val callCode = if (type == 1) UUID.randomUUID().toString().take(8).uppercase()
        else request.get("call_code")?.asString.orEmpty()
        if (type != 1 && !profiles.containsKey(callCode)) return error("Άγνωστος κωδικός κλήσης | Unknown call code")
        if (type == 3) {
            profiles.remove(callCode)
        } else {
            REQUIRED.firstOrNull { request.get(it)?.asString.isNullOrBlank() }
                ?.let { return error("Το πεδίο $it είναι κενό | The field $it is empty") }
            profiles[callCode] = request
        }
        return mapOf("success" to true, "call_code" to callCode)
    }

    private fun error(message: String) = mapOf("success" to false, "error" to message)

    private fun HttpExchange.answer(body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(200, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    companion object {
        private val REQUIRED = listOf("name", "surname", "amka", "mobile_phone", "address",
            "address_number", "postal_code", "doorbell_name", "floor")
    }
}
