package eu.elnotia.loguploader.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.MultipartReader
import okio.buffer
import okio.source

/**
 * Stand-in for the company's upload server, which can't be had here. It serves what the app's
 * AuthApiService calls, on the JDK's HTTP server bound to 127.0.0.1:
 * - POST /auth/login: a fresh token as plain text for a known account, 401 otherwise;
 * - GET /uploads/presigned-url?tenant&fileName: {"url": ...}, a signed URL back to this server;
 * - PUT /files/{tenant}/{fileName}?signature: stores the body as that tenant's file;
 * - POST /uploads/chunk (multipart tenant, appId, fileName, offset, chunk): writes the chunk at its
 *   offset into the file of (tenant, app id, file name).
 * Every call but login and the signed PUT needs a token that is known and not expired.
 * By hand (README): UploadServerKt.main(folder, user:password:tenant ...) prints the URL to give the app.
 */
class UploadServer(
    private val accounts: List<Account>,
    private val storage: File,
    private val tokenLifetimeMs: Long = 60 * 60 * 1000L
) {
    data class Account(val username: String, val password: String, val tenant: String)

    private class Session(val tenant: String, val expiresAt: Long)

    private val sessions = ConcurrentHashMap<String, Session>()
    private val signingKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** The whole file a tenant uploaded through a presigned URL. */
    fun uploadedFile(tenant: String, fileName: String) = File(storage, "$tenant/files/${File(fileName).name}")

    /** The file an app streamed in chunks. */
    fun chunkedFile(tenant: String, appId: String, fileName: String) =
        File(storage, "$tenant/chunks/${File(appId).name}/${File(fileName).name}")

    fun start(): UploadServer {
        server.createContext("/auth/login") { ex -> handle(ex) { login(ex) } }
        server.createContext("/uploads/presigned-url") { ex -> handle(ex) { presignedUrl(ex) } }
        server.createContext("/files/") { ex -> handle(ex) { put(ex) } }
        server.createContext("/uploads/chunk") { ex -> handle(ex) { chunk(ex) } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange, route: () -> Pair<Int, String>) {
        val (code, body) = try {
            route()
        } catch (e: Exception) {
            400 to (e.message ?: "bad request")
        }
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun login(ex: HttpExchange): Pair<Int, String> {
        if (ex.requestMethod != "POST") return 405 to ""
        val req = gson.fromJson(ex.requestBody.reader(), JsonObject::class.java)
        fun field(name: String) = req.get(name)?.asString
        val account = accounts.firstOrNull {
            it.username == field("username") && it.password == field("password") && it.tenant == field("tenant")
        } ?: return 401 to "invalid credentials"
        val token = UUID.randomUUID().toString()
        sessions[token] = Session(account.tenant, System.currentTimeMillis() + tokenLifetimeMs)
        return 200 to token
    }

    /** The tenant of a known, unexpired token, or null. */
    private fun tenantOf(ex: HttpExchange): String? {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        val session = sessions[token] ?: return null
        if (System.currentTimeMillis() > session.expiresAt) {
            sessions.remove(token)
            return null
        }
        return session.tenant
    }

    private fun presignedUrl(ex: HttpExchange): Pair<Int, String> {
        val tenant = tenantOf(ex) ?: return 401 to "token missing or expired"
        val query = query(ex)
        val fileName = query["fileName"] ?: return 400 to "fileName missing"
        if (query["tenant"] != tenant) return 403 to "other tenant"
        val path = "/files/$tenant/${URLEncoder.encode(fileName, "UTF-8")}"
        val body = JsonObject().apply { addProperty("url", "$url$path?signature=${sign("$tenant/$fileName")}") }
        return 200 to body.toString()
    }

    private fun put(ex: HttpExchange): Pair<Int, String> {
        if (ex.requestMethod != "PUT") return 405 to ""
        val parts = ex.requestURI.rawPath.removePrefix("/files/").split("/", limit = 2)
        if (parts.size != 2) return 404 to ""
        val tenant = URLDecoder.decode(parts[0], "UTF-8")
        val fileName = URLDecoder.decode(parts[1], "UTF-8")
        if (query(ex)["signature"] != sign("$tenant/$fileName")) return 403 to "bad signature"
        val target = uploadedFile(tenant, fileName).apply { parentFile!!.mkdirs() }
        target.outputStream().use { ex.requestBody.copyTo(it) }
        return 200 to ""
    }

    private fun chunk(ex: HttpExchange): Pair<Int, String> {
        val tenant = tenantOf(ex) ?: return 401 to "token missing or expired"
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        if (boundary.isNullOrEmpty()) return 400 to "not multipart"
        val fields = mutableMapOf<String, String>()
        var chunk: ByteArray? = null
        MultipartReader(ex.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = part.headers["Content-Disposition"]?.substringAfter("name=\"")?.substringBefore('"')
                val bytes = part.body.readByteArray()
                if (name == "chunk") chunk = bytes else if (name != null) fields[name] = String(bytes)
            }
        }
        if (fields["tenant"] != tenant) return 403 to "other tenant"
        val appId = fields["appId"] ?: return 400 to "appId missing"
        val fileName = fields["fileName"] ?: return 400 to "fileName missing"
        val offset = fields["offset"]?.toLongOrNull() ?: return 400 to "offset missing"
        val data = chunk ?: return 400 to "chunk missing"
        val target = chunkedFile(tenant, appId, fileName).apply { parentFile!!.mkdirs() }
        RandomAccessFile(target, "rw").use { file ->
            if (offset > file.length()) return 409 to "offset $offset past stored length ${file.length()}"
            file.seek(offset)
            file.write(data)
        }
        return 200 to ""
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun sign(text: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signingKey, "HmacSHA256")) }
        return mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}

fun main(args: Array<String>) {
    val accounts = args.drop(1).map { it.split(":", limit = 3).let { (u, p, t) -> UploadServer.Account(u, p, t) } }
    val server = UploadServer(accounts, File(args[0])).start()
    println("Upload server stand-in at ${server.url}, storing under ${args[0]}")
}
