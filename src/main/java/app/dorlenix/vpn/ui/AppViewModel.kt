/*
 * Holds the whole screen state in one StateFlow and drives sign-in, account loading, the server
 * list, VPN connection, payments, devices, settings, the IP check and update checks. Sign-in
 * actions run through runAuth, which turns any exception into a message, and each successful
 * sign-in ends in saveSession, which stores the token and starts reload. reload fetches account
 * data, loads the subscription into server groups through setGroups, caches both in SessionStore,
 * and then resolves a connect that waitForServers deferred. connect picks candidate servers and
 * hands them to startConnect, whose loop calls attempt for each one and watches
 * VpnController.status. connectJob, connectWhenReady and ipJob are shared between these paths, so
 * disconnect and logout clear them before stopping the tunnel.
 */
package app.dorlenix.vpn.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.dorlenix.vpn.api.ApiClient
import app.dorlenix.vpn.api.ApiException
import app.dorlenix.vpn.api.BuyResponse
import app.dorlenix.vpn.api.DeviceInfo
import app.dorlenix.vpn.api.DevicesResponse
import app.dorlenix.vpn.api.LoginCodeResponse
import app.dorlenix.vpn.api.PaymentStatusResponse
import app.dorlenix.vpn.api.PlanInfo
import app.dorlenix.vpn.api.PromoResponse
import app.dorlenix.vpn.api.SessionResponse
import app.dorlenix.vpn.api.SupabaseAuth
import app.dorlenix.vpn.api.WebAppData
import app.dorlenix.vpn.session.SessionStore
import app.dorlenix.vpn.vpn.Journal
import app.dorlenix.vpn.vpn.JournalEntry
import app.dorlenix.vpn.vpn.ServerCatalog
import app.dorlenix.vpn.vpn.Subscription
import app.dorlenix.vpn.vpn.TrafficStats
import app.dorlenix.vpn.vpn.VlessServer
import app.dorlenix.vpn.vpn.VpnController
import app.dorlenix.vpn.vpn.VpnSettings
import app.dorlenix.vpn.vpn.VpnStatus
import app.dorlenix.vpn.vpn.XrayConfig
import app.dorlenix.vpn.vpn.protocolTitle
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

// Разбор ответа trace (строки вида ключ=значение, разделитель — '='). Значения ip и loc
// ищем по имени ключа, а не по номеру строки.
fun parseTrace(text: String): Pair<String, String?>? {
    // Splits each line at its first '=', so "k=a=b" gives key k and value "a=b". A line with no
    // '=' or with '=' first (an empty key) is dropped, and for a repeated key toMap keeps the last
    // value.
    val map = text.lines().mapNotNull { line ->
        val i = line.indexOf('=')
        if (i > 0) line.substring(0, i).trim() to line.substring(i + 1).trim() else null
    }.toMap()
    val ip = map["ip"]?.takeIf { it.isNotEmpty() } ?: return null
    val loc = map["loc"]?.takeIf { it.isNotEmpty() }
    return ip to loc
}

