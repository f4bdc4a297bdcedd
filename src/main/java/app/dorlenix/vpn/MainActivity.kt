/*
 * Hosts the Compose UI of a VPN client. It passes an OAuth sign-in redirect to the view model,
 * asks for Android's VPN consent (and, on Android 13+, the notification permission) before
 * connecting, and picks a navigation rail or a bottom-bar layout from the window size. State flows
 * from AppViewModel into DorlenixApp, which shows AuthScreen until signed in and MainScaffold
 * after that. MainScaffold chooses the layout and TabContent chooses the screen for the current
 * tab. Both connect paths, automatic and manual, go through withVpnPermission, which holds the
 * pending action while the consent dialog is open.
 */
package app.dorlenix.vpn

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.dorlenix.vpn.api.SupabaseAuth
import app.dorlenix.vpn.ui.AppViewModel
import app.dorlenix.vpn.ui.AuthScreen
import app.dorlenix.vpn.ui.CountriesScreen
import app.dorlenix.vpn.ui.DevicesTab
import app.dorlenix.vpn.ui.DorlenixTheme
import app.dorlenix.vpn.ui.MainTab
import app.dorlenix.vpn.ui.Palette
import app.dorlenix.vpn.ui.PlansTab
import app.dorlenix.vpn.ui.ProfileTab
import app.dorlenix.vpn.ui.UiState
import app.dorlenix.vpn.ui.VpnTab
import app.dorlenix.vpn.ui.ZoomedInterface
import app.dorlenix.vpn.ui.isWideAndShort
import app.dorlenix.vpn.vpn.VpnController
import app.dorlenix.vpn.vpn.VpnStatus

class MainActivity : ComponentActivity() {
    /**
     * Scoped to the activity through viewModels(), so the same instance survives configuration
     * changes and is passed down to every composable here.
     */
    private val model: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Content draws behind the system bars, which is why MainScaffold applies safe-drawing
        // insets or Scaffold padding to its content.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // A recreated activity has already handed its intent on.
        if (savedInstanceState == null) handleSignInReturn(intent)
        setContent { DorlenixTheme { ZoomedInterface { DorlenixApp(model) } } }
    }

    /**
     * When the running activity receives a new intent, the redirect arrives here instead of in
     * onCreate, so both paths call handleSignInReturn.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleSignInReturn(intent)
    }

    /** The browser comes back to SupabaseAuth.REDIRECT_URI after an OAuth sign-in. */
    private fun handleSignInReturn(intent: Intent?) {
        // A normal launcher start has no data URI and returns here without touching the model.
        val data = intent?.data ?: return
        // Any URI that isCallback rejects is ignored.
        if (SupabaseAuth.isCallback(data)) model.completeOAuth(data)
    }
}

/**
 * Ties a tab to the label and icon that the rail and the bottom bar both render; the label also
 * serves as the icon's content description.
 */
private class TabItem(val tab: MainTab, val label: String, val icon: ImageVector)

/**
 * List order sets item order in both navigation layouts, so the rail and the bar always list the
 * same tabs in the same sequence.
 */
private val tabs = listOf(
    TabItem(MainTab.VPN, "Главная", Icons.Filled.Home),
    TabItem(MainTab.PLANS, "Тарифы", Icons.Filled.GridView),
    TabItem(MainTab.DEVICES, "Устройства", Icons.Filled.Devices),
    TabItem(MainTab.PROFILE, "Настройки", Icons.Filled.Settings),
)

/**
 * Opens the sign-in page in a Chrome Custom Tab; if no app can handle that,
 * falls back to the system browser.
 */
