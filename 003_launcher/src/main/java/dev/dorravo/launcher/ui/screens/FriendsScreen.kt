/*
 * Renders a launcher's friends tab in Compose, plus two smaller cards built on the same data. When
 * a token is present, it shows an add-by-nickname field, three tabs over the friends, incoming and
 * outgoing lists held in FriendsStore, and privacy and notification switches. Each friend action
 * is a small suspend function object handed to runFriendAction. That function lets one action run
 * at a time through the shared working flag, shows the action's text, then reloads FriendsStore so
 * the tabs follow server state. Settings changes are written to FriendsStore at once and rolled
 * back when the server save fails. CabinetTelegramLink runs TelegramLinkRequest, which fetches a
 * link code, opens the bot and waits for the link to be confirmed.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import dev.dorravo.launcher.platform.UrlOpener
import dev.dorravo.launcher.telegram.LinkStatusClient
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dev.dorravo.launcher.profile.AccountClient
import dev.dorravo.launcher.profile.AccountLinkCode
import dev.dorravo.launcher.profile.FriendEntry
import dev.dorravo.launcher.profile.FriendsList
import dev.dorravo.launcher.profile.SocialSettings
import dev.dorravo.launcher.ui.components.GhostButton
import dev.dorravo.launcher.ui.components.GlassCard
import dev.dorravo.launcher.ui.components.GlowButton
import dev.dorravo.launcher.ui.components.HfIcons
import dev.dorravo.launcher.ui.components.HfPageHeader
import dev.dorravo.launcher.ui.components.HfSwitch
import dev.dorravo.launcher.ui.components.HfTabItem
import dev.dorravo.launcher.ui.components.HfTabs
import dev.dorravo.launcher.ui.components.PlayerHead
import dev.dorravo.launcher.ui.components.RemoteIcon
import dev.dorravo.launcher.ui.state.FriendsStore
import dev.dorravo.launcher.ui.state.rememberRemoteSkin
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.HfTone
import dev.dorravo.launcher.ui.util.mcHeadAvatarUrl

import kotlinx.coroutines.launch

/**
 * Полноценная вкладка «Друзья»: онлайн/оффлайн, аватарки (скин ника через кэш), добавление/удаление,
 * входящие/исходящие заявки (принять/отклонить/отменить) и все настройки приватности,
 * каждое сохраняется на сервере сразу. Авторизованное состояние; без входа — заглушка.
 */
