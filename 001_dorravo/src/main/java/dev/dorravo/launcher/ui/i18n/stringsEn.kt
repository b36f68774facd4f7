/*
 * Supplies the English text for the launcher UI as the AppStrings implementation. Fixed labels are
 * plain string properties. Messages that carry runtime values are function-typed properties that
 * build their text with string templates, plus one method, crashLogsSent, that branches on a
 * nullable id. Callers read members straight off the object and invoke the function-typed ones
 * with arguments. No member holds mutable state, so members can be read in any order and any
 * number of times.
 */
package dev.dorravo.launcher.ui.i18n

/**
 * As a Kotlin object, this is a single lazily created instance; every property is assigned once
 * during its initialisation and never reassigned. Several members carry identical text, such as
 * "Update", "Delete" and "Installed". Each is still a separate member, so editing one leaves the
 * others untouched.
 */
object stringsEn : AppStrings {
    override val navHome = "Home"
    override val navPacks = "Packs"
    override val navLogs = "Logs"
    override val navAccount = "Account"
    override val navProfile = "Profile"
    override val navSettings = "Settings"
    override val navFriends = "Friends"

    /**
     * Shares its text with navSettings, but the two are independent members, so the sidebar label
     * and the screen title can diverge without affecting each other.
     */
    override val settingsTitle = "Settings"
    override val settingsSaved = "Saved"

