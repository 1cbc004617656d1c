// The backend's stand-in (stubs/, not part of the app): a small HTTPS server on this machine's loopback
// that does the work of the app's backend for the calls the app makes. It keeps everything in memory.
//
// Start it as stubs/README.md says, then type https://localhost:8443 where the app asks for a server.
package live.today.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import live.today.app.core.mondayOf
import live.today.app.data.remote.CreateSpaceDto
import live.today.app.data.remote.DeviceDto
import live.today.app.data.remote.DevicesDto
import live.today.app.data.remote.FarmDto
import live.today.app.data.remote.MeDto
import live.today.app.data.remote.PairLookupDto
import live.today.app.data.remote.PairPollDto
import live.today.app.data.remote.TokenDto
import live.today.app.data.remote.WeekStatsDto
import live.today.app.data.remote.todayJson
import live.today.app.sync.SyncSpec
import live.today.app.sync.bool
import live.today.app.sync.isoMicro
import live.today.app.sync.obj
import live.today.app.sync.str
import live.today.app.sync.syncJson

/**
 * The stand-in. [dir] holds its key and certificate (made on first start with the JDK's keytool and
 * kept, so a trust set up once stays good); [assets] is the app's src/main/assets/syncspec. [signup]
 * is "open", "invite" (invite codes are made at start and logged) or "closed". [apk] is served as
 * the update, described by /download/android.json.
 */