@Composable
fun FriendsScreen(apiBase: String, token: String?, onLogin: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        HfPageHeader(
            title = "Друзья",
            subtitle = "Заявки, кто сейчас в игре и настройки приватности",
        )
        // Without a token the column shows only the login prompt and returns early, so no client
        // is built and nothing is loaded.
        if (token == null) {
            GlassCard(Modifier.fillMaxWidth()) {
                Text("Друзья доступны после входа в аккаунт Horizon.", color = HfColors.text)
                GhostButton("Войти", onLogin, icon = HfIcons.login)
            }
            return@Column
        }
        // The client is rebuilt when apiBase or token changes, and the LaunchedEffect below is
        // keyed on it, so switching account or server reloads both the list and the settings.
        val client = remember(apiBase, token) { AccountClient(apiBase, token) }
        val friendsState by FriendsStore.friends.collectAsState()
        val scope = rememberCoroutineScope()
        val tab = remember { mutableIntStateOf(0) }
        val addUsername = remember { mutableStateOf("") }
        val working = remember { mutableStateOf(false) }
        val message = remember { mutableStateOf<String?>(null) }

        // Список друзей и настройки приватности при открытии.
        LaunchedEffect(client) {
            // The two loads are wrapped separately, so a failed friends refresh does not stop the
            // settings from loading. Failures are dropped silently; a list that never loads keeps
            // showing the loading text below.
            runCatching { FriendsStore.refresh(client) }
            runCatching { FriendsStore.setSettings(client.getSocialSettings()) }
        }

        // Добавить по нику.
        GlassCard(Modifier.fillMaxWidth()) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The text field keeps at most 16 characters; longer input is cut by take(16).
                OutlinedTextField(
                    value = addUsername.value,
                    onValueChange = { addUsername.value = it.take(16) },
                    modifier = Modifier.widthIn(max = 320.dp).fillMaxWidth(),
                    label = { Text("Ник") },
                    singleLine = true,
                )
                // The nickname is read when the button is clicked. FriendRequestSend clears the
                // field only after the server call returns, so a failed send keeps the text for a
                // retry.
                GlowButton(
                    "Добавить", icon = HfIcons.add,
                    enabled = addUsername.value.isNotBlank() && !working.value, loading = working.value,
                    onClick = {
                        val name = addUsername.value
                        runFriendAction(scope, working, message, client, FriendRequestSend(client, name, addUsername))
                    },
                )
            }
            message.value?.let { Text(it, color = HfColors.muted) }
        }

        val list = friendsState
        // Descending on a Boolean puts online == true first, and false and null sort together. The
        // case-insensitive name decides within each group: Bob offline, alice online and Carl
        // online order as alice, Carl, Bob.
        val friends = list?.friends.orEmpty().sortedWith(
            compareByDescending<FriendEntry> { it.online == true }
                .thenBy { it.username.lowercase() }
        )
        val incoming = list?.incoming.orEmpty()
        val outgoing = list?.outgoing.orEmpty()

        // takeIf turns a zero count into null, so a tab shows a badge only when it has entries.
        HfTabs(
            items = listOf(
                HfTabItem("Друзья", badge = friends.size.takeIf { it > 0 }?.toString()),
                HfTabItem("Входящие", badge = incoming.size.takeIf { it > 0 }?.toString()),
                HfTabItem("Исходящие", badge = outgoing.size.takeIf { it > 0 }?.toString()),
            ),
            selectedIndex = tab.intValue,
            onSelect = { tab.intValue = it },
        )

        // Any tab index other than 0 or 1 falls through to the outgoing list.
        val rows = when (tab.intValue) {
            0 -> friends
            1 -> incoming
            else -> outgoing
        }
        // A null list means the first load has not finished or has failed. rows is then empty too,
        // so this check must come first or the empty-list message would show while loading.
        if (list == null) {
            Text("Загрузка…", color = HfColors.muted)
        } else if (rows.isEmpty()) {
            Text(
                when (tab.intValue) {
                    0 -> "Пока нет друзей — добавьте кого-нибудь по нику."
                    1 -> "Нет входящих заявок."
                    else -> "Нет отправленных заявок."
                },
                color = HfColors.muted,
            )
        }
        rows.forEach { friend ->
            GlassCard(Modifier.fillMaxWidth()) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    FriendHead(friend, Modifier.size(36.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(friend.username, color = HfColors.text, fontWeight = FontWeight.Bold)
                        // Presence is shown only on the friends tab; request entries only have a
                        // name and head.
                        if (tab.intValue == 0) FriendPresence(friend)
                    }
                    // The buttons depend on the tab, and each one is disabled while any action
                    // runs, because runFriendAction shares one working flag for all of them.
                    when (tab.intValue) {
                        0 -> GhostButton(
                            "Удалить", icon = HfIcons.delete, enabled = !working.value,
                            onClick = { runFriendAction(scope, working, message, client, FriendRemove(client, friend)) },
                        )
                        1 -> {
                            GlowButton(
                                "Принять", icon = HfIcons.check, enabled = !working.value,
                                onClick = { runFriendAction(scope, working, message, client, FriendRequestAccept(client, friend)) },
                            )
                            GhostButton(
                                "Отклонить", enabled = !working.value,
                                onClick = { runFriendAction(scope, working, message, client, FriendRequestDecline(client, friend)) },
                            )
                        }
                        else -> GhostButton(
                            "Отменить", enabled = !working.value,
                            onClick = { runFriendAction(scope, working, message, client, OutgoingFriendRequestCancel(client, friend)) },
                        )
                    }
                }
            }
        }

        SocialSettingsCard(client)
    }
}

/** Онлайн-точка + «в игре» / «был … назад» / «не в сети». */
@Composable
private fun FriendPresence(friend: FriendEntry) {
    // online is three-valued: true shows the green dot, null reads as status hidden, and false
    // shows the last-seen time when one is known.
    val online = friend.online
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (online == true) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(HfColors.mint))
            Text("В игре", color = HfColors.mint)
        } else {
            Text(
                when {
                    online == null -> "Статус скрыт"
                    friend.lastSeenAt != null -> "Был ${agoText(friend.lastSeenAt!!)}"
                    else -> "Не в сети"
                },
                color = HfColors.muted,
            )
        }
    }
}

