/*
 * Declares every user-visible text the launcher UI reads, so each language can supply one
 * implementation and screens never hold literal wording. Fixed labels are plain String properties.
 * Texts that embed runtime values are function-typed properties that take those values and return
 * the finished sentence, and one such text is an ordinary member function. Every member is
 * abstract, so any concrete implementation must provide all of them, and adding a member here
 * stops each implementation from compiling until it fills the new one in.
 */
package dev.dorravo.launcher.ui.i18n

/**
 * For the function-typed members, the parameter names written in the types are documentation only.
 * Kotlin does not allow named arguments when invoking a value of function type, so callers always
 * pass arguments by position. An implementing lambda may also name its parameters differently.
 * Correctness therefore rests on argument order matching between each implementation and its
 * callers.
 */
interface AppStrings {
    // Navigation
    val navHome: String
    val navPacks: String
    val navLogs: String
    val navAccount: String
    val navProfile: String
    val navSettings: String
    val navFriends: String
    val settingsTitle: String
    val settingsSaved: String

    val searchPacks: String
    val searchPackContent: String
    val filterUpdatesOnly: String
    val contentFilterAll: String
    val contentFilterEnabled: String
    val contentFilterDisabled: String
    val enableFilteredContent: String
    val disableFilteredContent: String
    val bulkEnableContentTitle: String
    val bulkDisableContentTitle: String
    /**
     * The single Int parameter is unnamed, so nothing in the type records its meaning. Wording for
     * counts such as 0, 1 or many is left entirely to each implementation, because only the bare
     * number reaches it.
     */
    val bulkContentBody: (Int) -> String
    val deleteContentTitle: String
    val deleteContentConfirm: String
    /**
     * Receives one String with no parameter name. The implementation only places it inside the
     * sentence, and the call sites are the sole record of what it carries.
     */
    val deleteContentBody: (String) -> String
    /**
     * Both parameters are unnamed Ints. Swapping the two arguments at a call site still compiles
     * and silently produces a wrong sentence, so callers must follow the order the implementations
     * expect.
     */
    val shownCount: (Int, Int) -> String
    val nothingFound: String
    val copyDiagnostics: String
    val diagnosticsCopied: String
    val language: String

    /**
     * The version arrives already as a String, so any formatting of it happens before the call.
     * The toast variant below takes the same argument, so both implementations must embed it the
     * same way if the banner and toast are to agree.
     */
    val launcherUpdateAvailable: (version: String) -> String
    val downloadLauncherUpdate: String
    val restartAndUpdate: String
    val launcherUpdatePreparing: String
    val launcherUpdateToast: (version: String) -> String
    val repairPack: String

    /**
     * Many labels in this interface come paired with a companion Hint property, as here. Each half
     * is a separate abstract member, so an implementation must define both.
     */
    val useGlobalLaunchSettings: String
    val useGlobalLaunchSettingsHint: String
    val accessibilityTitle: String
    val contentFontScale: String
    val highContrast: String
    val highContrastHint: String
    val reduceMotion: String
    val reduceMotionHint: String
    val transparentChrome: String
    val transparentChromeHint: String
    val liquidGlass: String
    val liquidGlassHint: String
    val liquidGlassGroup: String
    val glassEffectGroup: String
    val glassBlur: String
    val glassRefraction: String
    val glassOpacity: String
    val glassHighlight: String
    val glassTint: String
    val backgroundGroup: String
    val backgroundMode: String
    val backgroundModeGradient: String
    val backgroundModeImage: String
    val backgroundGradientPreset: String
    val backgroundGradientIntensity: String
    val backgroundWallpaper: String
    val backgroundNoImage: String
    val backgroundPickImage: String
    val backgroundImageBlur: String
    val backgroundImageDim: String
    val backgroundImageSaturation: String
    val backgroundPresetAurora: String
    val backgroundPresetOcean: String
    val backgroundPresetSunset: String
    val backgroundPresetMidnight: String

    val avoidLinuxTiling: String
    val avoidLinuxTilingHint: String

    val updateAllContent: String
    val updateEntry: String
    val updateAvailableBadge: String