class StubServer(
    private val port: Int = 0,
    val dir: File = File("target/stub"),
    assets: File = File("src/main/assets/syncspec"),
    private val clock: () -> Long = System::currentTimeMillis,
    private val signup: String = "open",
    private val apk: File? = null,
    private val apkVersionCode: Long = 1,
    private val apkVersionName: String = "0.0.1",
) {
    private val spec = SyncSpec.parse(File(assets, "sync-schema.json").readText(), File(assets, "views.sql").readText())
    private val random = SecureRandom()
    private val tokens = HashMap<String, Device>()
    private val tickets = HashMap<String, Ticket>()
    private val invites = HashSet<String>()
    private val spaces = ArrayList<Space>()
    private lateinit var http: HttpsServer
    @Volatile private var stopped = false

    /** The address to type into the app: https://localhost:PORT. */
    lateinit var url: String
        private set

    /** The certificate (PEM) and a PKCS12 trust store holding only it (password [Cert.PASS]). */
    val certificate = File(dir, Cert.PEM)
    val trustStore = File(dir, Cert.TRUST)

    private class Ticket(
        val requestId: String, val code: String, val pollSecret: String, val expiresAt: Long,
        val name: String, val platform: String,
    ) {
        var status = "pending"
        var token: String? = null
    }

    fun start(): StubServer {
        val key = Cert.ensure(dir)
        val ks = KeyStore.getInstance("PKCS12").apply { key.inputStream().use { load(it, Cert.PASS.toCharArray()) } }
        // TLS of the first provider that has it: the JDK's, or Conscrypt where Robolectric put it first (the
        // JDK's TLS then fails, its EC parameters being taken from Conscrypt).
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, Cert.PASS.toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        http = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.httpsConfigurator = HttpsConfigurator(tls)
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        http.createContext("/") { x -> handle(x) }
        http.start()
        url = "https://localhost:${http.address.port}"
        if (signup == "invite") repeat(3) {
            val code = (1..10).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
            invites += code
            log("invite code $code")
        }
        log("Today backend stand-in on $url (certificate ${certificate.absolutePath})")
        return this
    }

    fun stop() {
        stopped = true
        http.stop(0)
    }

    /** The JVM's trust store setting for clients in this process (e.g. the app's OkHttp under Robolectric). */
    fun trustThisJvm() {
        System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", Cert.PASS)
    }

    // ---- plumbing ----

    private class Http(val code: Int, val body: String, val type: String = "application/json; charset=utf-8")

    private fun json(code: Int, o: JsonObject) = Http(code, o.toString())
    private fun <T> dto(ser: KSerializer<T>, v: T) = Http(200, todayJson.encodeToString(ser, v))
    private fun error(code: Int, text: String, apiCode: String? = null) =
        json(code, if (apiCode == null) obj("error" to text) else obj("error" to text, "code" to apiCode))
    private val ok get() = json(200, obj("ok" to true))

    private fun handle(x: HttpExchange) {
        try {
            val path = x.requestURI.path
            if (x.requestMethod == "GET" && path == "/api/sync/events") return events(x)
            if (x.requestMethod == "GET" && path == "/download/$APK_NAME") return download(x)
            val text = x.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
            val body = if (text.isBlank()) JsonObject(emptyMap())
                else runCatching { syncJson.parseToJsonElement(text) as JsonObject }.getOrNull()
            val r = if (body == null) error(400, "body is no JSON object") else synchronized(this) { route(x, path, body) }
            log("${x.requestMethod} ${x.requestURI} ${r.code}")
            val bytes = r.body.toByteArray(Charsets.UTF_8)
            x.responseHeaders.set("Content-Type", r.type)
            x.sendResponseHeaders(r.code, bytes.size.toLong())
            x.responseBody.use { it.write(bytes) }
        } catch (e: Throwable) {
            log("${x.requestMethod} ${x.requestURI} failed: $e")
            runCatching { x.sendResponseHeaders(500, -1) }
        } finally {
            x.close()
        }
    }

    private fun query(x: HttpExchange): Map<String, String> = (x.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    /** The device whose bearer token the call carries; null for none, an unknown or a revoked one. */
    private fun device(x: HttpExchange): Device? {
        val token = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
        return tokens[token]?.takeIf { !it.revoked }?.also { it.lastSeenAt = clock() }
    }

    private fun route(x: HttpExchange, path: String, body: JsonObject): Http {
        val get = x.requestMethod == "GET"
        val now = clock()
        when (path) {
            "/api/auth/me" -> if (get) return dto(MeDto.serializer(), MeDto(device(x) != null, signup != "closed", signup))
            "/api/space/create" -> if (!get) return createSpace(body, now)
            "/api/pair/request" -> if (!get) return pairRequest(body, now)
            "/api/pair/poll" -> if (!get) return pairPoll(body, now)
            "/api/recover" -> if (!get) return recover(body, now)
            "/download/android.json" -> if (get) return manifest()
        }
        val d = device(x) ?: return error(401, "unauthorized")
        val s = d.space
        val before = s.seq
        val r = authed(x, get, path, body, d, now)
        if (s.seq != before) s.listeners.forEach { it(s.seq) }
        return r
    }

    private fun authed(x: HttpExchange, get: Boolean, path: String, body: JsonObject, d: Device, now: Long): Http {
        val s = d.space
        val contact = Regex("/api/contact/(phone|email)/(code|verify|remove)").matchEntire(path)
        if (contact != null && !get) return contact(s, contact.groupValues[1], contact.groupValues[2], body, now)
        return when {
            path == "/api/sync" && !get -> json(200, SyncCall(s, d, now).reply(body))
            path == "/api/devices" && get -> dto(DevicesDto.serializer(), DevicesDto(s.devices.filter { !it.revoked }.map {
                DeviceDto(it.id, it.name, it.platform, "device", it.lastSeenAt.takeIf { t -> t > 0 }?.let(::isoMicro), it === d)
            }))
            path == "/api/devices/revoke" && !get -> {
                val gone = s.devices.firstOrNull { it.id == str(body, "id") && !it.revoked } ?: return error(404, "no such device")
                gone.revoked = true
                tokens.remove(gone.token)
                s.listeners.forEach { it(s.seq) }
                ok
            }
            path == "/api/auth/logout" && !get -> {
                d.revoked = true
                tokens.remove(d.token)
                s.listeners.forEach { it(s.seq) }
                ok
            }
            path == "/api/pair/lookup" && !get -> {
                val t = pendingTicket(str(body, "code"), now) ?: return error(404, "no such code")
                dto(PairLookupDto.serializer(), PairLookupDto("device", t.name, t.platform, JsonPrimitive(isoMicro(t.expiresAt))))
            }
            path == "/api/pair/approve" && !get -> {
                val t = pendingTicket(str(body, "code"), now) ?: return error(404, "no such code")
                if (bool(body["approve"]) == true) {
                    t.token = newDevice(s, t.name, t.platform, now).token
                    t.status = "approved"
                } else t.status = "denied"
                ok
            }
            path == "/api/now" && get -> {
                val t = Timers(s, now)
                val kind = when {
                    !t.timing -> "idle"
                    str(t.running?.get("mode")) == "step" -> "step"
                    else -> "focus"
                }
                json(200, obj("kind" to kind, "idleSince" to s.untimedSince(now)?.let(::isoMicro)))
            }
            path == "/api/settings/focus" && get -> json(200, obj("untimedAs" to s.untimedAs()))
            path == "/api/settings/focus" && !get -> {
                val v = str(body, "untimedAs")?.takeIf { it == "rest" || it == "unrecorded" } ?: return error(400, "format")
                s.patch("settings", s.id, obj("untimed_as" to v))
                json(200, obj("untimedAs" to v))
            }
            path == "/api/farm" && get -> {
                val date = query(x)["date"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return error(400, "date")
                dto(FarmDto.serializer(), farm(s, date, now))
            }
            path == "/api/review/weekly" && get -> {
                val week = query(x)["week"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: s.dateOf(now)
                dto(WeekStatsDto.serializer(), weekly(s, mondayOf(week), now))
            }
            path == "/api/settings/prompts" && get -> json(200, obj("contacts" to obj("phone" to s.phone, "email" to s.email)))
            path == "/api/prompts" && get -> Prompts(s, now).list().let { json(it.code, it.body) }
            path == "/api/prompts/claim" && !get -> Prompts(s, now).claim(body).let { json(it.code, it.body) }
            path == "/api/prompts/act" && !get -> Prompts(s, now).act(body).let { json(it.code, it.body) }
            path == "/api/usage" && !get -> {
                val days = (body["days"] as? JsonArray)?.map { day ->
                    (day as? JsonObject)?.let { o -> str(o, "date")?.to(o) } ?: return error(400, "format")
                } ?: return error(400, "format")
                s.usage.putAll(days)
                log("usage from ${d.name}: ${days.joinToString { it.first }}")
                ok
            }
            path == "/api/presence" && !get -> Prompts(s, now).presence(body).let { json(it.code, it.body) }
            else -> error(404, "not found")
        }
    }

    // ---- identity ----

    private fun token(): String = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun newDevice(s: Space, name: String, platform: String, now: Long): Device {
        val d = Device(UUID.randomUUID().toString(), s, name, platform, token())
        d.lastSeenAt = now
        s.devices += d
        tokens[d.token] = d
        return d
    }

    private fun createSpace(b: JsonObject, now: Long): Http {
        when (signup) {
            "closed" -> return error(403, "sign-up is closed", "signup_closed")
            "invite" -> {
                val code = str(b, "inviteCode")?.uppercase()?.filter { !it.isWhitespace() && it != '-' }
                    ?: return error(400, "an invite is required", "invite_required")
                if (!invites.remove(code)) return error(403, "invite not valid", "invite_invalid")
            }
        }
        val tz = str(b, "timezone")?.takeIf { runCatching { ZoneId.of(it) }.isSuccess } ?: Space.DEFAULT_TZ
        val s = Space(UUID.randomUUID().toString(), spec, tz, now)
        spaces += s
        val codes = (1..8).map { (1..8).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("").chunked(4).joinToString("-") }
        s.recoveryCodes += codes.map(::plainCode)
        val d = newDevice(s, str(b, "name") ?: "device", str(b, "platform") ?: "", now)
        log("space ${s.id} created with device ${d.id}")
        return dto(CreateSpaceDto.serializer(), CreateSpaceDto(codes, d.token))
    }

    private fun plainCode(c: String) = c.uppercase().filter { !it.isWhitespace() && it != '-' }

    private fun recover(b: JsonObject, now: Long): Http {
        val code = plainCode(str(b, "code") ?: "")
        val s = spaces.firstOrNull { code.isNotEmpty() && code in it.recoveryCodes } ?: return error(404, "bad recovery code")
        s.recoveryCodes -= code
        return dto(TokenDto.serializer(), TokenDto(newDevice(s, str(b, "name") ?: "device", str(b, "platform") ?: "", now).token))
    }

    private fun pairRequest(b: JsonObject, now: Long): Http {
        var code: String
        do code = "%06d".format(random.nextInt(1_000_000)) while (pendingTicket(code, now) != null)
        val t = Ticket(UUID.randomUUID().toString(), code, token(), now + PAIR_MS, str(b, "name") ?: "device", str(b, "platform") ?: "")
        tickets[t.requestId] = t
        log("pairing request ${t.requestId}: code $code")
        return json(200, obj("requestId" to t.requestId, "code" to code, "pollSecret" to t.pollSecret, "expiresAt" to isoMicro(t.expiresAt)))
    }

    private fun pendingTicket(code: String?, now: Long): Ticket? =
        tickets.values.firstOrNull { it.code == code?.filter(Char::isDigit) && it.status == "pending" && now <= it.expiresAt }

    private fun pairPoll(b: JsonObject, now: Long): Http {
        val t = tickets[str(b, "requestId")]?.takeIf { it.pollSecret == str(b, "pollSecret") } ?: return error(404, "no such request")
        if (t.status == "pending" && now > t.expiresAt) t.status = "expired"
        return dto(PairPollDto.serializer(), PairPollDto(t.status, t.token))
    }

    // ---- contact verification: the code is "sent" by writing it to this server's log ----

    private fun contact(s: Space, kind: String, step: String, b: JsonObject, now: Long): Http {
        if (step == "remove") {
            if (kind == "phone") s.phone = null else s.email = null
            return ok
        }
        val addr = str(b, kind)?.trim() ?: return error(400, "format")
        val valid = if (kind == "phone") Regex("""\+?[0-9][0-9 ()-]{5,19}""").matches(addr) && addr.count(Char::isDigit) >= 6
            else Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(addr)
        if (!valid) return error(400, "format")
        if (spaces.any { it !== s && (if (kind == "phone") it.phone else it.email) == addr }) return error(409, "taken")
        val pending = s.contactCodes[kind]
        if (step == "code") {
            if (pending != null && now - pending.sentAt < RESEND_MS) return error(429, "wait")
            val code = "%06d".format(random.nextInt(1_000_000))
            s.contactCodes[kind] = ContactCode(addr, code, now + CODE_MS, now)
            log(if (kind == "phone") "text to $addr: your Today code is $code" else "mail to $addr: your Today code is $code")
            return ok
        }
        if (pending == null || pending.address != addr || now > pending.expiresAt) return error(400, "expired")
        if (pending.code != str(b, "code")?.trim()) return error(400, "wrong")
        s.contactCodes.remove(kind)
        if (kind == "phone") s.phone = addr else s.email = addr
        return ok
    }

    // ---- the update manifest and its APK ----

    /** Taken when the stand-in is made, as a release publishes it: an APK file changed since no longer matches. */
    private val apkSha256 = apk?.takeIf { it.isFile }?.let { f -> MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) } }

    private fun manifest(): Http {
        val f = apk?.takeIf { it.isFile } ?: return error(404, "no update")
        return json(200, obj("versionCode" to apkVersionCode, "versionName" to apkVersionName, "url" to APK_NAME,
            "sha256" to apkSha256, "size" to f.length()))
    }

    private fun download(x: HttpExchange) {
        val f = apk?.takeIf { it.isFile }
        log("GET ${x.requestURI} ${if (f == null) 404 else 200}")
        if (f == null) { x.sendResponseHeaders(404, -1); x.close(); return }
        x.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
        x.sendResponseHeaders(200, f.length())
        x.responseBody.use { out -> f.inputStream().use { it.copyTo(out) } }
        x.close()
    }

    // ---- GET /api/sync/events: "hello" with the cursor, then "poke" after every change ----

    private fun events(x: HttpExchange) {
        val d = synchronized(this) { device(x) }
        if (d == null) {
            x.sendResponseHeaders(401, -1); x.close(); return
        }
        val s = d.space
        val q = LinkedBlockingQueue<Long>()
        val listener: (Long) -> Unit = { q.offer(it) }
        s.listeners += listener
        try {
            x.responseHeaders.set("Content-Type", "text/event-stream")
            x.responseHeaders.set("Cache-Control", "no-cache")
            x.sendResponseHeaders(200, 0)
            val out = x.responseBody
            fun send(frame: String) { out.write(frame.toByteArray(Charsets.UTF_8)); out.flush() }
            send("event: hello\ndata: {\"v\":${synchronized(this) { s.seq }}}\n\n")
            while (true) {
                val v = q.poll(15, TimeUnit.SECONDS)
                // A revoked device's stream ends; its reconnect then meets a 401.
                if (stopped || d.revoked) break
                send(if (v == null) ": keep-alive\n\n" else "event: poke\ndata: {\"v\":$v}\n\n")
            }
        } catch (_: IOException) {
            // the client went away
        } finally {
            s.listeners -= listener
            x.close()
        }
    }

    companion object {
        const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
        const val APK_NAME = "today.apk"
        const val PAIR_MS = 10 * 60_000L
        const val CODE_MS = 10 * 60_000L
        const val RESEND_MS = 30_000L

        fun log(msg: String) = println("[stub ${java.time.LocalTime.now().withNano(0)}] $msg")
    }
}

/** Makes the stand-in's key pair and self-signed certificate once, with the JDK's keytool. */
object Cert {
    const val PASS = "changeit"
    const val KEY = "stub-key.p12"
    const val PEM = "stub-cert.pem"
    const val TRUST = "stub-trust.p12"

    /** The PKCS12 key store of [dir], made with its certificate (PEM) and trust store when missing. */
    fun ensure(dir: File): File {
        dir.mkdirs()
        val key = File(dir, KEY)
        val pem = File(dir, PEM)
        val trust = File(dir, TRUST)
        if (!key.exists()) {
            pem.delete(); trust.delete()
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1,ip:::1",
                "-storetype", "PKCS12", "-keystore", key.path, "-storepass", PASS, "-keypass", PASS)
        }
        if (!pem.exists()) keytool("-exportcert", "-rfc", "-alias", "stub", "-storetype", "PKCS12", "-keystore", key.path,
            "-storepass", PASS, "-file", pem.path)
        if (!trust.exists()) keytool("-importcert", "-noprompt", "-alias", "today-stub", "-file", pem.path,
            "-storetype", "PKCS12", "-keystore", trust.path, "-storepass", PASS)
        return key
    }

    /** Makes the files in the folder args[0] (default target/stub), e.g. before a test JVM that trusts them starts. */
    @JvmStatic
    fun main(args: Array<String>) {
        ensure(File(args.firstOrNull() ?: "target/stub"))
    }

    private fun keytool(vararg args: String) {
        val cmd = listOf(File(System.getProperty("java.home"), "bin/keytool").path) + args
        val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "keytool failed: $out" }
    }
}

/** `--port 8443 --dir target/stub --signup open|invite|closed --apk FILE --apk-version-code N --apk-version-name X` */
fun main(args: Array<String>) {
    val a = args.toList().chunked(2).filter { it.size == 2 }.associate { it[0].removePrefix("--") to it[1] }
    val server = StubServer(
        port = a["port"]?.toInt() ?: 8443,
        dir = File(a["dir"] ?: "target/stub"),
        assets = File(a["assets"] ?: "src/main/assets/syncspec"),
        signup = a["signup"] ?: "open",
        apk = a["apk"]?.let(::File),
        apkVersionCode = a["apk-version-code"]?.toLong() ?: 1,
        apkVersionName = a["apk-version-name"] ?: "0.0.1",
    ).start()
    StubServer.log("JVM clients trust it with -Djavax.net.ssl.trustStore=${server.trustStore.absolutePath} " +
        "-Djavax.net.ssl.trustStoreType=PKCS12 -Djavax.net.ssl.trustStorePassword=${Cert.PASS}")
    Thread.currentThread().join()
}