/**
 * Works in whole minutes, rounded down, and a timestamp in the future is clamped to zero. 90
 * minutes gives "1 ч. назад", 3000 minutes gives "2 дн. назад", and 30 seconds gives "только что".
 */
private fun agoText(epochMs: Long): String {
    val minutes = ((System.currentTimeMillis() - epochMs) / 60_000L).coerceAtLeast(0)
    return when {
        minutes < 1 -> "только что"
        minutes < 60 -> "$minutes мин. назад"
        minutes < 1440 -> "${minutes / 60} ч. назад"
        else -> "${minutes / 1440} дн. назад"
    }
}

/** Голова игрока: скин ника из кэша, иначе — аватарка по нику. */
@Composable
private fun FriendHead(friend: FriendEntry, modifier: Modifier) {
    // While the skin is unavailable the value is null, and the avatar fetched by username is shown
    // instead.
    val skin = rememberRemoteSkin(friend.skinUrl).value
    if (skin != null) {
        PlayerHead(skin, modifier.clip(RoundedCornerShape(8.dp)))
    } else {
        RemoteIcon(mcHeadAvatarUrl(friend.username), HfIcons.person, friend.username, modifier.clip(RoundedCornerShape(8.dp)))
    }
}

/** Все настройки приватности/уведомлений. Переключение сохраняет сразу; несохранённое откатывается. */
@Composable
private fun SocialSettingsCard(client: AccountClient) {
    val settings by FriendsStore.settings.collectAsState()
    val scope = rememberCoroutineScope()
    val saveError = remember { mutableStateOf<String?>(null) }
    // Until the settings are loaded, the card shows a placeholder and the composable returns, so
    // update never runs against null settings.
    val current = settings ?: run {
        GlassCard(Modifier.fillMaxWidth()) { Text("Загрузка…", color = HfColors.muted) }
        return
    }
    // The store is updated first so the switch flips at once. On success the settings returned by
    // the server replace it and the error is cleared. On failure the store goes back to previous,
    // which is the value this composition rendered, and the error text is shown.
    fun update(next: SocialSettings) {
        val previous = current
        FriendsStore.setSettings(next)
        scope.launch {
            runCatching { client.updateSocialSettings(next) }
                .onSuccess { FriendsStore.setSettings(it); saveError.value = null }
                .onFailure { FriendsStore.setSettings(previous); saveError.value = it.message ?: "Не удалось сохранить" }
        }
    }
    GlassCard(Modifier.fillMaxWidth()) {
        Text("Приватность", color = HfColors.text, fontWeight = FontWeight.Bold)
        SettingRow("Скрыть, что я в игре", "Друзья не увидят ваш онлайн", current.hideOnline) {
            update(current.copy(hideOnline = it))
        }
        SettingRow("Скрыть мою активность", "Не показывать, когда вы были в сети", current.hideActivity) {
            update(current.copy(hideActivity = it))
        }
        SettingRow("Скрыть профиль от не-друзей", "Публичный профиль на сайте увидят только друзья", current.hideProfile) {
            update(current.copy(hideProfile = it))
        }
        SettingRow("Принимать заявки в друзья", null, current.allowFriendRequests) {
            update(current.copy(allowFriendRequests = it))
        }
    }
    GlassCard(Modifier.fillMaxWidth()) {
        Text("Уведомления о друзьях", color = HfColors.text, fontWeight = FontWeight.Bold)
        SettingRow("Друг зашёл — в лаунчере", null, current.notifyFriendOnlineLauncher) {
            update(current.copy(notifyFriendOnlineLauncher = it))
        }
        SettingRow("Друг зашёл — уведомление Windows", null, current.notifyFriendOnlineWindows) {
            update(current.copy(notifyFriendOnlineWindows = it))
        }
        // Both Telegram switches are disabled until Telegram is linked, and a hint appears under
        // them.
        val tgNeedsLink = !current.telegramLinked
        SettingRow(
            "Друг зашёл — в Telegram",
            if (tgNeedsLink) "Привяжите Telegram в личном кабинете" else null,
            current.notifyFriendOnlineTelegram, enabled = current.telegramLinked,
        ) { update(current.copy(notifyFriendOnlineTelegram = it)) }
        SettingRow(
            "Заявки в друзья — в Telegram",
            if (tgNeedsLink) "Привяжите Telegram в личном кабинете" else null,
            current.notifyFriendRequestsTelegram, enabled = current.telegramLinked,
        ) { update(current.copy(notifyFriendRequestsTelegram = it)) }
        saveError.value?.let { Text(it, color = HfColors.muted) }
    }
}