fun openSignInPage(context: Context, uri: Uri) {
    try {
        CustomTabsIntent.Builder()
            .setShowTitle(true)
            .build()
            .launchUrl(context, uri)
    } catch (_: ActivityNotFoundException) {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context passed in is not an
        // activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

@Composable
private fun DorlenixApp(model: AppViewModel) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new value triggers recomposition.
    val state by model.state.collectAsStateWithLifecycle()
    val vpnStatus by model.vpnStatus.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Action to run once the system VPN consent dialog returns successfully.
    var pendingVpnAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    // The callback reads and clears the pending action before acting, so a later result cannot run
    // the same action twice.
    val vpnPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val action = pendingVpnAction
        pendingVpnAction = null
        // Any result other than RESULT_OK, such as the user declining or dismissing the dialog,
        // reports an error status through VpnController instead of running the action.
        if (result.resultCode == Activity.RESULT_OK) action?.invoke()
        else VpnController.update(VpnStatus.Error("Без разрешения VPN подключиться нельзя"))
    }
    // POST_NOTIFICATIONS prompt (Android 13+); the answer is not acted upon.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { }
    // Runs the action right away if VPN consent is already given, otherwise asks for it first.
    val withVpnPermission: (() -> Unit) -> Unit = remember(context, notificationPermissionLauncher, vpnPermissionLauncher) {
        { action: () -> Unit ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // This prompt is launched and not awaited; the VPN check below runs right after
                // it, whatever the user answers.
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            // VpnService.prepare returns null once consent has been given. For example, on a first
            // connect on Android 13 the notification prompt is launched, prepare returns an
            // intent, the action is stored and the consent dialog opens; on RESULT_OK the stored
            // connect runs.
            val intent = VpnService.prepare(context)
            if (intent == null) action() else {
                pendingVpnAction = action
                vpnPermissionLauncher.launch(intent)
            }
        }
    }

    // Let the view model re-check its state whenever the app comes back to the foreground.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner and the model, so the observer is registered again if either changes;
    // onDispose removes it so no observer is left on the lifecycle.
    DisposableEffect(lifecycleOwner, model) {
        // A newly added observer receives catch-up events up to the current state, so
        // handleBecameActive also runs on the first resume, not only on returns from the
        // background.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) model.handleBecameActive()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Auto-connect once the user is signed in and the server groups are loaded.
    val serversReady = state.loggedIn && state.groups.isNotEmpty()
    // Keyed on a Boolean, the effect restarts only when readiness flips, so changes to the group
    // list while it stays non-empty do not retrigger it. For example, signed out gives false;
    // after sign-in and group loading it becomes true and the effect runs once.
    LaunchedEffect(serversReady) {
        // Because of the short-circuit &&, consumeAutoConnect is called only while servers are
        // ready, and it decides whether this readiness leads to a connect.
        if (serversReady && model.consumeAutoConnect()) {
            withVpnPermission { model.connect() }
        }
    }

    // While signed out only AuthScreen is composed, so MainScaffold and its saved picker flag are
    // not in composition.
    if (!state.loggedIn) {
        AuthScreen(state, model)
    } else {
        // Remembered so that MainScaffold and the tabs receive the same lambda across
        // recompositions.
        val onConnect = remember(withVpnPermission, model) { { withVpnPermission { model.connect() } } }
        MainScaffold(state, model, vpnStatus, onConnect)
    }
}

@Composable
fun MainScaffold(
    state: UiState,
    vm: AppViewModel,
    vpn: VpnStatus,
    onConnect: () -> Unit,
) {
    // Back from the country picker returns to the connect screen instead of closing the app.
    var showCountryPicker by rememberSaveable { mutableStateOf(false) }
    // rememberSaveable keeps the picker open across rotation; when it is closed, the handler is
    // disabled and back falls through to default handling.
    BackHandler(enabled = showCountryPicker) { showCountryPicker = false }

    // maxWidth and maxHeight are Dp values; .value hands isWideAndShort the raw dp numbers.
    BoxWithConstraints(
        Modifier.fillMaxSize().background(Palette.background),
    ) {
        // Wide and short windows get a navigation rail beside the content;
        // everything else, and the country picker, uses the bottom-bar layout.
        if (!showCountryPicker && isWideAndShort(maxWidth.value, maxHeight.value)) {
            // Opening the picker always moves composition to the Scaffold branch, so the picker
            // never sits next to the rail.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The rail uses the same item colors as the bottom bar, so a tab looks the same in
                // both layouts.
                NavigationRail(containerColor = Palette.card) {
                    tabs.forEach { item ->
                        NavigationRailItem(
                            selected = state.tab == item.tab,
                            onClick = { vm.setTab(item.tab) },
                            icon = { Icon(item.icon, item.label) },
                            label = { Text(item.label, fontWeight = FontWeight.SemiBold) },
                            colors = NavigationRailItemDefaults.colors(
                                selectedIconColor = Palette.text,
                                selectedTextColor = Palette.text,
                                indicatorColor = Palette.cardHigh,
                                unselectedIconColor = Palette.muted,
                                unselectedTextColor = Palette.muted,
                            ),
                        )
                    }
                }
                // weight(1f) gives the content all the width the rail leaves over.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        // Keep the content clear of the system bars at the top, bottom and end;
                        // the rail sits on the start side.
                        .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Vertical + WindowInsetsSides.End)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The rail layout shows only tab content here; the picker flag set by
                    // onShowCountries switches composition to the other branch.
                    TabContent(
                        state = state,
                        model = vm,
                        vpnStatus = vpn,
                        onConnect = onConnect,
                        onShowCountries = { showCountryPicker = true },
                    )
                }
            }
        } else {
            // Scaffold measures the bottom bar and passes the space it takes, along with the
            // default insets, as padding, which the content Box applies.
            Scaffold(
                bottomBar = {
                    if (!showCountryPicker) {
                        // The bar is hidden while the picker is open, so the picker gets the full
                        // height of the scaffold.
                        NavigationBar(containerColor = Palette.card.copy(alpha = 0.92f)) {
                            tabs.forEach { item ->
                                NavigationBarItem(
                                    selected = state.tab == item.tab,
                                    onClick = { vm.setTab(item.tab) },
                                    icon = { Icon(item.icon, item.label) },
                                    label = { Text(item.label, fontWeight = FontWeight.SemiBold) },
                                    colors = NavigationBarItemDefaults.colors(
                                        selectedIconColor = Palette.text,
                                        selectedTextColor = Palette.text,
                                        indicatorColor = Palette.cardHigh,
                                        unselectedIconColor = Palette.muted,
                                        unselectedTextColor = Palette.muted,
                                    ),
                                )
                            }
                        }
                    }
                },
                containerColor = Palette.background,
            ) { padding ->
                Box(
                    Modifier.fillMaxSize().padding(padding),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // In this branch the picker replaces the tab content; onBack clears the same
                    // flag that the BackHandler clears.
                    if (showCountryPicker) {
                        CountriesScreen(
                            state = state,
                            vm = vm,
                            onBack = { showCountryPicker = false },
                        )
                    } else {
                        TabContent(
                            state = state,
                            model = vm,
                            vpnStatus = vpn,
                            onConnect = onConnect,
                            onShowCountries = { showCountryPicker = true },
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun TabContent(
    state: UiState,
    model: AppViewModel,
    vpnStatus: VpnStatus,
    onConnect: () -> Unit,
    onShowCountries: () -> Unit,
) {
    // Each MainTab value maps to exactly one screen; tab changes arrive through model.setTab and
    // show up here through state.tab.
    when (state.tab) {
        MainTab.VPN -> {
            // Stats are collected only inside the VPN branch, so they are gathered only while that
            // tab is on screen.
            val stats = model.stats.collectAsStateWithLifecycle().value
            VpnTab(
                state,
                vpnStatus,
                onConnect,
                model::disconnect,
                model::refresh,
                onShowCountries,
                { model.setTab(MainTab.PLANS) },
                stats,
                model::refreshIp,
            )
        }
        // The other three tabs receive only the state and the model and handle their own actions
        // through it.
        MainTab.PLANS -> PlansTab(state, model)
        MainTab.DEVICES -> DevicesTab(state, model)
        MainTab.PROFILE -> ProfileTab(state, model)
    }
}
