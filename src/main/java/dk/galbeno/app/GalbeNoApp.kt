/*
 * Runs the whole Compose client: one root composable owns all app state and switches between
 * connect, login, profile, home and player screens through a Screen value, while the screen
 * composables only render values and call back. Data flows through GalbeNoApi in order: choosing a
 * server leads to login, login loads profiles, choosing a profile loads the movie list, and
 * choosing a movie fetches a stream ticket and a saved position before opening the player. Work
 * runs in coroutines from a composition-bound scope, mostly switched to Dispatchers.IO, and the
 * shared busy and error states disable controls and show messages. The player screen owns an
 * ExoPlayer, a media session and a cast player, saves progress on a timer and once more when it
 * leaves composition, and releases all three on disposal.
 */
package dk.galbeno.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.media3.cast.CastPlayer
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.ui.PlayerView
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Root composable; every piece of navigation and session state lives here, so the screen
 * composables below stay stateless and can be changed without touching the flow.
 */
@Composable
fun GalbeNoApp() {
    val context = LocalContext.current
    // Dark colour scheme applied to every screen below; only these six roles are set, the rest
    // keep the darkColorScheme defaults.
    val colors = darkColorScheme(
        primary = Color(0xFFF2B331),
        onPrimary = Color(0xFF111827),
        secondary = Color(0xFFAAB4C3),
        background = Color(0xFF07111F),
        surface = Color(0xFF0D1A2B),
        onSurface = Color(0xFFF4F6FA)
    )
    MaterialTheme(colorScheme = colors) {
        // Starts on CONNECT; every navigation step is a plain assignment to this value, and the
        // when block below recomposes into the matching screen.
        var screen by remember { mutableStateOf(Screen.CONNECT) }
        // The default is the address the connect screen's hint gives for the Android emulator.
        var serverAddress by remember { mutableStateOf("http://10.0.2.2:8091") }
        // The api object is remembered once with the initial address; later address edits reach it
        // only through the updateAddress calls in the connect callbacks, not through
        // recomposition.
        val api = remember { GalbeNoApi(serverAddress) }
        val discovery = remember { GalbeNoServerDiscovery(context) }
        val directory = remember { GalbeNoDirectoryClient() }
        val scope = rememberCoroutineScope()
        // Discovery results and their own progress flag, kept apart from busy so a local search
        // does not disable the other connect actions' spinner state.
        var discoveredServers by remember { mutableStateOf<List<DiscoveredGalbeNoServer>>(emptyList()) }
        var discovering by remember { mutableStateOf(false) }
        // Text typed for the remote server-ID lookup done by the directory client.
        var serverId by remember { mutableStateOf("") }
        // Passed to LoginScreen as its username value and sent as the first argument of api.login.
        var email by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        var profiles by remember { mutableStateOf<List<GalbeNoProfile>>(emptyList()) }
        var movies by remember { mutableStateOf<List<GalbeNoMovie>>(emptyList()) }
        // Set only from the result of api.selectProfile; refreshMovies and the HOME branch both
        // depend on it being non-null.
        var selectedProfile by remember { mutableStateOf<GalbeNoProfile?>(null) }
        // Everything the player needs for one movie; the PLAYER branch falls back to HOME while it
        // is null.
        var playerTarget by remember { mutableStateOf<PlayerTarget?>(null) }
        var query by remember { mutableStateOf("") }
        // busy and error are shared by all screens, so an error set by one task stays visible on
        // whichever screen is shown next until another task starts.
        var busy by remember { mutableStateOf(false) }
        var error by remember { mutableStateOf<String?>(null) }

        // Runs a task while showing the busy state and reports failures as an error message.
        fun runTask(task: suspend () -> Unit) {
            // Each call launches its own coroutine and does not cancel earlier ones; overlapping
            // tasks are avoided only because the screens disable their controls while busy is
            // true.
            scope.launch {
                busy = true
                // Clearing the error at the start means a successful retry removes the previous
                // message.
                error = null
                try {
                    task()
                } catch (cause: Exception) {
                    error = cause.message ?: "Der opstod en fejl."
                } finally {
                    // Reset in finally so the busy state also ends after a failure or a
                    // cancellation.
                    busy = false
                }
            }
        }

        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Defined inside the composition so it reads the current query and selectedProfile; it
            // does nothing while no profile is selected. loadAll true calls movies() without a
            // filter, false sends the current query text, and the result replaces the whole list.
            fun refreshMovies(loadAll: Boolean = true) {
                selectedProfile ?: return
                runTask {
                    movies = if (loadAll) {
                        withContext(Dispatchers.IO) { api.movies() }
                    } else {
                        withContext(Dispatchers.IO) { api.movies(query) }
                    }
                }
            }

            // Each branch shows one screen; HOME and PLAYER first check that their required state
            // exists and redirect otherwise.
            when (screen) {
                Screen.CONNECT -> ConnectScreen(
                    serverAddress = serverAddress,
                    onServerAddressChange = { serverAddress = it },
                    serverId = serverId,
                    onServerIdChange = { serverId = it },
                    discoveredServers = discoveredServers,
                    discovering = discovering,
                    busy = busy,
                    error = error,
                    onDiscover = {
                        scope.launch {
                            // Uses its own flag instead of runTask, so busy stays false and only
                            // the search button is disabled during discovery.
                            discovering = true
                            error = null
                            try {
                                // The new result replaces the previous list entirely, so servers
                                // no longer found disappear from the buttons.
                                discoveredServers = withContext(Dispatchers.IO) {
                                    discovery.discover()
                                }
                            } catch (cause: Exception) {
                                // The message may be null here; ErrorText then shows nothing,
                                // unlike runTask which substitutes a generic text.
                                error = cause.message
                            } finally {
                                discovering = false
                            }
                        }
                    },
                    onUseDiscovered = { server ->
                        serverAddress = server.url
                        api.updateAddress(server.url, server.tlsFingerprint)
                        screen = Screen.LOGIN
                    },
                    onConnect = {
                        runTask {
                            // The address is updated before the health check so the check goes to
                            // the newly typed server; if health throws, the screen stays on
                            // CONNECT and runTask shows the message.
                            api.updateAddress(serverAddress)
                            api.health()
                            screen = Screen.LOGIN
                        }
                    },
                    onResolveRemote = {
                        runTask {
                            // Only the URL comes back from the lookup; every later call goes
                            // straight to that address through api, as the connect screen text
                            // describes.
                            val url = withContext(Dispatchers.IO) {
                                directory.resolveServerUrl(serverId)
                            }
                            serverAddress = url
                            // Unlike the discovered-server path, no fingerprint argument is passed
                            // here.
                            api.updateAddress(url)
                            screen = Screen.LOGIN
                        }
                    }
                )

                Screen.LOGIN -> LoginScreen(
                    username = email,
                    password = password,
                    onUsernameChange = { email = it },
                    onPasswordChange = { password = it },
                    busy = busy,
                    error = error,
                    onBack = { screen = Screen.CONNECT },
                    onLogin = {
                        runTask {
                            // Profiles are fetched only after login returns, and navigation to
                            // PROFILES happens only when both calls succeed.
                            api.login(email, password)
                            profiles = withContext(Dispatchers.IO) { api.profiles() }
                            screen = Screen.PROFILES
                        }
                    }
                )

                Screen.PROFILES -> ProfileScreen(
                    profiles = profiles,
                    busy = busy,
                    error = error,
                    onLogout = {
                        scope.launch {
                            // The session is cleared on IO before local state is reset; email,
                            // query and the profile list are kept, so the next login form is
                            // prefilled with the same email.
                            withContext(Dispatchers.IO) { api.clearSession() }
                            password = ""
                            selectedProfile = null
                            movies = emptyList()
                            screen = Screen.CONNECT
                        }
                    },
                    onSelect = { profile ->
                        runTask {
                            // The assignment must come before refreshMovies, because refreshMovies
                            // returns early while selectedProfile is still null; it then starts a
                            // second coroutine through runTask.
                            selectedProfile = api.selectProfile(profile.id)
                            screen = Screen.HOME
                            refreshMovies()
                        }
                    }
                )

                Screen.HOME -> {
                    // Copying the state into a local val allows the smart cast to a non-null
                    // profile.
                    val profile = selectedProfile
                    if (profile == null) {
                        // Assigning during composition triggers another recomposition, which then
                        // shows ProfileScreen.
                        screen = Screen.PROFILES
                    } else {
                        HomeScreen(
                            profile = profile,
                            movies = movies,
                            query = query,
                            busy = busy,
                            error = error,
                            onQueryChange = { query = it },
                            onSearch = { refreshMovies(loadAll = false) },
                            onRefresh = { refreshMovies(loadAll = true) },
                            onLogout = {
                                scope.launch {
                                    withContext(Dispatchers.IO) { api.clearSession() }
                                    password = ""
                                    selectedProfile = null
                                    movies = emptyList()
                                    screen = Screen.CONNECT
                                }
                            },
                            onPlay = { movie ->
                                runTask {
                                    // The ticket supplies both the stream URL and the streamId
                                    // stored as playbackToken.
                                    val ticket = withContext(Dispatchers.IO) {
                                        api.streamTicket(movie.id, profile.id)
                                    }
                                    val playback = withContext(Dispatchers.IO) {
                                        // playback returns entries for the whole profile; only the
                                        // one for this movie is used. With no entry the start is
                                        // 0, and an entry with positionSeconds 600 makes the
                                        // player start at 600 000 ms.
                                        api.playback(profile.id).firstOrNull { it.movieId == movie.id }
                                    }
                                    playerTarget = PlayerTarget(
                                        movie = movie,
                                        url = ticket.url,
                                        startPositionSeconds = playback?.positionSeconds ?: 0,
                                        playbackToken = ticket.streamId,
                                        profileId = profile.id,
                                        durationSeconds = movie.durationSeconds
                                    )
                                    // Navigation happens only after both calls succeed, so a
                                    // failure leaves the movie list on screen with an error.
                                    screen = Screen.PLAYER
                                }
                            }
                        )
                    }
                }

                Screen.PLAYER -> {
                    // Local copy for the smart cast; a null target sends the user back to HOME.
                    val target = playerTarget
                    if (target == null) {
                        screen = Screen.HOME
                    } else {
                        // Going back clears playerTarget and returns HOME, which removes
                        // PlayerScreen from composition, runs its final save, and reloads the full
                        // movie list.
                        PlayerScreen(
                            api = api,
                            target = target,
                            onBack = {
                                playerTarget = null
                                screen = Screen.HOME
                                refreshMovies()
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Stateless form offering three ways to pick a server: a typed address, local discovery, or a
 * server-ID lookup; every value comes from the caller and every edit goes back through a callback.
 */
@Composable
fun ConnectScreen(
    serverAddress: String,
    onServerAddressChange: (String) -> Unit,
    serverId: String,
    onServerIdChange: (String) -> Unit,
    discoveredServers: List<DiscoveredGalbeNoServer>,
    discovering: Boolean,
    busy: Boolean,
    error: String?,
    onDiscover: () -> Unit,
    onUseDiscovered: (DiscoveredGalbeNoServer) -> Unit,
    onConnect: () -> Unit,
    onResolveRemote: () -> Unit
) {
    AuthScaffold {
        Text("Forbind til GalbeNo", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text("Indtast adressen på din GalbeNo-server.", color = MaterialTheme.colorScheme.secondary)
        OutlinedTextField(
            value = serverAddress,
            onValueChange = onServerAddressChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Serveradresse") },
            singleLine = true
        )
        Text(
            "Android-emulator: http://10.0.2.2:8091\nFysisk telefon: brug computerens LAN-IP, fx http://192.168.1.20:8091",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall
        )
        // Disables itself and shows a spinner while busy, so a second connect cannot start during
        // a running task.
        PrimaryButton("Forbind til server", busy = busy, onClick = onConnect)
        // Disabled during a search as well, so this screen starts at most one discovery at a time.
        OutlinedButton(
            onClick = onDiscover,
            enabled = !busy && !discovering,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (discovering) "Søger efter servere..." else "Find servere")
        }
        // One button per discovered server, labelled with the server's toString text.
        discoveredServers.forEach { discovered ->
            OutlinedButton(
                onClick = { onUseDiscovered(discovered) },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(discovered.toString())
            }
        }
        Spacer(Modifier.height(8.dp))
        Text("Fjernadgang med Server-ID", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(
            "lookup.example finder kun adressen. Login og streaming går bagefter direkte til din server.",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall
        )
        OutlinedTextField(
            value = serverId,
            onValueChange = onServerIdChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Server-ID") },
            singleLine = true
        )
        // A blank server ID cannot be sent, because the button stays disabled until some non-space
        // text is entered.
        OutlinedButton(
            onClick = onResolveRemote,
            enabled = !busy && serverId.isNotBlank(),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Forbind med Server-ID")
        }
        // Errors from any connect action appear at the bottom of the card.
        ErrorText(error)
    }
}

/**
 * Stateless login form; the caller owns both field values and only onLogin triggers any work.
 */
@Composable
fun LoginScreen(
    username: String,
    password: String,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    busy: Boolean,
    error: String?,
    onBack: () -> Unit,
    onLogin: () -> Unit
) {
    AuthScaffold {
        Text("Log ind", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text("Brug den administrator, du oprettede i webadmin.", color = MaterialTheme.colorScheme.secondary)
        OutlinedTextField(value = username, onValueChange = onUsernameChange, modifier = Modifier.fillMaxWidth(), label = { Text("E-mail") }, singleLine = true)
        OutlinedTextField(value = password, onValueChange = onPasswordChange, modifier = Modifier.fillMaxWidth(), label = { Text("Adgangskode") }, singleLine = true)
        PrimaryButton("Log ind", busy = busy, onClick = onLogin)
        // Back is not tied to busy, so it stays usable while a login is in progress.
        TextButton(onClick = onBack) { Text("Tilbage") }
        ErrorText(error)
    }
}

/**
 * Shared frame for the connect and login screens: an app title above a card whose column receives
 * the caller's content with 14 dp spacing.
 */
@Composable
private fun AuthScaffold(content: @Composable ColumnScope.() -> Unit) {
    // The vertical scroll lets the card grow past the screen height, for example when discovery
    // returns many servers.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center
    ) {
        Text("GalbeNo", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface), modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp), content = content)
        }
    }
}

/**
 * Lists the profiles as clickable cards under a bar with a logout action; card clicks are disabled
 * while busy.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    profiles: List<GalbeNoProfile>,
    busy: Boolean,
    error: String?,
    onLogout: () -> Unit,
    onSelect: (GalbeNoProfile) -> Unit
) {
    Scaffold(topBar = {
        TopAppBar(title = { Text("Profiler") }, actions = {
            TextButton(onClick = onLogout) { Text("Log ud") }
        })
    }) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Vælg en profil for at fortsætte.", color = MaterialTheme.colorScheme.secondary)
            // Shown only for an empty list; the cards below then render nothing.
            if (profiles.isEmpty()) Text("Opret mindst én profil i webadmin først.", color = MaterialTheme.colorScheme.error)
            profiles.forEach { profile ->
                Card(
                    modifier = Modifier.fillMaxWidth().clickable(enabled = !busy) { onSelect(profile) },
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                ) { Text(profile.toString(), modifier = Modifier.padding(16.dp), fontWeight = FontWeight.SemiBold) }
            }
            if (busy) CircularProgressIndicator()
            ErrorText(error)
        }
    }
}

/**
 * Search field, result count and movie list for the selected profile; search, refresh and every
 * card are disabled while busy.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    profile: GalbeNoProfile,
    movies: List<GalbeNoMovie>,
    query: String,
    busy: Boolean,
    error: String?,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onRefresh: () -> Unit,
    onLogout: () -> Unit,
    onPlay: (GalbeNoMovie) -> Unit
) {
    Scaffold(topBar = {
        TopAppBar(title = { Text(profile.toString()) }, actions = {
            TextButton(onClick = onLogout) { Text("Log ud") }
        })
    }) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the field take the width left over after the search button.
                OutlinedTextField(value = query, onValueChange = onQueryChange, modifier = Modifier.weight(1f), label = { Text("Søg efter film") }, singleLine = true)
                Spacer(Modifier.width(8.dp))
                Button(onClick = onSearch, enabled = !busy) { Text("Søg") }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                // Counts the list currently held, so after a search it shows the number of
                // matches, not the full catalogue.
                Text("Fundne film · ${movies.size}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                TextButton(onClick = onRefresh, enabled = !busy) { Text("Opdater") }
            }
            ErrorText(error)
            if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Items are keyed by movie id, which keeps row identity stable when the list is
                // replaced; ids must be unique within one list, since LazyColumn rejects duplicate
                // keys.
                items(movies, key = { it.id }) { movie ->
                    Card(
                        onClick = { onPlay(movie) },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(movie.toString(), modifier = Modifier.padding(14.dp), fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}

/**
 * Plays target.url from the saved position, exposes the player through a MediaSession, and sends
 * progress to the server every 15 seconds and once more when the screen leaves composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(api: GalbeNoApi, target: PlayerTarget, onBack: () -> Unit) {
    val context = LocalContext.current
    // The activity's scope, so the save made when leaving is not cancelled with this screen.
    val scope = LocalLifecycleOwner.current.lifecycleScope
    // The start position is held in seconds while seekTo takes milliseconds, so a start of 90
    // seconds seeks to 90 000 ms.
    val player = remember(target.url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(target.url))
            prepare()
            seekTo(target.startPositionSeconds * 1000)
            playWhenReady = true
        }
    }
    val castPlayer = remember { CastPlayer(CastContext.getSharedInstance(context)) }
    // The session lets system media controls drive the same ExoPlayer instance.
    val mediaSession = remember { MediaSession.Builder(context, player).build() }

    // Saves the playback position every 15 seconds.
    LaunchedEffect(player) {
        // The loop ends when the effect is cancelled, which happens when the screen leaves
        // composition or the player key changes.
        while (isActive) {
            // The first save comes after 15 seconds, so a shorter viewing is saved only by the
            // disposal step below.
            delay(15_000)
            // The player may only be read on the main thread, so the position is taken here.
            val positionSeconds = player.currentPosition / 1000
            withContext(Dispatchers.IO) {
                try {
                    // Without a profile ID nothing is saved and the loop simply waits for the next
                    // round.
                    val profileId = target.profileId ?: return@withContext
                    // The position is sent in whole seconds: 754 300 ms becomes 754.
                    api.savePlayback(profileId = profileId, movieId = target.movie.id, positionSeconds = positionSeconds, durationSeconds = target.durationSeconds)
                } catch (_: Exception) {
                    // Progress sync is best effort; playback keeps running.
                }
            }
        }
    }

    DisposableEffect(player) {
        onDispose {
            // Read before player.release below, while the player can still be queried.
            val positionMillis = player.currentPosition
            scope.launch {
                try {
                    // A zero position is not sent, so leaving before playback starts does not
                    // overwrite an existing resume point with zero.
                    if (target.profileId != null && positionMillis > 0) {
                        api.savePlayback(target.profileId, target.movie.id, positionMillis / 1000, target.durationSeconds)
                    }
                } catch (_: Exception) {
                    // Best-effort cleanup save.
                }
            }
            // Releasing right after launching the save works because the save coroutine uses only
            // the captured position and target values, never the player.
            player.release()
            mediaSession.release()
            castPlayer.release()
        }
    }

    Scaffold(topBar = {
        TopAppBar(title = { Text(target.movie.title) }, navigationIcon = {
            TextButton(onClick = onBack) { Text("Tilbage") }
        }, actions = {
            CastRouteButton()
        })
    }) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The factory runs once per view and attaches the remembered player; the view is sized
            // to a 16:9 frame across the full width.
            AndroidView(
                factory = { context ->
                    PlayerView(context).apply {
                        this.player = player
                    }
                },
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
            )
            Text(
                text = target.movie.title + (target.movie.year?.let { " ($it)" } ?: ""),
                modifier = Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Resume gemmes automatisk under afspilning.",
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.secondary
            )
        }
    }
}

/**
 * Wraps the platform MediaRouteButton as a 44 dp composable for the player's top bar.
 */
@Composable
fun CastRouteButton() {
    AndroidView(
        factory = { context ->
            MediaRouteButton(context).also { button ->
                try {
                    // Connects the button to the Cast route selector; Throwable is caught, so
                    // errors as well as exceptions are swallowed.
                    CastButtonFactory.setUpMediaRouteButton(context, button)
                } catch (_: Throwable) {
                    // The button is still shown when Cast setup fails.
                }
            }
        },
        modifier = Modifier.size(44.dp)
    )
}

/**
 * Full-width button that swaps its label for a small spinner while busy, keeping the same space.
 */
@Composable
private fun PrimaryButton(label: String, busy: Boolean, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
        if (busy) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp) else Text(label)
    }
}

@Composable
private fun ErrorText(error: String?) {
    // Nothing is drawn for a null or blank message, so a cleared error leaves no empty line.
    if (!error.isNullOrBlank()) Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}