@Composable
private fun SettingRow(
    title: String,
    subtitle: String?,
    checked: Boolean,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = if (enabled) HfColors.text else HfColors.muted)
            subtitle?.let { Text(it, color = HfColors.muted) }
        }
        // The switch shows checked && enabled, so a disabled Telegram switch looks off even when
        // the stored setting is true.
        HfSwitch(checked = checked && enabled, onCheckedChange = onChange, enabled = enabled)
    }
}

/** Компактная карточка: кто из друзей онлайн прямо сейчас и сколько входящих заявок. Тап — onOpen. */
@Composable
fun FriendsOnlineCard(onOpen: () -> Unit) {
    // Reads the same FriendsStore state as the friends tab, so it updates whenever that list is
    // refreshed.
    val list by FriendsStore.friends.collectAsState()
    val friends = list?.friends.orEmpty()
    val online = friends.filter { it.online == true }
    val incoming = list?.incoming.orEmpty().size
    // The card is not shown at all when no friend is online and there are no incoming requests.
    if (online.isEmpty() && incoming == 0) return
    GlassCard(Modifier.fillMaxWidth(), onClick = onOpen, tone = HfTone.Accent) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (online.isNotEmpty()) "Друзья онлайн · ${online.size}" else "Друзья",
                modifier = Modifier.weight(1f), color = HfColors.text, fontWeight = FontWeight.Bold,
            )
            if (incoming > 0) Text("Заявок: $incoming", color = HfColors.mint)
            Text("Все друзья →", color = HfColors.muted)
        }
        if (online.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                // At most eight online friends are drawn and the rest are counted: eleven online
                // gives eight heads and "+3".
                online.take(8).forEach { friend ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        FriendHead(friend, Modifier.size(24.dp))
                        Text(friend.username, color = HfColors.text)
                    }
                }
                if (online.size > 8) Text("+${online.size - 8}", color = HfColors.muted)
            }
        }
    }
}

/** Карточка в кабинете: привязка Telegram кодом (открыть бота → отправить /start код). */
@Composable
fun CabinetTelegramLink(apiBase: String, token: String, onLinked: () -> Unit) {
    val scope = rememberCoroutineScope()
    // These states are keyed on token, so signing in as another account discards a pending code,
    // busy flag and error.
    val code = remember(token) { mutableStateOf<AccountLinkCode?>(null) }
    val busy = remember(token) { mutableStateOf(false) }
    val error = remember(token) { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            "Telegram не привязан — привяжите, чтобы получать уведомления о друзьях и заявках.",
            color = HfColors.muted,
        )
        val current = code.value
        if (current == null) {
            // busy is set and the old error cleared before launching. TelegramLinkRequest clears
            // busy itself once it finishes on any path.
            GhostButton(
                "Привязать Telegram", icon = HfIcons.openInNew, enabled = !busy.value, loading = busy.value,
                onClick = {
                    busy.value = true
                    error.value = null
                    scope.launch(block = TelegramLinkRequest(apiBase, token, onLinked, code, error, busy))
                },
            )
        } else {
            // The code stays on screen while TelegramLinkRequest waits, and is cleared when the
            // wait ends, which brings back the link button.
            Text("Откройте бота @${current.botUsername} и отправьте: /start ${current.code}", color = HfColors.text)
            GhostButton(
                "Открыть бота",
                onClick = {
                    UrlOpener.open(
                        "https://t.me/${current.botUsername}?start=${current.code}",
                    )
                },
                icon = HfIcons.openInNew,
            )
        }
        error.value?.let { Text(it, color = HfColors.muted) }
    }
}

