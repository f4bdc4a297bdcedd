/*
 * STAND-IN, not the real service. It replaces the servers the app talks to and that can't be had
 * here: the account API (ApiClient), the OAuth sign-in service it names at
 * /api/v1/app/auth/providers, the subscription URL, the billing behind /webapp/buy (which answers
 * unpaid: nothing here pays), the link check (generate_204) and the IP trace (cdn-cgi/trace).
 * JDK HTTP server on a free loopback port; state in memory, seeded from stubs/server/data.json.
 * Mail is its log: codes that the real service would send are printed.
 */
package standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Serves every path through one context: handle reads the query and any JSON body, looks up the
 * caller's account from the X-Session-Token header only when a route uses it, then picks the
 * answer by path. send writes that answer as JSON, JPEG bytes or plain text and closes the
 * exchange. Any failed check throws Reply, which the context turns into that status and body,
 * while any other exception becomes a 500. Accounts, sessions, codes, payments and uploaded images
 * live in concurrent maps that are seeded from the data file at construction, so each instance
 * starts from that file. Six-digit codes come from SecureRandom, and mail keeps the last code sent
 * to each address. start must run before requests are answered, and pointAppHere sets the app's
 * system properties to this port.
 */
class StandInServer(dataFile: File = File("stubs/server/data.json")) {
    class Device(val id: Int, val hwid: String, val name: String, val platform: String)
    class Account(val id: Long, var login: String, var password: String?, var name: String) {
        var balance = 0.0
        var avatarUrl: String? = null
        var activeUntil = 0L
        var planDevices = 0
        val subToken = UUID.randomUUID().toString()
        val devices: MutableList<Device> = Collections.synchronizedList(mutableListOf())
        val active get() = activeUntil > System.currentTimeMillis()
    }
    /** A payment; only test code sets [status] to "paid", the billing stand-in never does. */
    class Payment(val id: String, val account: Account, val plan: JsonObject) {
        @Volatile var status = "pending"
        var applied = false
    }
    private class Pending(val email: String, val password: String, val code: String)
    private class Grant(val account: Account, val until: Long)
    private class OAuthCode(val challenge: String, val provider: String)

    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val gson = Gson()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"
    val anonKey = "standin-anon-" + UUID.randomUUID()

    val accounts = ConcurrentHashMap<Long, Account>()
    val payments = ConcurrentHashMap<String, Payment>()
    /** The last code "mailed" to each address, as its log shows it. */
    val mail = ConcurrentHashMap<String, String>()
    val sessions = ConcurrentHashMap<String, Account>()
    private val registrations = ConcurrentHashMap<String, Pending>()
    private val resets = ConcurrentHashMap<String, String>()
    private val loginCodes = ConcurrentHashMap<String, Grant>()
    private val oauthCodes = ConcurrentHashMap<String, OAuthCode>()
    private val oauthTokens = ConcurrentHashMap<String, String>()
    private val media = ConcurrentHashMap<String, ByteArray>()
    private var nextId = 800_000L
    private var nextDevice = 1