    val installDependency: String
    val openDependencyPage: String
    val packUpdateAvailable: String
    val dependencyRequired: String
    val dependencyOptional: String
    val dependencyConflict: String

    val fileLabel: String

    val scanContentStepFolders: String
    val scanContentStepMetadata: String
    val scanContentStepDependencies: String
    val scanContentStepUpdates: String
    /**
     * The count is an unnamed Int. Any pluralisation of the surrounding words is done inside the
     * implementation.
     */
    val dependenciesShowMore: (Int) -> String

    val cancelOperation: String
    val gameLaunched: (packId: String) -> String
    val packUpdateTitle: (packId: String, versionLabel: String) -> String
    val packUpdateHint: String
    val packUpdateButton: String
    val loginToSeeProgress: String
    val profileLoadError: String
    val profileRetry: String
    val profileOpenOnSite: String
    val passActive: String
    val passExpiringSoon: String
    val passInactive: String
    /**
     * The parameter type permits zero and negative values. How such day counts are worded is
     * decided solely by the implementation.
     */
    val passRemaining: (days: Int) -> String
    val passBuy: String
    val passRenew: String
    val passVoteFree: String
    val reputation: String
    val achievements: String
    val referrals: String
    /**
     * The date is passed in as a String, so converting and formatting the actual date happens in
     * the caller. The implementation only embeds the result.
     */
    val registeredSince: (date: String) -> String
    val skillLevel: (name: String, level: Int) -> String
    /**
     * Takes a Long rather than an Int. Any number formatting inside the implementation must accept
     * values beyond the Int range.
     */
    val skillXp: (xp: Long) -> String
    val logout: String
    val accountTitle: String
    val accountNotAuth: String
    val authHubHint: String
    val authRegisterAction: String
    val authLoginAction: String
    val authMethodTelegram: String
    val authMethodPassword: String
    val authChooseMethodHint: String
    val authTgWaitHint: String
    val authTgOpenBot: String
    val authTgWaiting: String
    val authNeedUsernameHint: String
    val authPasswordHint: String
    val authRegisterHint: String
    val authTelegramHint: String
    val authTelegramLoginHint: String
    val authTelegramLinkHint: String
    val authTelegramNewPlayerHint: String
    val username: String
    val usernameInvalidFormat: String
    val usernameReserved: String
    val usernameRequiredForLink: String
    val passwordRequiredForLink: String
    val authLinkPasswordHint: String
    val password: String
    val telegramCode: String
    val login: String
    val register: String
    val registerBusy: String
    val passwordConfirm: String
    val passwordMismatch: String
    val passwordTooShort: String
    val passwordTooLong: String
    val passwordRequired: String
    val rememberPassword: String
    val forgotPassword: String
    val resetPassword: String
    val resetPasswordHint: String
    val resetPasswordTgHint: String
    val resetPasswordNewHint: String
    val resetPasswordDone: String
    val resetPasswordReclaimHint: String
    val captchaLabel: String
    val captchaHint: String
    val captchaRefresh: String
    val loginByCode: String
    val linkTelegram: String
    val welcome: (username: String) -> String
    val loginError: String
    val telegramLinkTimeout: String
    val topSkills: String
    val clan: String
    val telegramLinked: String
    val telegramNotLinked: String
    val titleLabel: String