/**
 * _state is internal rather than private so that startConnectAttempts, an extension function in
 * another file, can update it.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The running server loop. startConnect, disconnect and logout cancel it, so at most one loop
     * drives VpnController at a time.
     */
    private var connectJob: Job? = null

    /** Коннект, отложенный на время загрузки серверов. Действие срабатывает из [reload]. */
    private var connectWhenReady: (() -> Unit)? = null

    /**
     * The current IP lookup. refreshIp cancels it before starting a new one. withContext checks
     * for cancellation when it returns, so a cancelled lookup never writes its result over a newer
     * one.
     */
    private var ipJob: Job? = null

    /**
     * Persists the token, account and subscription caches, the pending OAuth state and the hwid
     * sent in device headers.
     */
    private val store = SessionStore(application)
    private val vpnSettings = VpnSettings(application)
    private val gson = Gson()

    /**
     * The first state comes from local storage only: the user counts as signed in whenever a token
     * is stored, and prefs are read from VpnSettings.
     */
    internal val _state = MutableStateFlow(
        UiState(
            loggedIn = store.token != null,
            prefs = readPrefs(),
        )
    )
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * These are shared singleton flows, so every view model sees the same tunnel status, traffic
     * and journal.
     */
    val vpnStatus: StateFlow<VpnStatus> = VpnController.status
    val stats: StateFlow<TrafficStats> = VpnController.stats
    val journal: StateFlow<List<JournalEntry>> = Journal.entries

    /** Версия приложения, та же, что в User-Agent. */
    val version: String = ApiClient.userAgent.substringAfter('/')

    /** Последнее событие журнала. */
    val tunnelEvent: String get() = journal.value.lastOrNull()?.text ?: "Событий нет"

    /** Автоподключение при запуске сработает один раз за сессию, не при каждом возврате в приложение. */
    private var autoConnectPending = vpnSettings.connectOnLaunch && !autoConnectDone

    /**
     * The raw subscription body from the last successful fetch or from the cache. A failed
     * loadServers leaves it unchanged, so the next cache write in reload keeps the old servers
     * instead of erasing them.
     */
    private var subscriptionText = ""

    init {
        Journal.init(application)
        // Наблюдатель статуса туннеля: при подъёме или падении туннеля обновляет сведения об IP.
        viewModelScope.launch { VpnController.status.collect(StatusCollector(this@AppViewModel)) }
        // Фоновая проверка обновлений при запуске.
        checkUpdate(manual = false)
        // Both steps need a stored token. refresh only launches a coroutine, so init returns
        // without waiting for the network.
        if (_state.value.loggedIn) {
            restoreCachedAccount()
            refresh()
        }
    }

    fun setStage(stage: AuthStage) {
        // info and message are cleared so that notes from the previous auth screen do not carry
        // over.
        _state.update {
            it.copy(authStage = stage, info = null, message = null)
        }
    }

    /**
     * OAuth через PKCE: verifier сохраняется в хранилище сессии до возврата из браузера,
     * а Supabase возвращает готовый ?code=.
     */
    fun startOAuth(provider: String, open: (Uri) -> Unit) {
        // runAuth turns any failure in loading the config, building PKCE or checking the provider
        // into a screen message, and the browser is then never opened.
        runAuth {
            val supabase = SupabaseAuth.loadConfig()
            val pkce = SupabaseAuth.pkce()
            // completeOAuth reads the verifier, URL and key from the store rather than from
            // memory, so they must be written before the browser opens.
            store.pendingOAuth = JsonObject().apply {
                addProperty("verifier", pkce.verifier)
                addProperty("url", supabase.url)
                addProperty("key", supabase.key)
            }.toString()
            val authorize = SupabaseAuth.authorizeUrl(supabase, provider, pkce.challenge)
            // Проверяем что провайдер включен в Supabase до перехода в браузер.
            SupabaseAuth.checkProviderEnabled(authorize, provider)
            open(authorize)
        }
    }

    /** Обмен кода после возврата в приложение. Ошибка провайдера приходит тут же ?error=, а не падает в краш. */
    fun completeOAuth(uri: Uri) {
        // If the stored JSON does not parse, the result is null, which is handled the same as
        // having no pending sign-in.
        val pending = store.pendingOAuth?.let {
            runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull()
        }
        // The stored state is cleared before the code is checked, so each verifier is used in at
        // most one exchange, even when the return carries an error.
        store.pendingOAuth = null

        val code = uri.getQueryParameter("code")
        // When there is no pending state or no code, the provider's error_description is shown,
        // then its error, and a generic cancel text if neither is present.
        if (pending == null || code.isNullOrBlank()) {
            val failure = uri.getQueryParameter("error_description") ?: uri.getQueryParameter("error")
            _state.update {
                it.copy(message = failure?.let { f -> "Вход не выполнен: $f" }
                    ?: "Вход отменён, попробуйте ещё раз")
            }
            return
        }
        // The parsed pending object, the code and this view model are passed on, all inside
        // runAuth's error handling.
        runAuth { CompleteOAuth(pending, code, this).run() }
    }

    fun login(login: String, password: String) = runAuth {
        // The response goes straight to saveSession. A reply without session_token becomes an
        // AppError that runAuth shows.
        saveSession(ApiClient.postJson("/api/v1/app/auth/login", obj("login" to login, "password" to password)))
    }

    fun startRegister(email: String, password: String) = runAuth {
        // Nothing is stored on the server reply. The email is kept in authEmail because
        // confirmRegister has to send it together with the code.
        ApiClient.postJson("/api/v1/app/auth/register", obj("email" to email, "password" to password))
        _state.update {
            it.copy(
                authStage = AuthStage.REGISTER_CODE,
                authEmail = email,
                info = "Код подтверждения отправлен на $email",
            )
        }
    }

    fun confirmRegister(code: String) = runAuth {
        // authEmail is null after setStage to another flow's start, after logout or after a
        // successful sign-in. In that case the user is asked to start over and nothing is posted.
        val email = _state.value.authEmail ?: throw AppError("Начните регистрацию заново")
        saveSession(ApiClient.postJson("/api/v1/app/auth/register/confirm", obj("email" to email, "code" to code)))
    }

    fun requestReset(login: String) = runAuth {
        // The login is kept in authLogin for confirmReset. The info text does not depend on
        // whether the account exists.
        ApiClient.postJson("/api/v1/app/auth/reset/request", obj("login" to login))
        _state.update {
            it.copy(
                authStage = AuthStage.RESET_CONFIRM,
                authLogin = login,
                info = "Если аккаунт найден, код отправлен на почту или в Telegram",
            )
        }
    }

    fun confirmReset(code: String, password: String) = runAuth {
        // As in confirmRegister, a missing authLogin stops the request before any network call.
        val login = _state.value.authLogin ?: throw AppError("Запросите код заново")
        saveSession(
            ApiClient.postJson(
                "/api/v1/app/auth/reset/confirm",
                obj("login" to login, "code" to code, "password" to password)
            )
        )
    }

    fun signInWithCode(code: String) = runAuth {
        // A code from requestLoginCode on another device is exchanged here for a session of its
        // own.
        saveSession(ApiClient.postJson("/api/v1/app/auth/code/redeem", obj("code" to code)))
    }

    fun logout(message: String? = null) {
        // The connect loop and any deferred connect are dropped before the tunnel stops, so
        // neither can bring the tunnel back after the disconnect.
        connectJob?.cancel()
        connectJob = null
        connectWhenReady = null
        VpnController.disconnect(getApplication<Application>())
        store.clear()
        // The whole state is replaced, not copied: data, groups, the pending payment and every
        // other field take UiState's defaults.
        _state.value = UiState(loggedIn = false, message = message)
    }

    fun refresh() {
        // Nothing here merges calls, so each call starts its own reload.
        viewModelScope.launch { reload() }
    }

    /** Мгновенный показ последних данных аккаунта с прошлого запуска, пока летит свежий запрос. */
    private fun restoreCachedAccount() {
        // If there is no cache, or the cache does not parse, the method returns and the screen
        // stays empty until reload finishes.
        val cached = store.accountCache ?: return
        val data = runCatching { gson.fromJson(cached, WebAppData::class.java) }.getOrNull() ?: return
        // The cached subscription text is restored too, so the server groups appear together with
        // the account data.
        subscriptionText = store.subscriptionCache ?: ""
        _state.update { it.copy(data = data) }
        setGroups(Subscription.parse(subscriptionText))
    }

    suspend fun reload() {
        // Without a token it returns before touching refreshing and before resolving a deferred
        // connect.
        val token = store.token ?: return
        _state.update { it.copy(refreshing = true) }
        try {
            val raw = ApiClient.getJson("/api/v1/webapp/data", token)
            val data = gson.fromJson(raw, WebAppData::class.java)
            _state.update { it.copy(message = null, data = data) }

            val url = data.subscription?.subscription_url
            // Servers are fetched only for an active subscription with a non-empty URL. Otherwise
            // the text and the groups are cleared.
            if (data.subscription?.is_active == true && !url.isNullOrEmpty()) {
                loadServers(url)
            } else {
                subscriptionText = ""
                setGroups(emptyList())
            }
            // Caches are written only after the response has parsed. The raw JSON is stored, which
            // is the same form restoreCachedAccount parses.
            store.accountCache = raw.toString()
            store.subscriptionCache = subscriptionText

            // An active subscription settles a pending payment even when checkPayment never ran.
            if (_state.value.pendingPayment != null && data.subscription?.is_active == true) {
                _state.update {
                    it.copy(
                        paymentCheck = PaymentCheck.IDLE,
                        pendingPayment = null,
                        notice = "Оплата получена, подписка активна",
                    )
                }
            }
            _state.update { it.copy(refreshing = false, hasLoaded = true) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled scope is not shown as an error.
            // resolvePendingConnect is skipped in that case.
            throw e
        } catch (e: ApiException) {
            // A 401 ends the session. logout also clears connectWhenReady, so the
            // resolvePendingConnect call below does nothing.
            if (e.code == HTTP_UNAUTHORIZED) {
                logout("Сессия истекла, войдите снова")
            } else {
                _state.update { it.copy(refreshing = false, hasLoaded = true, message = messageFor(e)) }
            }
        } catch (e: Exception) {
            _state.update { it.copy(refreshing = false, hasLoaded = true, message = messageFor(e)) }
        }
        // This runs after success and after each handled error, so a deferred connect always
        // either proceeds or reports that servers did not load.
        resolvePendingConnect()
    }

    /** Вызывается при возврате приложения на передний план: обновляет данные и проверяет ожидающую оплату. */
    fun handleBecameActive() {
        if (!_state.value.loggedIn) return
        refresh()
        // checkPayment runs alongside the reload just started and reads pendingPayment as it is
        // now.
        if (_state.value.pendingPayment != null) checkPayment()
    }

    fun setTab(tab: MainTab) = _state.update { it.copy(tab = tab) }
    fun reportError(error: Throwable) = _state.update { it.copy(message = messageFor(error)) }

    /**
     * ApiException is checked first, so it keeps its own message even if it is also an
     * IOException. Any other IOException, including a socket timeout, gets the fixed connectivity
     * text.
     */
    fun messageFor(error: Throwable): String = when (error) {
        is ApiException, is AppError -> error.message ?: "Ошибка сервера"
        is IOException -> "Нет связи с сервером. Проверьте подключение к интернету."
        else -> error.message ?: "Непредвиденная ошибка"
    }

    fun selectGroup(id: String) = _state.update { it.copy(selectedGroupId = id) }
    /**
     * A null selection means every server of every group is a candidate.
     */
    fun selectAuto() = _state.update { it.copy(selectedGroupId = null) }

    fun connect() {
        val s = _state.value
        // The selected group's servers are used, or, when selectedGroup is null, the servers of
        // all groups flattened in group order.
        val candidates = s.selectedGroup?.servers ?: s.groups.flatMap { it.servers }

        if (candidates.isEmpty()) {
            // Список серверов берётся из сети: при автоподключении и в холодный старт он приходит с задержкой
            waitForServers { connect() }
            return
        }
        startConnect(candidates)
    }

    private fun waitForServers(action: () -> Unit) {
        // Only one deferred action is kept, and a newer one replaces an older one. The PROBING
        // phase is shown while the server list loads.
        connectWhenReady = action
        _state.update {
            it.copy(message = null, phase = ConnectPhase.PROBING, connectingSince = System.currentTimeMillis())
        }
        refresh()
    }

    /** Вызывается из [reload]: дождались серверов, поехали; не дождались, сообщаем. */
    private fun resolvePendingConnect() {
        // The action is cleared before it runs, so a single reload uses it at most once.
        val action = connectWhenReady ?: return
        connectWhenReady = null
        // Only the presence of some group is checked here, not whether the selected group has
        // servers.
        if (_state.value.groups.isNotEmpty()) {
            action()
        } else {
            _state.update {
                it.copy(
                    phase = ConnectPhase.IDLE,
                    message = it.message ?: "Серверы не загрузились. Проверьте интернет и попробуйте снова."
                )
            }
        }
    }

    fun disconnect() {
        // The same order as logout: the loop and the deferred connect are cancelled first. The
        // session and the loaded data stay.
        connectJob?.cancel()
        connectJob = null
        connectWhenReady = null
        _state.update { it.copy(phase = ConnectPhase.IDLE) }
        VpnController.disconnect(getApplication<Application>())
    }

    private fun startConnect(candidates: List<VlessServer>) {
        // The previous loop is cancelled. startedAt is passed on so the loop can measure how long
        // the connecting phase has lasted.
        connectJob?.cancel()
        val startedAt = System.currentTimeMillis()
        _state.update {
            it.copy(message = null, phase = ConnectPhase.PROBING, connectingSince = startedAt)
        }
        connectJob = viewModelScope.launch { startConnectAttempts(candidates, startedAt) }
    }

    /**
     * Connected ends the loop with success and Failed moves on to the next server. Aborted ends
     * the loop and shows its text.
     */
    internal sealed interface Attempt {
        data object Connected : Attempt
        data object Failed : Attempt
        data class Aborted(val text: String) : Attempt
    }

    /**
     * Подключение через [VpnController] и ожидание [VpnStatus.Connected] с таймаутами.
     * Если туннель не поднялся, он гасится, и вариант считается провалом.
     */
    internal suspend fun attempt(server: VlessServer): Attempt {
        try {
            // The host is resolved on the IO dispatcher. If resolution fails, the host name itself
            // goes into the config.
            val address = withContext(Dispatchers.IO) {
                runCatching { InetAddress.getByName(server.host).hostAddress }.getOrNull()
            }
            // An exception from building the config or from VpnController.connect returns Aborted,
            // which stops the whole loop rather than trying the next server.
            val json = XrayConfig.build(server, address ?: server.host, vpnSettings.dnsServers)
            VpnController.connect(getApplication<Application>(), json, server.name)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Attempt.Aborted(messageFor(e))
        }

        // Сервис должен хотя бы начать подключение в пределах таймаута.
        val started = withTimeoutOrNull(START_TIMEOUT_MS) {
            vpnStatus.first { it is VpnStatus.Connecting || it is VpnStatus.Connected }
        }
        if (started != null) {
            // Waits up to 30 seconds for the first status other than Connecting. For example,
            // Connecting at 1 s and then Connected at 12 s succeeds. Any other status, or a
            // timeout (null), counts as failure.
            val settled = withTimeoutOrNull(SETTLE_TIMEOUT_MS) {
                vpnStatus.first { it !is VpnStatus.Connecting }
            }
            if (settled is VpnStatus.Connected) return Attempt.Connected
        }

        // A failed server's tunnel is torn down. The wait of up to 5 seconds for a fully stopped
        // status lets the next server start clean, and running out of time is ignored.
        VpnController.disconnect(getApplication<Application>())
        withTimeoutOrNull(STOP_TIMEOUT_MS) {
            vpnStatus.first {
                it !is VpnStatus.Connected && it !is VpnStatus.Connecting && it !is VpnStatus.Reconnecting
            }
        }
        return Attempt.Failed
    }

    /** Название варианта в плашке: название группы и протокол. */
    internal fun connectionLabel(server: VlessServer): String {
        // The first group whose server list contains this server, by equality. For group title "A"
        // and protocol title "B" the label is "A · B". If there is no group, or no protocol title,
        // that part is left out.
        val group = _state.value.groups.firstOrNull { server in it.servers }
        return listOfNotNull(group?.title, server.protocolTitle).joinToString(" · ")
    }

    private suspend fun loadServers(url: String) {
        try {
            // The device headers go with the fetch. A failure keeps the previous text and groups
            // and sets only the message.
            subscriptionText = ApiClient.fetchSubscription(url, deviceHeaders())
            setGroups(Subscription.parse(subscriptionText))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.update { it.copy(message = messageFor(e)) }
        }
    }

    /**
     * The hwid comes from the session store, and the OS version and model come from
     * android.os.Build.
     */
    private fun deviceHeaders(): Map<String, String> = mapOf(
        "x-hwid" to store.hwid,
        "x-device-os" to "Android",
        "x-ver-os" to Build.VERSION.RELEASE,
        "x-device-model" to Build.MODEL,
    )

    /**
     * The selection survives only if its id still exists among the new groups; otherwise it falls
     * back to automatic (null). The empty-list message replaces the current one only when
     * hasSubscription is true.
     */
    private fun setGroups(servers: List<VlessServer>) = _state.update { s ->
        val groups = ServerCatalog.groups(servers)
        s.copy(
            groups = groups,
            selectedGroupId = s.selectedGroupId?.takeIf { id -> groups.any { it.id == id } },
            message = if (groups.isEmpty() && s.hasSubscription) "В подписке нет серверов" else s.message,
        )
    }

    fun purchase(plan: PlanInfo, method: String) {
        // Without a token, nothing happens and no message is shown.
        val token = store.token ?: return
        viewModelScope.launch {
            _state.update { it.copy(loading = true, message = null) }
            try {
                val raw = ApiClient.postJson(
                    "/api/v1/webapp/buy",
                    obj("plan_id" to plan.id.toString(), "payment_method" to method),
                    token
                )
                val buy = gson.fromJson(raw, BuyResponse::class.java)
                val url = buy.pay_url
                val paymentId = buy.payment_id

                // The reply has three outcomes: a refusal with an error, a payment page to open,
                // or a plan activated at once.
                if (!buy.ok) {
                    _state.update { it.copy(loading = false, message = buy.error ?: "Не удалось оформить тариф") }
                } else if (url != null) {
                    // Фиксируем заказ, чтобы после возврата проверить именно его
                    _state.update {
                        // A pending payment is recorded only if payment_id came back. Without it,
                        // the earlier pendingPayment and paymentCheck stay and the page still
                        // opens.
                        it.copy(
                            loading = false,
                            notice = "Оплатите в открывшемся окне. Вернитесь в приложение, и подписка появится сама.",
                            pendingPayment = paymentId?.let { id -> PendingPayment(id, url, plan.name ?: "Тариф") } ?: it.pendingPayment,
                            paymentCheck = if (paymentId != null) PaymentCheck.WAITING else it.paymentCheck,
                        )
                    }
                    openUrl(url)
                } else {
                    _state.update {
                        it.copy(loading = false, notice = buy.message ?: "Тариф активирован")
                    }
                    // With no pay_url the plan counts as active, and reload brings in the new
                    // subscription and servers.
                    reload()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, message = messageFor(e)) }
            }
        }
    }

    /** Проверка статуса ожидающей оплаты; вызывается и из [handleBecameActive]. */
    fun checkPayment() {
        // The token and the pending order are taken at call time. Either one missing means no
        // check.
        val token = store.token ?: return
        val pending = _state.value.pendingPayment ?: return
        viewModelScope.launch {
            _state.update { it.copy(paymentCheck = PaymentCheck.CHECKING) }
            try {
                val raw = ApiClient.postJson("/api/v1/webapp/check-payment", obj("payment_id" to pending.id), token)
                val status = gson.fromJson(raw, PaymentStatusResponse::class.java)
                // Paid clears the order and reloads. "pending" or a missing status keeps waiting.
                // Any other status drops the order and reports a failed payment.
                when {
                    status.is_paid -> {
                        _state.update {
                            it.copy(
                                pendingPayment = null,
                                paymentCheck = PaymentCheck.IDLE,
                                notice = "Оплата получена, подписка активна",
                            )
                        }
                        reload()
                    }

                    status.status == "pending" || status.status == null -> {
                        _state.update { it.copy(paymentCheck = PaymentCheck.WAITING) }
                    }

                    else -> {
                        _state.update {
                            it.copy(
                                pendingPayment = null,
                                paymentCheck = PaymentCheck.IDLE,
                                message = "Оплата не прошла. Выберите тариф и попробуйте снова.",
                            )
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A network or parse failure marks the check FAILED but keeps pendingPayment, so
                // the next handleBecameActive tries again.
                _state.update { it.copy(paymentCheck = PaymentCheck.FAILED, message = messageFor(e)) }
            }
        }
    }

    fun openPaymentPage() {
        // Reopens the stored payment page, and does nothing when there is no pending order.
        val url = _state.value.pendingPayment?.url ?: return
        openUrl(url)
    }

    /** Отмена ожидания: перестаём проверять заказ. */
    fun cancelPayment() {
        // The change is local only: nothing is sent to the server, and a later reload can still
        // show the subscription once it is active.
        _state.update {
            it.copy(
                pendingPayment = null,
                paymentCheck = PaymentCheck.IDLE,
            )
        }
    }

    /**
     * The devices request uses a longer timeout. devicesLoaded becomes true after both success and
     * failure, and a missing device list is shown as empty.
     */
    suspend fun loadDevices() {
        val token = store.token ?: return
        _state.update { it.copy(devicesLoading = true, devicesError = null) }
        try {
            val raw = ApiClient.getJson("/api/v1/webapp/devices", token, DEVICES_TIMEOUT_MS)
            val response = gson.fromJson(raw, DevicesResponse::class.java)
            _state.update {
                it.copy(
                    devices = response.devices ?: emptyList(),
                    deviceLimit = response.device_limit,
                    devicesLoading = false,
                    devicesLoaded = true,
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.update { it.copy(devicesLoading = false, devicesLoaded = true, devicesError = messageFor(e)) }
        }
    }

    suspend fun removeDevice(device: DeviceInfo) {
        val token = store.token ?: return
        // is_hwid decides whether the key is sent as hwid or as device_id.
        val body = if (device.is_hwid) obj("hwid" to device.getKey()) else obj("device_id" to device.getKey())
        // A failed delete throws to the caller, not into devicesError. Only the reload of the list
        // below handles its own errors.
        ApiClient.postJson("/api/v1/webapp/devices/delete", body, token)
        _state.update {
            it.copy(notice = "Устройство удалено. Слот освободился, подписка осталась.")
        }
        loadDevices()
    }

    suspend fun resetDevices() {
        val token = store.token ?: return
        // The body is an empty JSON object, and the list is loaded again afterwards.
        ApiClient.postJson("/api/v1/webapp/devices/reset", JsonObject(), token)
        _state.update { it.copy(notice = "Все устройства отключены. Подписка сохранилась.") }
        loadDevices()
    }

    suspend fun saveName(name: String) {
        // Unlike the device calls, a missing token here is an error for the caller, not a silent
        // return.
        val token = store.token ?: throw AppError("Войдите в аккаунт")
        ApiClient.postJson("/api/v1/app/auth/profile/name", obj("name" to name), token)
        reload()
    }

    /** Аватар отправляется на сервер как JPEG в Base64. */
    suspend fun uploadAvatar(jpeg: ByteArray) {
        // Uses the standard java.util Base64 encoder, which pads and does not break lines.
        val token = store.token ?: throw AppError("Войдите в аккаунт")
        ApiClient.postJson(
            "/api/v1/app/auth/profile/avatar",
            obj("image" to Base64.getEncoder().encodeToString(jpeg)),
            token
        )
        reload()
    }

    suspend fun deleteAccount() {
        val token = store.token ?: throw AppError("Войдите в аккаунт")
        // logout runs only after the server accepts the request. A failure throws to the caller
        // and the session stays.
        ApiClient.postJson("/api/v1/app/auth/account/delete", JsonObject(), token)
        logout("Аккаунт удалён. Войти в него больше нельзя.")
    }

    suspend fun redeemPromo(code: String): String {
        val token = store.token ?: throw AppError("Войдите в аккаунт")
        val response = gson.fromJson(
            ApiClient.postJson("/api/v1/webapp/redeem-promo", obj("code" to code), token),
            PromoResponse::class.java
        )
        // The account is reloaded before the message returns, so the new subscription state is
        // already in place.
        reload()
        return response.message ?: "Промокод применён"
    }

    suspend fun requestLoginCode(): String {
        val token = store.token ?: throw AppError("Войдите в аккаунт")
        val response = gson.fromJson(
            ApiClient.postJson("/api/v1/app/auth/code", JsonObject(), token),
            LoginCodeResponse::class.java
        )
        // The code goes to the caller for display and is not kept in state.
        return response.code ?: throw AppError("Сервер не вернул код")
    }

    fun openUrl(url: String) {
        try {
            val app = getApplication<Application>()
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity starts from the Application
            // context, not from an Activity. A failure, such as having no app that can open the
            // link, becomes a message.
            app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            _state.update { it.copy(message = "Не удалось открыть ссылку") }
        }
    }

    /** Текущие настройки VPN из [VpnSettings]. */
    private fun readPrefs(): VpnPrefs = VpnPrefs(
        vpnSettings.killSwitch,
        vpnSettings.autoReconnect,
        vpnSettings.connectOnLaunch,
        vpnSettings.connectOnBoot,
        vpnSettings.dns,
        vpnSettings.dnsCustom,
    )

    // Режим DNS и свои серверы влияют на уже сгенерированный конфиг, поэтому после
    // их изменения поднятый VPN переподключается сам.

    fun setKillSwitch(on: Boolean) {
        vpnSettings.killSwitch = on
        // prefs is rebuilt by reading every setting back from VpnSettings, so the screen shows
        // what was stored. The other setters do the same.
        _state.update { it.copy(prefs = readPrefs()) }
    }

    fun setAutoReconnect(on: Boolean) {
        vpnSettings.autoReconnect = on
        _state.update { it.copy(prefs = readPrefs()) }
    }

    fun setConnectOnLaunch(on: Boolean) {
        // autoConnectPending was fixed when this view model was created, so changing this setting
        // does not affect the current run.
        vpnSettings.connectOnLaunch = on
        _state.update { it.copy(prefs = readPrefs()) }
    }

    fun setConnectOnBoot(on: Boolean) {
        vpnSettings.connectOnBoot = on
        _state.update { it.copy(prefs = readPrefs()) }
    }

    fun setDns(id: String) {
        vpnSettings.dns = id
        _state.update { it.copy(prefs = readPrefs()) }
        reconnectIfConnected()
    }

    /** Свои серверы DNS: если разбор не дал ни одного адреса, возвращается текст ошибки. */
    fun setDnsCustom(text: String): String? {
        // A successful entry is stored in its normalized form, joined with ", ", and also switches
        // the DNS mode to custom. A null result means success.
        val parsed = VpnSettings.parseCustom(text)
        if (parsed.isEmpty()) return "Введите IPv4-адреса через запятую, например 1.1.1.1, 9.9.9.9"
        vpnSettings.dnsCustom = parsed.joinToString(", ")
        vpnSettings.dns = "custom"
        _state.update { it.copy(prefs = readPrefs()) }
        reconnectIfConnected()
        return null
    }

    private fun reconnectIfConnected() {
        // Only a fully Connected tunnel is rebuilt. connect runs the whole candidate search again
        // with the new DNS settings.
        if (vpnStatus.value is VpnStatus.Connected) connect()
    }

    /**
     * Авто-подключение по запуску приложения. Сработает только один раз за запуск
     * процесса и не тронет уже поднятый или поднимающийся туннель.
     */
    fun consumeAutoConnect(): Boolean {
        // Both flags are cleared before the status check, so auto-connect is used up even when the
        // tunnel is already up. The method only tells the caller whether to connect; it does not
        // connect.
        if (!autoConnectPending) return false
        autoConnectPending = false
        autoConnectDone = true
        val status = vpnStatus.value
        return status !is VpnStatus.Connected &&
            status !is VpnStatus.Connecting &&
            status !is VpnStatus.Reconnecting
    }

    /** IP через локальный SOCKS-вход ядра, когда туннель поднят, иначе напрямую. */
    fun refreshIp() {
        ipJob?.cancel()
        // The route is chosen from the status at call time. A tunnel that comes up during the
        // lookup does not change it.
        val viaVpn = vpnStatus.value is VpnStatus.Connected
        _state.update { it.copy(ipChecking = true) }
        ipJob = viewModelScope.launch {
            // Any failure, IOException included, leaves ip null. ipChecking is cleared either way.
            val info = withContext(Dispatchers.IO) { runCatching { fetchIp(viaVpn) }.getOrNull() }
            _state.update { it.copy(ip = info, ipChecking = false) }
        }
    }

    @Throws(IOException::class)
    internal fun fetchIp(viaVpn: Boolean): IpInfo? {
        // While the tunnel is up, the request goes through the local SOCKS port of the Xray
        // config, so it reports the address the tunnel exits from.
        val proxy = if (viaVpn) Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", XrayConfig.SOCKS_PORT)) else Proxy.NO_PROXY
        val connection = URL(IP_TRACE_URL).openConnection(proxy) as HttpURLConnection
        try {
            // Connect and read timeouts of 7 s each. This is a blocking call, so it runs off the
            // main thread, as refreshIp does.
            connection.connectTimeout = 7000
            connection.readTimeout = 7000
            connection.useCaches = false
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            val (ip, location) = parseTrace(text) ?: return null
            return IpInfo(ip, location, viaVpn)
        } finally {
            // The connection is closed in finally, including when parseTrace returns null or the
            // read throws.
            connection.disconnect()
        }
    }

    /** Проверка обновлений. В фоне молчит, вручную отвечает даже когда новых версий нет. */
    fun checkUpdate(manual: Boolean) {
        viewModelScope.launch {
            try {
                val response = ApiClient.getJson(
                    "/api/v1/app/version?platform=android&current=1.4.0",
                    timeoutMs = 10000
                )
                // A missing or false update_available means no update. Missing text fields become
                // empty strings and a missing required means false.
                val available = response["update_available"]?.asBoolean == true
                val info = if (available) {
                    UpdateInfo(
                        response["latest"]?.asString.orEmpty(),
                        response["url"]?.asString.orEmpty(),
                        response["notes"]?.asString.orEmpty(),
                        response["required"]?.asBoolean == true,
                    )
                } else null

                _state.update {
                    it.copy(
                        update = info,
                        notice = if (manual && info == null) "Установлена последняя версия" else it.notice,
                    )
                }
                // Only a manual check opens the page, and only for an https link.
                if (manual && info != null && info.url.startsWith("https://")) openUrl(info.url)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // В фоне сбой проверки обновлений не показывается
                if (manual) _state.update { it.copy(message = "Не удалось проверить обновления: ${messageFor(e)}") }
            }
        }
    }

    fun clearJournal() = Journal.clear()

    private fun runAuth(block: suspend () -> Unit) {
        // Each call starts its own coroutine. loading is set and info and message are cleared
        // before the block runs.
        viewModelScope.launch {
            _state.update { it.copy(loading = true, info = null, message = null) }
            try {
                block()
                // Only loading is reset after success, so info or authStage set by the block
                // itself remain.
                _state.update { it.copy(loading = false) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, message = messageFor(e)) }
            }
        }
    }

    /**
     * A reply without session_token throws, which runAuth shows as a message. On success the auth
     * screen resets to LOGIN and refresh loads the account.
     */
    internal fun saveSession(json: JsonObject) {
        val token = gson.fromJson(json, SessionResponse::class.java).session_token
            ?: throw AppError("Сервер не вернул сессию")
        store.token = token
        _state.update {
            it.copy(
                loggedIn = true,
                authStage = AuthStage.LOGIN,
                authEmail = null,
                authLogin = null,
                info = null,
            )
        }
        refresh()
    }

    /**
     * Every value is added as a string, and a repeated key keeps its last value.
     */
    internal fun obj(vararg pairs: Pair<String, String>): JsonObject {
        val json = JsonObject()
        for ((key, value) in pairs) {
            json.addProperty(key, value)
        }
        return json
    }

    /**
     * A companion field lives for the process, not for one view model, so recreated view models
     * see autoConnectDone.
     */
    private companion object {
        /** Set once the launch auto-connect was used: later view models of the process skip it. */
        var autoConnectDone = false
        /**
         * The timeout passed to getJson for the devices list only.
         */
        const val DEVICES_TIMEOUT_MS = 30_000
        const val HTTP_UNAUTHORIZED = 401
        /**
         * The system property is read on every access and falls back to the public trace endpoint
         * when it is unset.
         */
        val IP_TRACE_URL: String get() = System.getProperty("dorlenix.trace.url", "https://www.cloudflare.com/cdn-cgi/trace")
        /**
         * How long attempt waits for the status to leave Connecting once connecting has begun.
         */
        const val SETTLE_TIMEOUT_MS = 30_000L

        /** Окно, за которое сервис обязан начать подключение. */
        const val START_TIMEOUT_MS = 5_000L
        /**
         * The bound on waiting for the tunnel to stop after a failed server. Reaching it does not
         * change the result.
         */
        const val STOP_TIMEOUT_MS = 5_000L
    }
}