    override val searchPacks = "Search packs…"
    override val searchPackContent = "Filter by name…"
    override val filterUpdatesOnly = "Updates only"
    /**
     * These three filter labels form a set with enableFilteredContent and disableFilteredContent
     * below; the bulk dialogs that follow use the same "filtered content" wording.
     */
    override val contentFilterAll = "All"
    override val contentFilterEnabled = "Enabled"
    override val contentFilterDisabled = "Disabled"
    override val enableFilteredContent = "Enable"
    override val disableFilteredContent = "Disable"
    override val bulkEnableContentTitle = "Enable filtered content?"
    override val bulkDisableContentTitle = "Disable filtered content?"
    /**
     * The count is inserted as given, with no pluralisation or formatting: bulkContentBody(3)
     * yields "This change will apply to 3 items in the current filter."
     */
    override val bulkContentBody: (Int) -> String = { count ->
        "This change will apply to $count items in the current filter."
    }
    override val deleteContentTitle = "Delete content?"
    override val deleteContentConfirm = "Delete"
    /**
     * The name is wrapped in guillemets exactly as passed, so a caller must not add its own
     * quotes: deleteContentBody("Sodium") yields "«Sodium» will be removed from this pack
     * permanently."
     */
    override val deleteContentBody: (String) -> String = { name ->
        "«$name» will be removed from this pack permanently."
    }
    /**
     * Argument order matters because both parameters are Int: shown comes first, then total, so
     * shownCount(5, 20) yields "Showing 5 of 20". Swapping them compiles but reads wrongly.
     */
    override val shownCount: (Int, Int) -> String = { shown, total ->
        "Showing $shown of $total"
    }
    override val nothingFound = "Nothing found"
    override val copyDiagnostics = "Copy diagnostics"
    override val diagnosticsCopied = "Diagnostics copied"
    override val language = "Language"
    /**
     * The template prepends a literal "v", so the caller should pass a bare version. For example,
     * "1.4.0" becomes "Launcher update v1.4.0 available", while passing "v1.4.0" would print
     * "vv1.4.0".
     */
    override val launcherUpdateAvailable: (String) -> String = { version ->
        "Launcher update v$version available"
    }
    override val downloadLauncherUpdate = "Download update"
    override val restartAndUpdate = "Restart and update"
    override val launcherUpdatePreparing = "Preparing update…"
    /**
     * Uses the same "v" prefix rule as launcherUpdateAvailable, so both should receive the same
     * bare version string; the two differ only in the inserted "is".
     */
    override val launcherUpdateToast: (String) -> String = { version ->
        "Launcher update v$version is available"
    }
    override val repairPack = "Verify files"
    override val useGlobalLaunchSettings = "Use global launch settings"
    override val useGlobalLaunchSettingsHint = "RAM and preset from Settings"
    override val accessibilityTitle = "Accessibility"
    override val contentFontScale = "Small text size"
    override val highContrast = "High contrast"
    override val highContrastHint = "Brighter labels and borders"
    override val reduceMotion = "Reduce motion"
    override val reduceMotionHint = "No tab transition animations"
    override val transparentChrome = "Transparent menu and title bar"
    /**
     * The opacity figure in this hint is literal text. Nothing here ties it to a numeric value, so
     * if the rendered opacity changes, this string must be edited by hand.
     */
    override val transparentChromeHint = "Sidebar and header background at 65% opacity"
    override val liquidGlass = "Liquid Glass"
    override val liquidGlassHint = "Blur, refraction, and glass highlights over the wallpaper"
    /**
     * Has the same text as liquidGlass above; one serves as a toggle label and this one as a group
     * heading, and they are kept separate so either can be reworded alone.
     */
    override val liquidGlassGroup = "Liquid Glass"
    override val glassEffectGroup = "Glass effect"
    override val glassBlur = "Blur"
    override val glassRefraction = "Refraction"
    override val glassOpacity = "Opacity"
    override val glassHighlight = "Highlights"
    override val glassTint = "Panel tint"
    override val backgroundGroup = "Background"
    override val backgroundMode = "Background type"
    /**
     * These two labels are the choices for backgroundMode; the gradient-related and image-related
     * members that follow belong to the respective choice.
     */
    override val backgroundModeGradient = "Gradient"
    override val backgroundModeImage = "Photo"
    override val backgroundGradientPreset = "Gradient preset"
    override val backgroundGradientIntensity = "Accent intensity"
    override val backgroundWallpaper = "Wallpaper"
    override val backgroundNoImage = "No file selected"
    override val backgroundPickImage = "Choose an image"
    override val backgroundImageBlur = "Photo blur"
    override val backgroundImageDim = "Dim overlay"
    override val backgroundImageSaturation = "Saturation"
    /**
     * The four preset names are plain labels; the mapping from a preset to its colours is not
     * defined in this object.
     */
    override val backgroundPresetAurora = "Aurora"
    override val backgroundPresetOcean = "Ocean"
    override val backgroundPresetSunset = "Sunset"
    override val backgroundPresetMidnight = "Midnight"
    override val avoidLinuxTiling = "Avoid tiling (Linux)"
    override val avoidLinuxTilingHint = "On Hyprland, Sway, i3, etc. — floating window, full screen"
    override val updateAllContent = "Update all"
    override val updateEntry = "Update"
    /**
     * Same text as updateEntry, packUpdateButton and update, but a distinct member. Shortening or
     * rewording the badge does not touch the button labels.
     */
    override val updateAvailableBadge = "Update"
    override val installDependency = "Download dependency"
    override val openDependencyPage = "Open on Modrinth"
    override val packUpdateAvailable = "Pack update available"
    override val dependencyRequired = "Required"
    override val dependencyOptional = "Optional"
    override val dependencyConflict = "Conflict"
    override val fileLabel = "File"
    /**
     * The four scanContentStep members describe successive phases of a content scan; each is a
     * fixed string with no progress numbers, so any counts must be shown beside them.
     */
    override val scanContentStepFolders = "Scanning mods, resourcepacks…"
    override val scanContentStepMetadata = "Checking mod details and updates…"
    override val scanContentStepDependencies = "Checking dependencies…"
    override val scanContentStepUpdates = "Looking for Modrinth updates…"
    /**
     * Prefixes a plus sign to the count of items not shown: dependenciesShowMore(3) yields "+3
     * more". Zero is not special-cased and would print "+0 more".
     */
    override val dependenciesShowMore: (Int) -> String = { count ->
        "+$count more"
    }
    override val cancelOperation = "Cancel"
    /**
     * The name is inserted after a colon and space with no quoting, so gameLaunched("Main") yields
     * "Game started: Main".
     */
    override val gameLaunched: (String) -> String = { name ->
        "Game started: $name"
    }
    /**
     * Takes the pack name first and the version second. No "v" is added here, unlike the launcher
     * update strings, so packUpdateTitle("Main", "2.0") yields "Update: Main 2.0".
     */
    override val packUpdateTitle: (String, String) -> String = { packName, version ->
        "Update: $packName $version"
    }
    override val packUpdateHint = "A new pack version is available from the server."
    override val packUpdateButton = "Update"
    override val loginToSeeProgress = "Sign in to see your progress and pass status."
    override val profileLoadError = "Failed to load profile"
    override val profileRetry = "Retry"
    override val profileOpenOnSite = "Open on website"
    override val passActive = "Pass active"
    override val passExpiringSoon = "Pass expiring soon"
    override val passInactive = "No active pass"
    /**
     * The day count is inserted as is: passRemaining(14) yields "14 days left". Zero or negative
     * values are not treated specially.
     */
    override val passRemaining: (Int) -> String = { days -> "$days days left" }
    override val passBuy = "Buy pass"
    override val passRenew = "Extend"
    override val passVoteFree = "Vote for free days"
    override val reputation = "Reputation"
    override val achievements = "Achievements"
    override val referrals = "Referrals"
    /**
     * Receives the date already formatted as a String; this object applies no date formatting, so
     * the caller decides the layout shown after "Member since".
     */
    override val registeredSince: (String) -> String = { date ->
        "Member since $date"
    }
    /**
     * Skill name first, level second, joined by a middle dot: skillLevel("Mining", 12) yields
     * "Mining · Lv. 12".
     */
    override val skillLevel: (String, Int) -> String = { skill, level ->
        "$skill · Lv. $level"
    }
    /**
     * Takes a Long, so large experience totals pass through without Int overflow; the number is
     * printed without grouping separators, e.g. 1500000 becomes "1500000 XP".
     */
    override val skillXp: (Long) -> String = { xp -> "$xp XP" }
    override val logout = "Sign out"
    override val accountTitle = "Server account"
    override val accountNotAuth = "Not signed in"
    /**
     * The value starts on the next line but is still one string literal; the line break is only
     * source layout and is not part of the text.
     */
    override val authHubHint =
        "You need a server account to join. After sign-in, the mod authorizes you automatically — Telegram is the fastest path."
    override val authRegisterAction = "Register"
    override val authLoginAction = "Sign in"
    override val authMethodTelegram = "Via Telegram"
    override val authMethodPassword = "Username and password"
    override val authChooseMethodHint =
        "Telegram is the fastest path. Username and password also work."
    override val authTgWaitHint =
        "Open the bot with the button or scan the QR code. After you confirm in Telegram, the launcher signs you in."
    override val authTgOpenBot = "Open in Telegram"
    override val authTgWaiting = "Waiting for confirmation in the bot…"
    override val authNeedUsernameHint =
        "Telegram is not linked yet. Enter a username to register, then confirm in the bot."
    override val authPasswordHint =
        "Server account login. After sign-in, Play connects and skips /auth."
    override val authTelegramHint =
        "Sign in or register via the Telegram bot."
    override val authRegisterHint =
        "Create an account with a username, password, and the code from the picture. Telegram sign-up does not ask for a code."
    override val authTelegramLoginHint =
        "Already have an account? Open the bot via QR or the button — the launcher gets the code. Or paste the code from the bot («Login code»)."
    override val authTelegramLinkHint =
        "Username and password of an existing server account (without Telegram)."
    override val authTelegramNewPlayerHint =
        "New player? Register via Telegram or password."
    override val username = "Username"
    /**
     * The length range and allowed characters are written into this message as text. Nothing here
     * enforces them, so any change to the accepted format needs this message edited to match.
     */
    override val usernameInvalidFormat =
        "Username: 3–16 characters, letters, digits and _ only"
    override val usernameReserved =
        "This username is reserved — choose another"
    override val usernameRequiredForLink =
        "Enter a username for your new account first"
    override val passwordRequiredForLink =
        "Enter your account password to link Telegram"
    override val authLinkPasswordHint =
        "Password you set when registering on the server"
    override val password = "Password"
    override val passwordConfirm = "Confirm password"
    override val telegramCode = "Telegram code"
    override val login = "Sign in"
    override val register = "Create account"
    override val registerBusy = "Creating account…"
    override val passwordMismatch = "Passwords do not match"
    /**
     * The minimum here and the maximum in passwordTooLong are both repeated in
     * resetPasswordNewHint. All three literals must be changed together to stay consistent.
     */
    override val passwordTooShort =
        "Password is too short (minimum 8 characters)"
    override val passwordTooLong =
        "Password is too long (maximum 64 characters)"
    override val passwordRequired = "Enter your password"
    override val rememberPassword = "Remember password"
    override val forgotPassword = "Forgot password?"
    override val resetPassword = "Reset password"
    override val resetPasswordHint = "Enter your username — we'll send a reset code to the Telegram linked to the account."
    override val resetPasswordTgHint = "Enter the code the bot sent you in Telegram."
    /**
     * Restates the same 8–64 range as passwordTooShort and passwordTooLong, joined with an en
     * dash.
     */
    override val resetPasswordNewHint = "Choose a new password (8–64 characters)."
    override val resetPasswordDone = "Password changed. Sign in with the new password."
    override val resetPasswordReclaimHint = "No Telegram linked? Contact support on the website to reclaim the account."
    override val captchaLabel = "Code from the picture"
    override val captchaHint = "Characters from the picture, no spaces."
    override val captchaRefresh = "Another picture"
    override val loginByCode = "Sign in with code"
    override val linkTelegram = "Link Telegram to account"
    /**
     * The name goes between "Welcome, " and "!": welcome("Alex") yields "Welcome, Alex!".
     */
    override val welcome: (String) -> String = { name -> "Welcome, $name!" }
    override val loginError = "Sign-in failed"
    override val telegramLinkTimeout =
        "Telegram link timed out. Try again or use /link in-game."
    override val topSkills = "Top skills"
    override val clan = "Clan"
    override val telegramLinked = "Telegram linked"
    override val telegramNotLinked = "Telegram not linked — use /link in-game"
    override val titleLabel = "Title"
    override val playLoginRequired =
        "Sign in to your server account — auth will run automatically."
    /**
     * The exit code is printed in plain decimal, so a negative code keeps its sign:
     * launchExitError(-1) yields "Game exited with code -1. Open the Logs tab."
     */
    override val launchExitError: (Int) -> String = { code ->
        "Game exited with code $code. Open the Logs tab."
    }
    override val packsTitle = "Packs"
    override val packsSubtitle = "Installed and server catalog"
    override val installedSection = "Installed"
    override val noPacksInstalled = "No packs installed yet"
    override val refreshCatalog = "Refresh catalog"
    override val back = "Back"
    override val catalogSection = "Catalog"
    override val noPacksHint =
        "Drop a .mrpack into the launcher window or install a pack from the catalog below."
    override val catalogUnavailable = "Catalog unavailable"
    override val catalogEmpty = "Catalog is empty"
    override val catalogErrorHint =
        "Could not load the list from the server. Install a .mrpack manually — drag the file into the launcher window."
    override val catalogEmptyHint =
        "No packs published on the server yet. You can install a .mrpack manually."
    override val retry = "Retry"
    override val renamePackTitle = "Rename pack"
    override val renamePackConfirm = "Save"
    override val renamePackLabel = "Name"
    override val deletePackTitle = "Delete pack?"
    override val deletePackConfirm = "Delete"
    /**
     * Follows the same guillemet quoting as deleteContentBody, so the caller passes the bare pack
     * name.
     */
    override val deletePackBody: (String) -> String = { name ->
        "«$name» and all its files will be deleted permanently."
    }
    override val update = "Update"
    override val play = "Play"
    override val packMenu = "Menu"
    override val makePrimary = "Set as primary"
    override val packContents = "Pack contents"
    override val rename = "Rename"
    override val delete = "Delete"
    override val installed = "Installed"
    override val install = "Install"
    override val contentTabMods = "Mods"
    override val contentTabShaders = "Shaders"
    override val contentTabResourcePacks = "Resource packs"
    override val contentTabDatapacks = "Datapacks"
    override val contentTabOther = "Other"
    override val maxRamLabel = "Max RAM"
    override val packContentEmpty =
        "No mods, shaders, or resource packs in this instance yet."
    override val packContentEmptyHint =
        "Pick a content type, install from the Modrinth catalog, or copy files into the instance folder manually."
    override val addContentFromModrinth = "Modrinth catalog"
    /**
     * Places the file name after a middle dot: disabledFileLabel("foo.jar.disabled") yields
     * "Disabled · foo.jar.disabled". The name is inserted exactly as passed.
     */
    override val disabledFileLabel: (String) -> String = { fileName ->
        "Disabled · $fileName"
    }
    override val openModrinthPage = "Modrinth page"
    override val animations = "Animations"
    override val animationsHint = "Tab transitions and setup wizard"
    /**
     * The server string is inserted as given, so a host with a port, such as "play.example:25565",
     * appears verbatim in the sentence.
     */
    override val playAutoConnect: (String) -> String = { server ->
        "Game will connect to $server on launch."
    }
    override val authStatusLoggedIn = "Signed in"
    override val authStatusOffline = "Offline nick"
    override val authStatusGuest = "Not signed in"
    override val playButtonRunning = "Running"
    override val playButtonBusy = "Preparing…"
    override val playButtonOtherWork = "Another task is running…"
    override val profileLoading = "Loading profile…"
    override val playButtonLogin = "Sign in & play"
    override val playButtonLaunch = "Play"
    override val playButtonUpdatePack = "Update pack"
    override val playButtonChoosePack = "Choose a pack"
    override val playStatusReady = "Ready to play"
    override val primaryPackChip = "Primary"
    override val openFolder = "Pack folder"
    override val changePack = "Change pack"
    override val profileTitle = "Player profile"
    override val achievementsTitle = "Achievements"
    override val authTabPassword = "Password"
    override val authTabTelegram = "Telegram"
    override val authTabRegister = "Register"
    override val authLinkBotHint: (String, String) -> String = { botName, code ->
        "Send to @$botName: /link $code"
    }
    override val continueAction = "Continue"
    override val cancelAction = "Cancel"
    override val readinessJava = "Java"
    override val readinessMinecraft = "Minecraft"
    override val readinessFabric = "Fabric"
    override val readinessPack = "Pack"
    override val readinessPrewarm = "Preparing…"
    override val playButtonPrepare = "Prepare & play"
    override val packInstalledMarker = "installed"
    /**
     * Same "v" prefix convention as launcherUpdateAvailable; pass the version without a leading
     * "v".
     */
    override val launcherUpdateConfirmTitle: (String) -> String = { version ->
        "Launcher update v$version"
    }
    override val launcherUpdateRecommendedTitle = "Update recommended"
    /**
     * Takes the newest version first and the installed one second, and adds no "v" prefix: ("1.5",
     * "1.4") yields "Launcher 1.5 is available (you have 1.4)." followed by the recommendation
     * sentence.
     */
    override val launcherUpdateRecommendedBody: (String, String) -> String = { latest, current ->
        "Launcher $latest is available (you have $current). Updating is recommended to keep packs and sign-in working."
    }
    override val launcherUpdateRecommendedAction = "Update now"
    override val launcherUpdateRecommendedClose = "Later"
    override val launcherUpdateConfirmBody =
        "The launcher will download the update in the background, quit, install it, and relaunch."
    /**
     * No "v" prefix is added, so the version shows exactly as passed after "Current version: ".
     */
    override val launcherUpdateCurrentVersion: (String) -> String = { version ->
        "Current version: $version"
    }
    override val onboardingTitle = "Initial setup"
    override val onboardingQuickTitle = "We'll prepare the game"
    override val onboardingPreparingTitle = "Preparing the game"
    override val onboardingQuickHint =
        "Choose where to keep the game. We'll prepare the rest automatically."
    /**
     * The stage names are separated by arrows with two spaces on each side; the spacing is part of
     * the literal.
     */
    override val onboardingQuickStages =
        "Check  →  Download  →  Install  →  Ready"
    override val onboardingQuickStart = "Prepare game"
    override val onboardingAdvanced = "Advanced folder setup"
    override val onboardingHideAdvanced = "Hide advanced options"
    override val onboardingGameFolder = "Game and packs folder"
    override val onboardingFolderContents =
        "Minecraft, libraries, packs, downloads, and launcher Java will be stored here."
    override val onboardingChangeFolder = "Change"
    /**
     * The Int is the Java major version and the String the path, in that order: (21, "/opt/java")
     * yields "Java 21 found: /opt/java. We'll use it."
     */
    override val onboardingJavaWillUse: (Int, String) -> String = { javaVersion, path ->
        "Java $javaVersion found: $path. We'll use it."
    }
    override val onboardingJavaFoundShort: (Int) -> String = { javaVersion ->
        "Java $javaVersion found and ready to use"
    }
    override val onboardingJavaDetails = "Details"
    override val onboardingHideDetails = "Hide"
    override val onboardingJavaScanning: (Int) -> String = { javaVersion ->
        "Looking for installed Java $javaVersion…"
    }
    override val onboardingJavaDownloadNeeded: (Int) -> String = { javaVersion ->
        "Java $javaVersion not found · we'll download it"
    }
    /**
     * No unit conversion happens here; the caller must pass whole gigabytes, because the value is
     * printed directly before " GB free".
     */
    override val onboardingDiskSpace: (Long) -> String = { gigabytes ->
        "$gigabytes GB free"
    }
    override val onboardingDiskWarning =
        "Space may be insufficient. Free up disk space or choose another folder."
    /**
     * The step labels carry their versions as fixed text. The onboardingJava* lambdas above, by
     * contrast, receive the Java version as a parameter, so a version change must be reflected
     * here by hand.
     */
    override val onboardingStepJava = "Step 1: Java 25"
    override val onboardingStepMinecraft = "Step 2: Minecraft 26.3"
    override val onboardingStepDone = "Step 3: Done"
    override val onboardingJavaNotFound = "No Java found on this PC."
    override val onboardingJavaOnDemandHint =
        "Install Java now: the launcher will download and configure a compatible version. You can also set a path manually."
    override val onboardingInstallJava = "Download and install Java"
    override val onboardingInstallJavaBusy = "Installing Java…"
    override val onboardingContinue = "Continue"
    override val onboardingInstallCustomJava = "Install to another folder…"
    override val onboardingPickExistingJava = "Point to existing Java…"
    override val onboardingDefaultJavaDir = "Default folder:"
    override val onboardingMinecraftHint =
        "Client, libraries, assets, and Fabric will be downloaded. This may take several minutes."
    override val onboardingMetaDir = "Minecraft resources folder:"
    override val onboardingPickMetaDir = "Choose another folder…"
    override val onboardingResetMetaDir = "Reset to default folder"
    override val onboardingInstallMinecraft = "Install Minecraft"
    override val onboardingInstallMinecraftBusy = "Installing…"
    override val onboardingSkipMinecraft = "Skip — install later"
    override val onboardingDoneHint =
        "You can import a .mrpack or install an HF pack from the Packs tab."
    override val onboardingStart = "Get started"
    override val settingsLaunchGroup = "Launch"
    override val advancedSettings = "Advanced settings"
    override val settingsUiGroup = "Interface"
    override val settingsDownloadsGroup = "Downloads & logs"
    override val settingsLauncherUpdateGroup = "Launcher update"
    /**
     * RAM in gigabytes, then core count, then a free-form detail, joined by middle dots: (16, 8,
     * "x64") yields "16 GB · 8 cores · x64".
     */
    override val settingsSystemSubtitle: (Int, Int, String) -> String = { ramGb, cores, detail ->
        "$ramGb GB · $cores cores · $detail"
    }
    /**
     * Both bounds are in megabytes and joined by an en dash: settingsRamAuto(2048, 4096) yields
     * "RAM: 2048–4096 MB (auto)".
     */
    override val settingsRamAuto: (Int, Int) -> String = { minMb, maxMb ->
        "RAM: $minMb–$maxMb MB (auto)"
    }
    override val settingsFullscreen = "Fullscreen"
    override val settingsAutoConnect = "Auto-connect to server"
    /**
     * Same server-insertion rule as playAutoConnect; the host string appears verbatim.
     */
    override val settingsAutoConnectHint: (String) -> String = { server ->
        "Connect to $server immediately on launch"
    }
    override val settingsAutoConnectOffHint =
        "Game opens to the menu — it will not join the server automatically"
    override val settingsWindowBehavior = "Launcher window"
    override val settingsWindowBehaviorHint =
        "What to do with the launcher when the game starts or exits"
    override val settingsWindowKeepOpen = "Keep open"
    override val settingsWindowCloseOnLaunch = "Close on launch"
    override val settingsWindowCloseOnExit = "Close after exit"
    override val settingsKeepLauncherOpen = "Keep launcher open"
    override val settingsKeepLauncherOpenHint =
        "Do not close the launcher when the game starts"
    override val settingsAutoCloseOnExit = "Close launcher after game exits"
    override val settingsBackgroundPrewarm = "Prepare Minecraft in background"
    override val settingsBackgroundPrewarmHint =
        "Download Java and game files while the launcher is open"
    override val settingsJvmArgs = "JVM arguments"
    override val settingsManualJvmArgs = "Manual JVM arguments"
    override val settingsManualJvmHint = "Preset Xms/Xmx are added automatically"
    override val settingsAdditionalJvm = "Additional JVM flags"
    override val settingsAdditionalJvmHint = "Do not duplicate -Xms/-Xmx"
    override val settingsJavaInstallPath = "Java directory"
    override val settingsJavaVersionsGroup = "Java for Minecraft"
    override val settingsJavaVersionLabel: (Int) -> String = { javaVersion ->
        "Java $javaVersion"
    }
    override val settingsJavaVersionRequired = "required by instances"
    /**
     * The label after the dash comes from the top-level function sourceLabelEn, called each time
     * this lambda runs. The result is "Java 21 — " followed by whatever sourceLabelEn returns for
     * the given source.
     */
    override val settingsJavaVersionFound: (Int, String) -> String = { javaVersion, source ->
        "Java $javaVersion — ${sourceLabelEn(source)}"
    }
    override val settingsJavaVersionMissing: (Int) -> String = { javaVersion ->
        "Java $javaVersion — not found"
    }
    override val settingsJavaVersionDownload: (Int) -> String = { javaVersion ->
        "Download Java $javaVersion"
    }
    override val settingsJavaVersionBrowse: (Int) -> String = { javaVersion ->
        "Browse Java $javaVersion"
    }
    override val settingsJavaVersionManualOnly: (Int) -> String = { javaVersion ->
        "Java $javaVersion — manual install only (launcher won't download)"
    }
    override val settingsJavaVersionNotUsed: (Int) -> String = { javaVersion ->
        "Java $javaVersion — not required by your instances"
    }
    override val settingsMinecraftMeta = "Minecraft meta"
    override val settingsParallelism = "Parallelism"
    override val settingsBandwidthTitle = "Speed limit"
    override val settingsBandwidthUnlimited = "No limit"
    /**
     * The number is used as given and labelled Mbps; no conversion from bytes happens here.
     */
    override val settingsBandwidthLimit: (Int) -> String = { mbps ->
        "$mbps Mbps"
    }
    override val settingsOpenLogs = "Open logs folder"
    override val settingsUnsavedChanges = "Unsaved changes"
    override val settingsResetRecommendedRam = "Reset to recommended"
    override val errorPanelTitle = "Error"
    override val errorPanelHideDetails = "Hide details"
    override val errorPanelShowDetails = "Technical details"
    override val errorPanelLogsAlsoIn = "Details also in:"
    override val errorPanelCopy = "Copy"
    override val errorPanelCopied = "Copied"
    override val errorPanelDiagnostics = "Diagnostics"
    override val errorPanelDiagnosticsCopied = "Diagnostics copied"
    override val errorPanelClose = "Close"
    /**
     * The caller supplies the percent, already computed; the template does not derive it from done
     * and total. For example, (3, 10, 30) yields "3 of 10 (30%)", and the percent sign is a
     * literal character, not a format specifier.
     */
    override val downloadProgressFiles: (Int, Int, Int) -> String = { done, total, percent ->
        "$done of $total ($percent%)"
    }
    /**
     * Like downloadProgressFiles but without a percentage: (3, 10) yields "3 of 10 files ready".
     */
    override val downloadProgressCount: (Int, Int) -> String = { done, total ->
        "$done of $total files ready"
    }
    override val downloadCurrentFile: (String) -> String = { fileName ->
        "File: $fileName"
    }
    /**
     * Returns its argument unchanged; the English text adds nothing around an already formatted
     * speed, while still giving callers a function to invoke.
     */
    override val downloadSpeed: (String) -> String = { speed -> speed }
    /**
     * The ETA string is formatted by the caller; this only appends " remaining", e.g. "2 min"
     * becomes "2 min remaining".
     */
    override val downloadEta: (String) -> String = { eta -> "$eta remaining" }
    override val downloadRemainingBytes: (String) -> String = { size ->
        "$size left to download"
    }
    override val downloadSpeedHistory = "Download speed over time"
    override val downloadPeakSpeed: (String) -> String = { speed ->
        "Peak: $speed"
    }
    /**
     * The braces around seconds are needed because "$secondss" would be read as a reference to an
     * identifier named secondss; with them, 30 yields "30s ago".
     */
    override val downloadHistorySpan: (Int) -> String = { seconds -> "${seconds}s ago" }
    override val downloadHistoryNow = "Now"
    override val downloadTransferredLabel = "Downloaded"
    override val downloadSpeedLabel = "Speed"
    override val downloadRemainingLabel = "Remaining"
    override val downloadActivityLabel = "Download"
    override val launcherUpdateUseHeaderHint =
        "The update button lives in the window header."
    override val packUpdatesSummary: (Int) -> String = { count ->
        "Pack updates available: $count"
    }
    override val packUpdatesOpenPacks = "Open Packs"
    override val whatsNewTitle = "What's new"
    override val windowMinimize = "Minimize"
    override val windowMaximize = "Maximize"
    override val windowRestore = "Restore"
    override val windowClose = "Close"
    override val logsTitle = "Logs"
    override val logsSubtitle =
        "Game and launcher output. Filter by level or refresh after a launch."
    override val logsRefresh = "Refresh"
    override val logsClearBuffer = "Clear buffer"
    override val logsRetry = "Read log file"
    override val logsEmpty = "No logs yet."
    /**
     * The filter name is wrapped in typographic double quotes: "Errors" yields "No entries for
     * “Errors”."
     */
    override val logsEmptyForFilter: (String) -> String = { filter ->
        "No entries for “$filter”."
    }
    override val logsFilterAll = "All"
    override val logsFilterError = "Errors"
    override val logsFilterWarn = "Warnings"
    override val logsFilterInfo = "Info"
    override val gameStatusRunning = "Running"
    override val gameStatusStopped = "Stopped"
    override val gameStatusFinished = "Finished"
    /**
     * Inserts the exit code in parentheses: gameStatusFailed(137) yields "Failed (code 137)".
     */
    override val gameStatusFailed: (Int) -> String = { code -> "Failed (code $code)" }
    override val gameStatusUnknown = "Unknown"
    override val gameSessionRunning = "Game is running"
    override val gameSessionStopped = "Game stopped"
    override val gameSessionFinished = "Game finished"
    override val gameSessionFailed = "Game exited with an error"
    override val gameSessionTitle = "Game session"
    /**
     * Lower-case on purpose relative to the other session strings, so it reads as a fragment next
     * to a status: gameSessionExitCode(1) yields "code 1".
     */
    override val gameSessionExitCode: (Int) -> String = { code -> "code $code" }
    override val stopGameShort = "Stop"
    override val crashRecoveryHint = "Copy diagnostics for support, or open the full log."
    override val crashLogsSending = "Sending crash report…"
    override val crashLogsPending = "Crash report will be sent when the connection is back"
    override val crashLogsFailed = "Could not send the crash report"
    /**
     * Unlike the function-typed properties, this is a real method override, but it is called the
     * same way. A non-null id adds a numbered suffix, so 42 yields "Crash report sent (#42)". A
     * null id drops the parenthesis entirely, not printing "#null".
     */
    override fun crashLogsSent(id: Int?): String =
        if (id != null) "Crash report sent (#$id)" else "Crash report sent"
    override val crashOpenLogs = "Open logs"
    override val logsSearchPlaceholder = "Search logs…"
    override val logsEmptyHint =
        "Launch the game to capture output here — or read the file from a previous run."
    override val logsOpenFolder = "Logs folder"
    /**
     * Takes a Long process id and prints it after "PID ", e.g. 12345 becomes "PID 12345".
     */
    override val processPid: (Long) -> String = { pid -> "PID $pid" }
    override val mrpackDropTitle = "Drop to install the pack"
    override val mrpackDropSubtitle = ".mrpack file"
    /**
     * Online count first, then maximum, with no spaces: pingPlayers(12, 100) yields "12/100".
     */
    override val pingPlayers: (Int, Int) -> String = { online, max -> "$online/$max" }
    /**
     * The latency is a Long in milliseconds, printed with a space before "ms": 48 becomes "48 ms".
     */
    override val pingLatencyMs: (Long) -> String = { ms -> "$ms ms" }
    override val pingOnlineFast = "online"
    /**
     * This and pingPending both append a status to the server name after a middle dot; pending
     * uses an ellipsis character rather than a word.
     */
    override val pingOffline: (String) -> String = { server -> "$server · offline" }
    override val pingPending: (String) -> String = { server -> "$server · …" }
    /**
     * A single em dash shown when a profile value is absent; it is a fixed string, not a function.
     */
    override val profilePlaceholder = "—"
    override val downloadActivityShow = "Show download status"
    override val downloadActivityHide = "Hide download status"
    override val minecraftNotReadyBanner =
        "Minecraft and Fabric are not installed yet. Tap Prepare & play or wait for background download."
    /**
     * The four tier names begin in lower case, unlike most labels in this object.
     */
    override val presetTierMinimal = "minimal profile"
    override val presetTierBalanced = "balanced profile"
    override val presetTierPerformance = "performance profile"
    override val presetTierMax = "maximum profile"
    override val pickDirectoryJavaInstall = "Folder for Java installation"
    override val pickDirectoryJavaHome = "Folder with installed Java (JAVA_HOME)"
    override val pickDirectoryMinecraftMeta = "Folder for Minecraft (versions, libraries, assets)"
    override val createInstanceTitle = "Create instance"
    override val createInstanceConfirm = "Create"
    override val createInstanceNameLabel = "Name"
    override val createInstanceMcLabel = "Minecraft version"
    override val createInstanceLoaderLabel = "Loader"
    override val createInstanceLoaderVersionLabel = "Loader version"
    override val createInstanceLoaderVersionEmpty = "No versions available"
    override val createInstanceButton = "Create instance"
    override val createInstanceShowSnapshots = "Show snapshots"
    override val createInstanceShowWeeklySnapshots = "Show weekly snapshots (26w14a)"
    override val createInstanceStableFabricOnly = "Stable Fabric versions only"
    override val editInstanceTitle = "Instance settings"
    override val editInstanceConfirm = "Save"
    override val editInstanceHint = "Changing Minecraft or loader version may break installed mods."
    override val editInstanceButton = "Edit instance"
    override val instanceLaunchSettingsTitle = "Launch settings"
    override val dialogDone = "Done"
    override val modrinthBrowseTitle = "Modrinth catalog"
    override val modrinthBrowseSearch = "Search…"
    override val modrinthBrowseSearching = "Searching Modrinth…"
    override val modrinthBrowseSortLabel = "Sort by"
    override val modrinthBrowseCategoryLabel = "Category"
    override val modrinthBrowseSortRelevance = "Relevance"
    override val modrinthBrowseSortDownloads = "Downloads"
    override val modrinthBrowseSortUpdated = "Recently updated"
    override val modrinthBrowseLoadMore = "Load more"
    override val modrinthBrowsePopularHint = "Popular for your Minecraft version and loader"
    override val modrinthBrowsePrevPage = "Previous"
    override val modrinthBrowseNextPage = "Next"
    /**
     * Page number first, total pages second: modrinthBrowsePageLabel(2, 7) yields "Page 2 of 7".
     */
    override val modrinthBrowsePageLabel: (Int, Int) -> String = { page, total ->
        "Page $page of $total"
    }
    /**
     * First and last item indices of the page, then the overall total, with an en dash between the
     * first two: (21, 40, 137) yields "21–40 of 137".
     */
    override val modrinthBrowsePageRange: (Int, Int, Int) -> String = { first, last, total ->
        "$first–$last of $total"
    }
    /**
     * The count arrives as a String, so any grouping or abbreviation is done by the caller before
     * " downloads" is appended.
     */
    override val modrinthBrowseDownloads: (String) -> String = { count ->
        "$count downloads"
    }
    /**
     * Has the same two-Int shape as shownCount but no leading word: (20, 137) yields "20 of 137".
     */
    override val modrinthBrowseResultsCount: (Int, Int) -> String = { shown, total ->
        "$shown of $total"
    }
    /**
     * Game version first, loader second: ("1.21", "fabric") yields "MC 1.21 · fabric". The loader
     * text is inserted with its casing unchanged.
     */
    override val modrinthBrowseContext: (String, String) -> String = { gameVersion, loader ->
        "MC $gameVersion · $loader"
    }
    override val modrinthBrowseViewGrid = "Grid"
    override val modrinthBrowseViewList = "List"
    override val modrinthInstalledLabel = "Installed"
    override val modrinthPacksTab = "Modpacks"
    override val modrinthPackSearch = "Search modpacks…"
    override val modrinthPackMinecraftFilter = "Minecraft version"
    override val modrinthPackLoaderFilter = "Loader"
    override val modrinthPackAll = "All"
    override val modrinthPackVersionTitle = "Modpack version"
    override val modrinthPackNoVersions = "No versions for the selected filters"
    override val modrinthPackVersionMissing = "Choose a version to install"
    override val modrinthPackInvalidLink = "This is not a Modrinth modpack link"
    override val modrinthPackImportUrl = "Import by link"
    override val modrinthPackImportFile = "Import .mrpack file"
    override val modrinthPackUrlLabel = "Modrinth link"
    override val modrinthPackFileDialogTitle = "Choose a .mrpack file"
    override val modrinthPackLoadError = "Could not load modpacks from Modrinth"
    override val modrinthPackOpenPage = "Open on Modrinth"
    override val modrinthPackRelease = "Release"
    override val modrinthPackBeta = "Beta"
    override val modrinthPackAlpha = "Alpha"
    override val addContent = "Add"
    override val pickVersion = "Version"
    /**
     * The project name follows "Version: " verbatim, so versionPickerTitle("Lithium") yields
     * "Version: Lithium".
     */
    override val versionPickerTitle: (String) -> String = { name -> "Version: $name" }
    override val versionPickerLoading = "Loading versions…"
    override val versionPickerEmpty = "No versions for this instance"
    override val versionPickerInstalledBadge = "Current"
    override val versionPickerLoadFailed =
        "Could not load Modrinth versions. Check your connection and try again."
    override val versionPickerTimedOut =
        "Modrinth is taking too long to respond. Try again."
    override val versionPickerRetry = "Retry"
    override val dependencyTree = "Dependency tree"
    override val dependencyTreeAll = "Pack dependencies"
    /**
     * Node count first, link count second: dependencyTreeCount(40, 55) yields "40 mods and
     * dependencies · 55 links".
     */
    override val dependencyTreeCount: (Int, Int) -> String = { mods, links ->
        "$mods mods and dependencies · $links links"
    }
    override val dependencyTreeMissing = "Not installed"
    override val dependencyTreeDisabled = "Disabled"
    override val dependencyTreeInstalled = "Installed"
    override val dependencyTreeFind = "Find in pack"
    override val dependencyTreeGraph = "Graph"
    override val dependencyTreeList = "List"
    override val dependencyTreeNoLinks =
        "No links were found in available metadata. Browse the mods below; unverified dependencies are not added."
    /**
     * The count is inserted as is: dependencyTreeLinks(12) yields "12 links".
     */
    override val dependencyTreeLinks: (Int) -> String = { count -> "$count links" }
    override val dependencyTreeFocusedHint =
        "Selected mod's dependency chain · choose another through search or list"
    override val dependencyTreeOverviewHint =
        "All links · select a mod to highlight its dependency chain"
    override val dependencyTreeShowAll = "Show all"
    override val dependencyTreeFocus = "Chain"
    override val dependencyTreeClearSelection = "Clear selection"
    override val dependencyTreeDescriptionUnavailable =
        "No short description is available for this mod yet"
    /**
     * This and dependencyTreeRequiredVersion take preformatted version strings; one labels the
     * installed version, the other the required one.
     */
    override val dependencyTreeVersion: (String) -> String = { version -> "Version: $version" }
    override val dependencyTreeRequiredVersion: (String) -> String = { version -> "Requires: $version" }
    override val dependencyLayout = "Layout"
    override val dependencyLayoutClusters = "Clusters"
    override val dependencyLayoutCircle = "Circles"
    override val dependencyLayoutHierarchy = "Layers"
    override val catalogLoading = "Loading catalog…"
    override val queueQueuedBadge = "Queued"
    override val queueRemove = "Remove from queue"
    override val queueUpNext = "Up next"
    /**
     * Same plus-prefix pattern as dependenciesShowMore: queueMoreCount(2) yields "+2 queued".
     */
    override val queueMoreCount: (Int) -> String = { count -> "+$count queued" }
    override val packUpdatingBadge = "Updating"
    override val packInstallingButton = "Installing…"
    override val settingsTabGame = "Game"
    override val settingsTabAppearance = "Appearance"
    override val settingsTabSystem = "System"
    /**
     * Unlike launcherUpdateAvailable, no "v" is added, so the chip shows the version exactly as
     * passed: "1.5.0" yields "Update to 1.5.0".
     */
    override val launcherUpdateChip: (String) -> String = { version -> "Update to $version" }
    override val homePrimaryPackEyebrow = "Primary pack"
    override val homeServerTile = "Server"
    override val homePlayersOnline = "players online"
    override val homeServerOfflineShort = "Offline"
    /**
     * Millisecond value as a Long after a lower-case "ping": homePingLabel(48) yields "ping 48
     * ms".
     */
    override val homePingLabel: (Long) -> String = { ms -> "ping $ms ms" }
    override val homeReadyBadge = "Ready to play"
    override val homeNeedsPrepBadge = "Needs setup"
    override val homeAutoConnectBadge = "Auto-connect"
    override val homeSignedInAs = "Signed in as"
    override val homeGuest = "Guest"
    override val homeAllPacks = "All packs"
    /**
     * The count is inserted as given: homeMods(120) yields "120 mods".
     */
    override val homeMods: (Int) -> String = { count -> "$count mods" }
    /**
     * The last override in the object; any member added to AppStrings without a default needs a
     * matching override in this object, or it fails to compile.
     */
    override val toastDismiss = "Dismiss"
}