/** Выполняет действие с друзьями, показывает ответ/ошибку и обновляет список. */
private fun runFriendAction(
    scope: kotlinx.coroutines.CoroutineScope,
    working: androidx.compose.runtime.MutableState<Boolean>,
    message: androidx.compose.runtime.MutableState<String?>,
    client: AccountClient,
    block: suspend () -> String?,
) {
    // The guard and the early assignment stop a second action from starting before the first
    // coroutine finishes. The disabled buttons alone would not cover a click that lands in the
    // same frame.
    if (working.value) return
    working.value = true
    // A block that returns null clears the message, as decline and cancel do. The list is reloaded
    // after both success and failure, and a failed reload is ignored. working is reset last, so
    // the buttons unlock only after the reload.
    scope.launch {
        runCatching { block() }
            .onSuccess { message.value = it }
            .onFailure { message.value = it.message ?: "Ошибка" }
        runCatching { FriendsStore.refresh(client) }
        working.value = false
    }
}

/**
 * Implemented as a suspend function with a CoroutineScope receiver, so an instance can be passed
 * directly as the block of scope.launch.
 */
internal class TelegramLinkRequest(
    private val websiteUrl: String,
    private val token: String,
    private val onLinked: () -> Unit,
    private val codeState: MutableState<AccountLinkCode?>,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failure while fetching the code skips the wait and shows the error message or a
        // fallback text.
        scope.runCatching { AccountClient(websiteUrl, token).getTelegramLinkCode() }
            .onSuccess { code ->
                codeState.value = code
                UrlOpener.open("https://t.me/${code.botUsername}?start=${code.code}")
                // Wait for the bot to confirm the link, between one and ten minutes
                val status = scope.runCatching {
                    LinkStatusClient(websiteUrl).waitForLink(
                        code.code,
                        (code.expiresAt - System.currentTimeMillis()).coerceIn(60_000, 600_000),
                    )
                }.getOrNull()
                // The code is cleared whether or not the link succeeded. Only an explicit linked
                // == true calls onLinked.
                codeState.value = null
                if (status?.linked == true) onLinked()
                else errorState.value = "Код истёк. Попробуйте ещё раз."
            }
            .onFailure { errorState.value = it.message ?: "Не удалось получить код" }
        // Runs after both the success and failure branches, so the button never stays stuck in its
        // loading state.
        busyState.value = false
    }
}

/**
 * Sends a request by nickname and returns the text shown to the user.
 */
internal class FriendRequestSend(
    private val client: AccountClient,
    private val name: String,
    private val nickname: MutableState<String>,
) : suspend () -> String {
    override suspend fun invoke(): String {
        // If sendFriendRequest throws, the nickname field is left as typed and runFriendAction
        // shows the error.
        val response = client.sendFriendRequest(name)
        nickname.value = ""
        // Only the exact result "accepted" reports a new friendship; any other result is reported
        // as a sent request.
        return if (response.result == "accepted") "Вы теперь друзья с $name" else "Заявка отправлена: $name"
    }
}

/**
 * Removes a friend by UUID and returns a confirmation naming them.
 */
internal class FriendRemove(
    private val client: AccountClient,
    private val entry: FriendEntry,
) : suspend () -> String {
    override suspend fun invoke(): String {
        client.removeFriend(entry.uuid)
        return "${entry.username} удалён из друзей"
    }
}

/**
 * Accepts an incoming request by UUID. The reload in runFriendAction then moves the entry from the
 * incoming tab to the friends tab.
 */
internal class FriendRequestAccept(
    private val client: AccountClient,
    private val entry: FriendEntry,
) : suspend () -> String {
    override suspend fun invoke(): String {
        client.acceptFriendRequest(entry.uuid)
        return "Вы теперь друзья с ${entry.username}"
    }
}

/**
 * Returns null so runFriendAction clears any previous message instead of showing a confirmation.
 */
internal class FriendRequestDecline(
    private val client: AccountClient,
    private val entry: FriendEntry,
) : suspend () -> String? {
    override suspend fun invoke(): String? {
        client.declineFriendRequest(entry.uuid)
        return null
    }
}

/**
 * Cancels an outgoing request through removeFriend with the entry's UUID, the same call
 * FriendRemove uses, and returns null so the message is cleared.
 */
internal class OutgoingFriendRequestCancel(
    private val client: AccountClient,
    private val entry: FriendEntry,
) : suspend () -> String? {
    override suspend fun invoke(): String? {
        client.removeFriend(entry.uuid)
        return null
    }
}