    init {
        data.getAsJsonArray("accounts").map { it.asJsonObject }.forEach {
            val account = Account(it["id"].asLong, it["login"].asString, it["password"].asString, it["name"].asString)
            account.balance = it["balance_rub"].asDouble
            accounts[account.id] = account
        }
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Reply) {
                send(exchange, e.code, e.body)
            } catch (e: Exception) {
                send(exchange, 500, error(e.toString()))
            }
        }
        server.executor = Executors.newCachedThreadPool()
    }

    fun start(): StandInServer = apply { server.start(); log("listening on $baseUrl") }
    fun stop() = server.stop(0)

    private class Reply(val code: Int, val body: Any) : Exception()
    private fun fail(code: Int, message: String): Nothing = throw Reply(code, error(message))
    private fun error(message: String) = JsonObject().apply { addProperty("error", message) }
    private fun log(line: String) = println("[stand-in] $line")
    private fun mail(to: String, what: String, code: String) {
        mail[to] = code
        log("mail to $to: $what $code")
    }

    private fun handle(x: HttpExchange) {
        val path = x.requestURI.path
        log("${x.requestMethod} $path")
        val query = (x.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val body = x.requestBody.readBytes().toString(Charsets.UTF_8)
        val json = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: JsonObject()
        fun field(name: String) = json[name]?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
        fun required(name: String) = field(name).ifEmpty { fail(400, "Поле $name не заполнено") }
        val user by lazy {
            sessions[x.requestHeaders.getFirst("X-Session-Token") ?: ""] ?: fail(401, "Сессия недействительна")
        }
        // The cdn-cgi/trace branch returns only ip, a fixed loc of ZZ and visit_scheme=http.
        // Cloudflare's trace lists more fields and gives the caller's real country code in loc.
        val reply: Any = when (path) {
            "/generate_204" -> throw Reply(204, "")
            "/cdn-cgi/trace" -> "ip=${x.remoteAddress.address.hostAddress}\nloc=ZZ\nvisit_scheme=http\n"
            "/api/v1/app/version" -> {
                val latest = data["latest_version"].asString
                JsonObject().apply {
                    addProperty("update_available", newer(latest, query["current"] ?: "0"))
                    addProperty("latest", latest)
                    addProperty("url", "$baseUrl/download/$latest")
                    addProperty("notes", data["update_notes"].asString)
                    addProperty("required", false)
                }
            }
            "/api/v1/app/auth/login" -> {
                val login = required("login")
                val password = required("password")
                val account = accounts.values.firstOrNull { it.login.equals(login, true) }
                if (account?.password == null || account.password != password) fail(401, "Неверный логин или пароль")
                session(account)
            }
            "/api/v1/app/auth/register" -> {
                val email = required("email").lowercase()
                val password = required("password")
                if ('@' !in email) fail(400, "Неверный адрес почты")
                if (password.length < 6) fail(400, "Пароль слишком короткий")
                if (accounts.values.any { it.login.equals(email, true) }) fail(409, "Аккаунт с этой почтой уже есть")
                val code = sixDigits()
                registrations[email] = Pending(email, password, code)
                mail(email, "код подтверждения", code)
                ok()
            }
            "/api/v1/app/auth/register/confirm" -> {
                val email = required("email").lowercase()
                val pending = registrations[email]
                if (pending == null || pending.code != required("code")) fail(400, "Неверный код")
                registrations.remove(email)
                val account = Account(nextId++, email, pending.password, email)
                accounts[account.id] = account
                session(account)
            }
            "/api/v1/app/auth/reset/request" -> {
                val login = required("login")
                accounts.values.firstOrNull { it.login.equals(login, true) }?.let {
                    val code = sixDigits()
                    resets[it.login] = code
                    mail(it.login, "код сброса", code)
                }
                ok()
            }
            "/api/v1/app/auth/reset/confirm" -> {
                val account = accounts.values.firstOrNull { it.login.equals(required("login"), true) }
                if (account == null || resets[account.login] != required("code")) fail(400, "Неверный код")
                val password = required("password")
                if (password.length < 6) fail(400, "Пароль слишком короткий")
                resets.remove(account.login)
                account.password = password
                session(account)
            }
            "/api/v1/app/auth/code" -> {
                val code = sixDigits()
                loginCodes[code] = Grant(user, System.currentTimeMillis() + 5 * 60_000)
                JsonObject().apply { addProperty("ok", true); addProperty("code", code); addProperty("expires_in", 300) }
            }
            "/api/v1/app/auth/code/redeem" -> {
                val grant = loginCodes.remove(required("code"))
                if (grant == null || grant.until < System.currentTimeMillis() || !accounts.containsKey(grant.account.id)) {
                    fail(400, "Код недействителен или истёк")
                }
                session(grant.account)
            }
            "/api/v1/app/auth/profile/name" -> {
                user.name = required("name").take(64)
                JsonObject().apply { addProperty("ok", true); addProperty("name", user.name) }
            }
            "/api/v1/app/auth/profile/avatar" -> {
                val image = runCatching { Base64.getDecoder().decode(required("image")) }.getOrNull()
                if (image == null || image.size < 3 || image[0] != 0xFF.toByte() || image[1] != 0xD8.toByte()) {
                    fail(400, "Нужна картинка JPEG")
                }
                val url = "/media/avatars/${user.id}-${System.nanoTime()}.jpg"
                media[url] = image
                user.avatarUrl = url
                JsonObject().apply { addProperty("ok", true); addProperty("avatar_url", url) }
            }
            "/api/v1/app/auth/account/delete" -> {
                val account = user
                accounts.remove(account.id)
                sessions.values.removeIf { it === account }
                ok()
            }
            "/api/v1/app/auth/providers" -> JsonObject().apply {
                add("supabase", JsonObject().apply { addProperty("url", baseUrl); addProperty("key", anonKey) })
            }
            "/auth/v1/authorize" -> {
                val provider = query["provider"].orEmpty()
                val redirect = query["redirect_to"].orEmpty()
                if (provider !in setOf("google", "apple")) fail(400, "Unsupported provider: $provider")
                if (query["code_challenge_method"] != "S256" || query["code_challenge"].isNullOrEmpty() || redirect.isEmpty()) {
                    fail(400, "PKCE challenge and redirect are required")
                }
                val code = UUID.randomUUID().toString()
                oauthCodes[code] = OAuthCode(query["code_challenge"]!!, provider)
                // Unlike Supabase's authorize endpoint, which sends the browser to the Google or
                // Apple sign-in page first, this sends it straight back to redirect_to with a
                // code. No sign-in happens, and the email later tied to the token is simply the
                // provider name plus a fixed domain.
                x.responseHeaders.add("Location", "$redirect?code=$code")
                throw Reply(302, "")
            }
            "/auth/v1/token" -> {
                if (query["grant_type"] != "pkce" || x.requestHeaders.getFirst("apikey") != anonKey) {
                    throw Reply(401, JsonObject().apply { addProperty("msg", "Invalid API key or grant") })
                }
                val grant = oauthCodes.remove(field("auth_code"))
                val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(field("code_verifier").toByteArray(Charsets.US_ASCII)),
                )
                if (grant == null || grant.challenge != challenge) {
                    throw Reply(400, JsonObject().apply { addProperty("error_description", "Invalid code or verifier") })
                }
                val token = UUID.randomUUID().toString()
                oauthTokens[token] = "${grant.provider}-user@oauth.test"
                // Supabase's PKCE token grant returns a JWT access token with token_type,
                // expires_in, refresh_token and the user. This returns only a random UUID as
                // access_token, which never expires, and /api/v1/app/auth/supabase is the only
                // route that accepts it.
                JsonObject().apply { addProperty("access_token", token) }
            }
            "/api/v1/app/auth/supabase" -> {
                val email = oauthTokens[required("access_token")] ?: fail(401, "Токен входа недействителен")
                val account = accounts.values.firstOrNull { it.login == email }
                    ?: Account(nextId++, email, null, email.substringBefore('-').replaceFirstChar { it.uppercase() })
                        .also { accounts[it.id] = it }
                session(account)
            }
            "/api/v1/webapp/data" -> {
                applyPaid(user)
                JsonObject().apply {
                    add("user", userJson(user))
                    add("subscription", subscription(user))
                    add("plans", data["plans"])
                    add("config", data["config"])
                }
            }
            "/api/v1/webapp/devices" -> JsonObject().apply {
                addProperty("ok", true)
                add("devices", JsonArray().apply {
                    user.devices.forEach { d ->
                        add(JsonObject().apply {
                            addProperty("id", d.id); addProperty("hwid", d.hwid); addProperty("name", d.name)
                            addProperty("platform", d.platform); addProperty("is_hwid", true)
                        })
                    }
                })
                addProperty("device_limit", user.planDevices)
                addProperty("used_count", user.devices.size)
            }
            "/api/v1/webapp/devices/delete" -> {
                val hwid = field("hwid")
                val id = field("device_id")
                if (!user.devices.removeIf { (hwid.isNotEmpty() && it.hwid == hwid) || (id.isNotEmpty() && it.id.toString() == id) }) {
                    fail(404, "Устройство не найдено")
                }
                ok()
            }
            "/api/v1/webapp/devices/reset" -> { user.devices.clear(); ok() }
            "/api/v1/webapp/buy" -> {
                val plan = data.getAsJsonArray("plans").map { it.asJsonObject }
                    .firstOrNull { it["id"].asString == field("plan_id") } ?: fail(404, "Тариф не найден")
                val price = plan["price_rub"].asDouble
                when (field("payment_method")) {
                    "sbp" -> {
                        val payment = Payment(UUID.randomUUID().toString(), user, plan)
                        payments[payment.id] = payment
                        JsonObject().apply {
                            addProperty("ok", true); addProperty("payment_id", payment.id)
                            addProperty("pay_url", "$baseUrl/pay/${payment.id}")
                        }
                    }
                    "balance" -> {
                        if (user.balance < price) fail(402, "Недостаточно средств на балансе")
                        user.balance -= price
                        activate(user, plan)
                        JsonObject().apply { addProperty("ok", true); addProperty("message", "Тариф оплачен с баланса") }
                    }
                    else -> fail(400, "Способ оплаты не поддерживается")
                }
            }
            "/api/v1/webapp/check-payment" -> {
                val payment = payments[required("payment_id")]?.takeIf { it.account === user } ?: fail(404, "Платёж не найден")
                applyPaid(user)
                JsonObject().apply {
                    addProperty("ok", true); addProperty("is_paid", payment.status == "paid"); addProperty("status", payment.status)
                }
            }
            "/api/v1/webapp/redeem-promo" -> { required("code"); fail(400, "Промокод не найден или уже использован") }
            else -> when {
                path.startsWith("/sub/") -> subscriptionBody(path.removePrefix("/sub/"), x)
                path.startsWith("/pay/") -> "Оплата ${path.removePrefix("/pay/")}: ожидает оплаты (стенд, без оплаты)"
                path.startsWith("/media/") -> throw Reply(200, media[path] ?: fail(404, "Нет файла"))
                else -> fail(404, "Нет такого адреса: $path")
            }
        }
        send(x, 200, reply)
    }

    private fun send(x: HttpExchange, code: Int, body: Any) {
        val bytes = when (body) {
            is ByteArray -> body
            is JsonObject -> gson.toJson(body).toByteArray(Charsets.UTF_8)
            else -> body.toString().toByteArray(Charsets.UTF_8)
        }
        x.responseHeaders.add(
            "Content-Type",
            when (body) { is ByteArray -> "image/jpeg"; is JsonObject -> "application/json; charset=utf-8"; else -> "text/plain; charset=utf-8" },
        )
        x.responseHeaders.add("Connection", "close")
        x.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) x.responseBody.write(bytes)
        x.close()
    }

    private fun ok() = JsonObject().apply { addProperty("ok", true) }
    private fun sixDigits() = String.format("%06d", random.nextInt(1_000_000))

    private fun session(account: Account): JsonObject {
        val token = UUID.randomUUID().toString()
        sessions[token] = account
        return JsonObject().apply {
            addProperty("ok", true)
            addProperty("session_token", token)
            add("user", JsonObject().apply { addProperty("telegram_id", account.id); addProperty("first_name", account.name) })
        }
    }

    private fun userJson(account: Account) = JsonObject().apply {
        addProperty("telegram_id", account.id)
        addProperty("first_name", account.name)
        addProperty("balance_rub", account.balance)
        addProperty("has_used_trial", false)
        account.avatarUrl?.let { addProperty("avatar_url", it) }
    }

    private fun subscription(account: Account) = JsonObject().apply {
        val active = account.active
        addProperty("is_active", active)
        addProperty("status", if (active) "active" else "none")
        addProperty("status_label", if (active) "Активна" else "Нет подписки")
        addProperty("days_left", if (active) ((account.activeUntil - System.currentTimeMillis()) / 86_400_000L).toInt() else 0)
        addProperty("device_limit", account.planDevices)
        addProperty("devices_count", account.devices.size)
        if (active) addProperty("subscription_url", "$baseUrl/sub/${account.subToken}")
    }

    /** The subscription answers only while active; each fetch records the device from its headers. */
    private fun subscriptionBody(token: String, x: HttpExchange): String {
        val account = accounts.values.firstOrNull { it.subToken == token } ?: fail(404, "Подписка не найдена")
        if (!account.active) fail(403, "Подписка не активна")
        val hwid = x.requestHeaders.getFirst("x-hwid").orEmpty()
        synchronized(account.devices) {
            if (hwid.isNotEmpty() && account.devices.none { it.hwid == hwid }) {
                if (account.devices.size >= account.planDevices) fail(403, "Превышен лимит устройств")
                val model = x.requestHeaders.getFirst("x-device-model").orEmpty().ifEmpty { "Устройство" }
                val os = listOfNotNull(x.requestHeaders.getFirst("x-device-os"), x.requestHeaders.getFirst("x-ver-os")).joinToString(" ")
                account.devices += Device(nextDevice++, hwid, model, os)
            }
        }
        val links = data.getAsJsonArray("servers").map { it.asJsonObject }.joinToString("\n") { s ->
            "vless://${UUID.nameUUIDFromBytes(account.subToken.toByteArray())}@127.0.0.1:$port?security=${s["security"].asString}" +
                "&type=${s["type"].asString}&sni=standin.test&pbk=standin-key&fp=chrome#" +
                URLEncoder.encode(s["name"].asString, "UTF-8").replace("+", "%20")
        }
        return Base64.getEncoder().encodeToString(links.toByteArray(Charsets.UTF_8))
    }

    /** A paid payment turns the subscription active once. */
    @Synchronized
    private fun applyPaid(account: Account) {
        payments.values.filter { it.account === account && it.status == "paid" && !it.applied }.forEach {
            it.applied = true
            activate(account, it.plan)
        }
    }

    private fun activate(account: Account, plan: JsonObject) {
        val from = maxOf(account.activeUntil, System.currentTimeMillis())
        account.activeUntil = from + plan["duration_days"].asLong * 86_400_000L
        account.planDevices = plan["device_limit"].asInt
    }

    private fun newer(latest: String, current: String): Boolean {
        val a = latest.split('.').map { it.toIntOrNull() ?: 0 }
        val b = current.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    /** Points the app's four addresses at this server (the JVM system properties the app reads). */
    fun pointAppHere(): StandInServer = apply {
        System.setProperty("dorlenix.api.base", baseUrl)
        System.setProperty("dorlenix.check.url", "$baseUrl/generate_204")
        System.setProperty("dorlenix.trace.url", "$baseUrl/cdn-cgi/trace")
        System.setProperty("dorlenix.media.base", baseUrl)
    }
}