    val playLoginRequired: String
    /**
     * The process exit code is passed as a raw Int, and the implementation decides how it is
     * shown. It receives nothing else about the failure.
     */
    val launchExitError: (code: Int) -> String
    val packsTitle: String
    val packsSubtitle: String
    val installedSection: String
    val noPacksInstalled: String
    val refreshCatalog: String
    val back: String
    val catalogSection: String
    val noPacksHint: String
    val catalogUnavailable: String
    val catalogEmpty: String
    val catalogErrorHint: String
    val catalogEmptyHint: String
    val retry: String
    val renamePackTitle: String
    val renamePackConfirm: String
    val renamePackLabel: String
    val deletePackTitle: String
    val deletePackConfirm: String
    val deletePackBody: (packName: String) -> String
    val update: String
    val play: String
    val packMenu: String
    val makePrimary: String
    val packContents: String
    val rename: String
    val delete: String
    val installed: String
    val install: String
    val contentTabMods: String
    val contentTabShaders: String
    val contentTabResourcePacks: String
    val contentTabDatapacks: String
    val contentTabOther: String
    val maxRamLabel: String
    val packContentEmpty: String
    val packContentEmptyHint: String
    val addContentFromModrinth: String
    val disabledFileLabel: (name: String) -> String
    val openModrinthPage: String
    val animations: String
    val animationsHint: String
    val playAutoConnect: (server: String) -> String
    val authStatusLoggedIn: String
    val authStatusOffline: String
    val authStatusGuest: String
    val playButtonRunning: String
    val playButtonBusy: String
    val playButtonOtherWork: String
    val profileLoading: String
    val playButtonLogin: String
    val playButtonLaunch: String
    val playButtonUpdatePack: String
    val playButtonChoosePack: String
    val playStatusReady: String
    val primaryPackChip: String
    val openFolder: String
    val changePack: String
    val profileTitle: String
    val achievementsTitle: String
    val authTabPassword: String
    val authTabTelegram: String
    val authTabRegister: String
    /**
     * Both parameters are Strings. Passing the bot address where the code is expected compiles
     * without complaint, so positional order is the only safeguard.
     */
    val authLinkBotHint: (code: String, botUrl: String) -> String
    val continueAction: String
    val cancelAction: String
    val readinessJava: String
    val readinessMinecraft: String
    val readinessFabric: String
    val readinessPack: String
    val readinessPrewarm: String
    val playButtonPrepare: String
    val packInstalledMarker: String
    val launcherUpdateConfirmTitle: (version: String) -> String
    val launcherUpdateConfirmBody: String
    val launcherUpdateCurrentVersion: (version: String) -> String
    val launcherUpdateRecommendedTitle: String
    val launcherUpdateRecommendedBody: (latest: String, current: String) -> String
    val launcherUpdateRecommendedAction: String
    val launcherUpdateRecommendedClose: String
    val onboardingTitle: String
    val onboardingQuickTitle: String
    val onboardingPreparingTitle: String
    val onboardingQuickHint: String
    val onboardingQuickStages: String
    val onboardingQuickStart: String
    val onboardingAdvanced: String
    val onboardingHideAdvanced: String
    val onboardingGameFolder: String
    val onboardingFolderContents: String
    val onboardingChangeFolder: String
    /**
     * Mixes an Int major number with a free-form version String. The implementation receives both
     * separately and must not assume one can be derived from the other.
     */
    val onboardingJavaWillUse: (major: Int, version: String) -> String
    val onboardingJavaFoundShort: (count: Int) -> String
    val onboardingJavaDetails: String
    val onboardingHideDetails: String
    val onboardingJavaScanning: (major: Int) -> String
    val onboardingJavaDownloadNeeded: (major: Int) -> String
    /**
     * Takes a Long. Whatever unit the caller uses, the implementation formats the number as given,
     * without conversion.
     */
    val onboardingDiskSpace: (mb: Long) -> String
    val onboardingDiskWarning: String
    val onboardingStepJava: String
    val onboardingStepMinecraft: String
    val onboardingStepDone: String
    val onboardingJavaNotFound: String
    val onboardingJavaOnDemandHint: String
    val onboardingInstallJava: String
    val onboardingInstallJavaBusy: String
    val onboardingContinue: String
    val onboardingInstallCustomJava: String
    val onboardingPickExistingJava: String
    val onboardingDefaultJavaDir: String
    val onboardingMinecraftHint: String
    val onboardingMetaDir: String
    val onboardingPickMetaDir: String
    val onboardingResetMetaDir: String
    val onboardingInstallMinecraft: String
    val onboardingInstallMinecraftBusy: String
    val onboardingSkipMinecraft: String
    val onboardingDoneHint: String
    val onboardingStart: String
    val settingsLaunchGroup: String
    val advancedSettings: String
    val settingsUiGroup: String
    val settingsDownloadsGroup: String
    val settingsLauncherUpdateGroup: String
    /**
     * One of the few members whose parameters are all unnamed: two Ints and a String. Their
     * meaning exists only in the agreement between callers and implementations.
     */
    val settingsSystemSubtitle: (Int, Int, String) -> String
    /**
     * The value and the total are both Ints in the same position pattern as other count pairs,
     * such as dependencyTreeCount. A reversed call still type-checks.
     */
    val settingsRamAuto: (value: Int, total: Int) -> String
    val settingsFullscreen: String
    val settingsAutoConnect: String
    val settingsAutoConnectHint: (server: String) -> String
    val settingsAutoConnectOffHint: String
    val settingsWindowBehavior: String
    val settingsWindowBehaviorHint: String
    val settingsWindowKeepOpen: String
    val settingsWindowCloseOnLaunch: String
    val settingsWindowCloseOnExit: String
    val settingsKeepLauncherOpen: String
    val settingsKeepLauncherOpenHint: String
    val settingsAutoCloseOnExit: String
    val settingsBackgroundPrewarm: String
    val settingsBackgroundPrewarmHint: String
    val settingsJvmArgs: String
    val settingsManualJvmArgs: String
    val settingsManualJvmHint: String
    val settingsAdditionalJvm: String
    val settingsAdditionalJvmHint: String
    val settingsJavaInstallPath: String
    val settingsJavaVersionsGroup: String
    val settingsJavaVersionLabel: (major: Int) -> String
    val settingsJavaVersionRequired: String
    val settingsJavaVersionFound: (major: Int, version: String) -> String
    val settingsJavaVersionMissing: (major: Int) -> String
    val settingsJavaVersionDownload: (major: Int) -> String
    val settingsJavaVersionBrowse: (major: Int) -> String
    val settingsJavaVersionManualOnly: (major: Int) -> String
    val settingsJavaVersionNotUsed: (major: Int) -> String
    val settingsMinecraftMeta: String
    val settingsParallelism: String
    val settingsBandwidthTitle: String
    val settingsBandwidthUnlimited: String
    /**
     * The limit arrives as an Int. The unlimited case has its own property just above, so callers
     * choose between the two members rather than passing a special number here.
     */
    val settingsBandwidthLimit: (kbps: Int) -> String
    val settingsOpenLogs: String
    val settingsUnsavedChanges: String
    val settingsResetRecommendedRam: String
    val errorPanelTitle: String
    val errorPanelHideDetails: String
    val errorPanelShowDetails: String
    val errorPanelLogsAlsoIn: String
    val errorPanelCopy: String
    val errorPanelCopied: String
    val errorPanelDiagnostics: String
    val errorPanelDiagnosticsCopied: String
    val errorPanelClose: String
    /**
     * Percent is passed in beside done and total rather than computed from them. For done 3, total
     * 12 and percent 25, the implementation just inserts all three numbers. A caller that sends an
     * inconsistent percent gets exactly that inconsistency shown.
     */
    val downloadProgressFiles: (done: Int, total: Int, percent: Int) -> String
    val downloadProgressCount: (done: Int, total: Int) -> String
    val downloadCurrentFile: (file: String) -> String
    /**
     * Speed, ETA and remaining bytes arrive as preformatted Strings. Unit choice and rounding
     * happen in the caller, not in the text implementation.
     */
    val downloadSpeed: (speed: String) -> String
    val downloadEta: (eta: String) -> String
    val downloadRemainingBytes: (bytes: String) -> String
    val downloadSpeedHistory: String
    val downloadPeakSpeed: (speed: String) -> String
    /**
     * The seconds value is an Int. The fixed "now" end of the same history span is a separate
     * plain property, downloadHistoryNow.
     */
    val downloadHistorySpan: (seconds: Int) -> String
    val downloadHistoryNow: String
    val downloadTransferredLabel: String
    val downloadSpeedLabel: String
    val downloadRemainingLabel: String
    val downloadActivityLabel: String
    val downloadActivityShow: String
    val downloadActivityHide: String
    val launcherUpdateUseHeaderHint: String
    val packUpdatesSummary: (count: Int) -> String
    val packUpdatesOpenPacks: String
    val whatsNewTitle: String
    val windowMinimize: String
    val windowMaximize: String
    val windowRestore: String
    val windowClose: String
    val logsTitle: String
    val logsSubtitle: String
    val logsRefresh: String
    val logsClearBuffer: String
    val logsRetry: String
    val logsEmpty: String
    /**
     * Receives the active filter's display text as a String. Callers can pass one of the
     * logsFilter labels below, so the same language implementation supplies both pieces.
     */
    val logsEmptyForFilter: (filter: String) -> String
    val logsFilterAll: String
    val logsFilterError: String
    val logsFilterWarn: String
    val logsFilterInfo: String
    val gameStatusRunning: String
    val gameStatusStopped: String
    val gameStatusFinished: String
    /**
     * Only the failed game status carries the exit code. The other statuses, and
     * gameSessionFailed, are plain Strings with no parameters.
     */
    val gameStatusFailed: (code: Int) -> String
    val gameStatusUnknown: String
    val gameSessionRunning: String
    val gameSessionStopped: String
    val gameSessionFinished: String
    val gameSessionFailed: String
    val gameSessionTitle: String
    val gameSessionExitCode: (code: Int) -> String
    val stopGameShort: String
    val crashRecoveryHint: String
    val crashLogsSending: String
    val crashLogsPending: String
    val crashLogsFailed: String
    /**
     * The only member declared as a function rather than a function-typed property.
     * Implementations therefore use override fun instead of override val. The id is nullable, so
     * each implementation must return a sentence for null as well as for a number.
     */
    fun crashLogsSent(id: Int?): String
    val crashOpenLogs: String
    val logsSearchPlaceholder: String
    val logsEmptyHint: String
    val logsOpenFolder: String
    /**
     * The process id is a Long. The implementation only formats the number it receives.
     */
    val processPid: (pid: Long) -> String
    val mrpackDropTitle: String
    val mrpackDropSubtitle: String
    /**
     * Online and max are two unnamed-in-practice Ints, because positional calls cannot use their
     * names. Reversing them compiles.
     */
    val pingPlayers: (online: Int, max: Int) -> String
    /**
     * Latency is a Long, like homePingLabel further down. Both members receive the same kind of
     * value but are separate texts, so their wording can differ.
     */
    val pingLatencyMs: (ms: Long) -> String
    val pingOnlineFast: String
    val pingOffline: (server: String) -> String
    val pingPending: (server: String) -> String
    val profilePlaceholder: String
    val minecraftNotReadyBanner: String
    val presetTierMinimal: String
    val presetTierBalanced: String
    val presetTierPerformance: String
    val presetTierMax: String
    val pickDirectoryJavaInstall: String
    val pickDirectoryJavaHome: String
    val pickDirectoryMinecraftMeta: String
    val createInstanceTitle: String
    val createInstanceConfirm: String
    val createInstanceNameLabel: String
    val createInstanceMcLabel: String
    val createInstanceLoaderLabel: String
    val createInstanceLoaderVersionLabel: String
    val createInstanceLoaderVersionEmpty: String
    val createInstanceButton: String
    val createInstanceShowSnapshots: String
    val createInstanceShowWeeklySnapshots: String
    val createInstanceStableFabricOnly: String
    val editInstanceTitle: String
    val editInstanceConfirm: String
    val editInstanceHint: String
    val editInstanceButton: String
    val instanceLaunchSettingsTitle: String
    val dialogDone: String
    val modrinthBrowseTitle: String
    val modrinthPacksTab: String
    val modrinthPackSearch: String
    val modrinthPackMinecraftFilter: String
    val modrinthPackLoaderFilter: String
    val modrinthPackAll: String
    val modrinthPackVersionTitle: String
    val modrinthPackNoVersions: String
    val modrinthPackVersionMissing: String
    val modrinthPackInvalidLink: String
    val modrinthPackImportUrl: String
    val modrinthPackImportFile: String
    val modrinthPackUrlLabel: String
    val modrinthPackFileDialogTitle: String
    val modrinthPackLoadError: String
    val modrinthPackOpenPage: String
    val modrinthPackRelease: String
    val modrinthPackBeta: String
    val modrinthPackAlpha: String
    val modrinthBrowseSearch: String
    val modrinthBrowseSearching: String
    val modrinthBrowseSortLabel: String
    val modrinthBrowseCategoryLabel: String
    val modrinthBrowseSortRelevance: String
    val modrinthBrowseSortDownloads: String
    val modrinthBrowseSortUpdated: String
    val modrinthBrowseLoadMore: String
    val modrinthBrowsePopularHint: String
    val modrinthBrowsePrevPage: String
    val modrinthBrowseNextPage: String
    /**
     * Page and total are Ints passed positionally. The range variant below adds a third Int, so
     * argument order matters even more there.
     */
    val modrinthBrowsePageLabel: (page: Int, total: Int) -> String
    val modrinthBrowsePageRange: (from: Int, to: Int, total: Int) -> String
    /**
     * The download count arrives as a String that is already formatted. Unlike most counts here,
     * the implementation cannot apply number-based pluralisation to it.
     */
    val modrinthBrowseDownloads: (count: String) -> String
    /**
     * Receives from and total but no upper bound. The PageRange member above is the variant that
     * carries all three numbers.
     */
    val modrinthBrowseResultsCount: (from: Int, total: Int) -> String
    val modrinthBrowseContext: (mc: String, loader: String) -> String
    val modrinthBrowseViewGrid: String
    val modrinthBrowseViewList: String
    val modrinthInstalledLabel: String
    val addContent: String
    val pickVersion: String
    /**
     * The tab name is passed as a String. A caller can supply one of the contentTab labels, so the
     * title and tab stay in the same language.
     */
    val versionPickerTitle: (tab: String) -> String
    val versionPickerLoading: String
    val versionPickerEmpty: String
    val versionPickerInstalledBadge: String
    val versionPickerLoadFailed: String
    val versionPickerTimedOut: String
    val versionPickerRetry: String
    val dependencyTree: String
    val dependencyTreeAll: String
    /**
     * Shown comes first and total second. This matches the order used by other count pairs in this
     * interface, and keeping that order avoids silent swaps.
     */
    val dependencyTreeCount: (shown: Int, total: Int) -> String
    val dependencyTreeMissing: String
    val dependencyTreeDisabled: String
    val dependencyTreeInstalled: String
    val dependencyTreeFind: String
    val dependencyTreeGraph: String
    val dependencyTreeList: String
    val dependencyTreeNoLinks: String
    val dependencyTreeLinks: (count: Int) -> String
    val dependencyTreeFocusedHint: String
    val dependencyTreeOverviewHint: String
    val dependencyTreeShowAll: String
    val dependencyTreeFocus: String
    val dependencyTreeClearSelection: String
    val dependencyTreeDescriptionUnavailable: String
    val dependencyTreeVersion: (version: String) -> String
    val dependencyTreeRequiredVersion: (versions: String) -> String
    val dependencyLayout: String
    val dependencyLayoutClusters: String
    val dependencyLayoutCircle: String
    val dependencyLayoutHierarchy: String
    val catalogLoading: String
    val queueQueuedBadge: String
    val queueRemove: String
    val queueUpNext: String
    /**
     * Takes how many queued items are not listed. Wording for small counts is handled by the
     * implementation.
     */
    val queueMoreCount: (count: Int) -> String
    val packUpdatingBadge: String
    val packInstallingButton: String
    val settingsTabGame: String
    val settingsTabAppearance: String
    val settingsTabSystem: String
    val launcherUpdateChip: (version: String) -> String
    val homePrimaryPackEyebrow: String
    val homeServerTile: String
    val homePlayersOnline: String
    val homeServerOfflineShort: String
    val homePingLabel: (ms: Long) -> String
    val homeReadyBadge: String
    val homeNeedsPrepBadge: String
    val homeAutoConnectBadge: String
    val homeSignedInAs: String
    val homeGuest: String
    val homeAllPacks: String
    /**
     * The last parameterised member: an Int count of mods. The plain toastDismiss label that
     * closes the interface needs no arguments.
     */
    val homeMods: (count: Int) -> String
    val toastDismiss: String
}
