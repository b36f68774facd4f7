/*
 * Supplies the Russian text for the AppStrings interface as a singleton object. Plain labels are
 * constant String values. Messages that embed runtime values are lambda-typed values, plus one
 * function, that build their text with string templates. Callers reach this object through
 * AppStrings, so every override here must keep the interface's parameter types and order. Many
 * keys share identical wording but stay separate, so editing one never changes another. One lambda
 * passes part of its text through sourceLabel.
 */
package dev.dorravo.launcher.ui.i18n

/** Русские строки интерфейса (язык по умолчанию). */
object stringsRu : AppStrings {
    /**
     * navSettings and settingsTitle carry the same word but are separate keys, so changing one
     * leaves the other as it is.
     */
    override val navHome = "Главная"
    override val navPacks = "Сборки"
    override val navLogs = "Логи"
    override val navAccount = "Аккаунт"
    override val navProfile = "Профиль"
    override val navSettings = "Настройки"
    override val navFriends = "Друзья"

    override val settingsTitle = "Настройки"
    override val settingsSaved = "Сохранено"

    /**
     * The ellipsis here and in the other busy or placeholder texts is the single character "…",
     * not three dots.
     */
    override val searchPacks = "Поиск сборок…"
    override val searchPackContent = "Фильтр по названию…"
    override val filterUpdatesOnly = "Только обновления"
    /**
     * The adjectives in these three filter labels are plural, agreeing with the items being
     * filtered.
     */
    override val contentFilterAll = "Все"
    override val contentFilterEnabled = "Включённые"
    override val contentFilterDisabled = "Выключенные"
    override val enableFilteredContent = "Включить"
    override val disableFilteredContent = "Выключить"
    /**
     * Both bulk titles are questions, and bulkContentBody supplies their shared body with the
     * count.
     */
    override val bulkEnableContentTitle = "Включить отфильтрованное?"
    override val bulkDisableContentTitle = "Выключить отфильтрованное?"
    /**
     * The count sits after a colon at the end, which avoids Russian plural agreement. Both 1 and 5
     * read correctly, for example "…в текущем фильтре: 5."
     */
    override val bulkContentBody: (Int) -> String = { count ->
        "Изменение затронет элементов в текущем фильтре: $count."
    }
    override val deleteContentTitle = "Удалить контент?"
    override val deleteContentConfirm = "Удалить"
    /**
     * The name is wrapped in «» guillemets. For example, "X" gives "«X» будет удалён из сборки без
     * возможности восстановления."
     */
    override val deleteContentBody: (String) -> String = { name ->
        "«$name» будет удалён из сборки без возможности восстановления."
    }
    /**
     * For example, shown = 3 and total = 10 give "Показано 3 из 10".
     */
    override val shownCount: (Int, Int) -> String = { shown, total ->
        "Показано $shown из $total"
    }
    override val nothingFound = "Ничего не найдено"
    override val copyDiagnostics = "Скопировать диагностику"
    override val diagnosticsCopied = "Диагностика скопирована"
    override val language = "Язык"
    /**
     * The letter v is prepended here, so the version should come without its own v prefix. For
     * example, "1.2.0" gives "…v1.2.0", while "v1.2.0" would show "vv1.2.0".
     */
    override val launcherUpdateAvailable: (String) -> String = { version ->
        "Доступно обновление лаунчера v$version"
    }
    override val downloadLauncherUpdate = "Скачать обновление"
    override val restartAndUpdate = "Перезапустить и обновить"
    override val launcherUpdatePreparing = "Готовим обновление…"
    /**
     * The same v-prefix rule as launcherUpdateAvailable applies.
     */
    override val launcherUpdateToast: (String) -> String = { version ->
        "Вышло обновление лаунчера v$version"
    }
    override val repairPack = "Проверить файлы"
    override val useGlobalLaunchSettings = "Общие настройки запуска"
    override val useGlobalLaunchSettingsHint = "ОЗУ и пресет из Настроек"
    override val accessibilityTitle = "Доступность"
    override val contentFontScale = "Размер мелкого текста"
    override val highContrast = "Высокий контраст"
    override val highContrastHint = "Ярче подписи и рамки"
    override val reduceMotion = "Меньше движения"
    override val reduceMotionHint = "Без анимации переходов между вкладками"
    override val transparentChrome = "Прозрачные меню и заголовок"
    /**
     * The 65% is fixed text, so it has to be edited by hand if the opacity it describes ever
     * changes.
     */
    override val transparentChromeHint = "Фон боковой панели и шапки с непрозрачностью 65%"
    /**
     * liquidGlass and liquidGlassGroup hold the same untranslated text, one used as a switch label
     * and one as a group title.
     */
    override val liquidGlass = "Liquid Glass"
    override val liquidGlassHint = "Размытие, преломление и блики стекла поверх обоев"
    override val liquidGlassGroup = "Liquid Glass"
    override val glassEffectGroup = "Эффект стекла"
    override val glassBlur = "Размытие"
    override val glassRefraction = "Преломление"
    override val glassOpacity = "Непрозрачность"
    override val glassHighlight = "Блики"
    override val glassTint = "Тон панелей"
    /**
     * Entries from here through backgroundPresetMidnight label the background settings: mode,
     * gradient preset and intensity, wallpaper and photo adjustments, then four preset names.
     */
    override val backgroundGroup = "Фон"
    override val backgroundMode = "Тип фона"
    override val backgroundModeGradient = "Градиент"
    override val backgroundModeImage = "Фото"
    override val backgroundGradientPreset = "Пресет градиента"
    override val backgroundGradientIntensity = "Яркость акцентов"
    override val backgroundWallpaper = "Обои"
    override val backgroundNoImage = "Файл не выбран"
    override val backgroundPickImage = "Выберите изображение"
    override val backgroundImageBlur = "Размытие фото"
    override val backgroundImageDim = "Затемнение"
    override val backgroundImageSaturation = "Насыщенность"
    override val backgroundPresetAurora = "Аврора"
    override val backgroundPresetOcean = "Океан"
    override val backgroundPresetSunset = "Закат"
    override val backgroundPresetMidnight = "Полночь"
    override val avoidLinuxTiling = "Без тайлинга (Linux)"
    /**
     * The hint names tiling window managers directly and ends with "т. п.", so the list is
     * open-ended.
     */
    override val avoidLinuxTilingHint = "В Hyprland, Sway, i3 и т. п. — плавающее окно, на весь экран"
    override val updateAllContent = "Обновить всё"
    override val updateEntry = "Обновить"
    override val updateAvailableBadge = "Обновление"
    override val installDependency = "Скачать зависимость"
    override val openDependencyPage = "Открыть на Modrinth"
    override val packUpdateAvailable = "Доступно обновление сборки"
    override val dependencyRequired = "Обязательная"
    override val dependencyOptional = "Необязательная"
    override val dependencyConflict = "Конфликт"
    override val fileLabel = "Файл"
    /**
     * The four scan-step messages each end with an ellipsis, so they read as work in progress.
     */
    override val scanContentStepFolders = "Просматриваем моды, ресурспаки…"
    override val scanContentStepMetadata = "Проверяем сведения о модах и обновления…"
    override val scanContentStepDependencies = "Проверяем зависимости…"
    override val scanContentStepUpdates = "Ищем обновления на Modrinth…"
    /**
     * For example, 3 gives "ещё 3". The text is lowercase so it can follow other list text.
     */
    override val dependenciesShowMore: (Int) -> String = { count ->
        "ещё $count"
    }
    override val cancelOperation = "Отмена"
    /**
     * For example, name = "X" gives "Игра запущена: X".
     */
    override val gameLaunched: (String) -> String = { name ->
        "Игра запущена: $name"
    }
    /**
     * The order is packName, then version, and no v is added, unlike the launcher-update strings.
     * For example, ("Pack", "1.4") gives "Обновление: Pack 1.4".
     */
    override val packUpdateTitle: (String, String) -> String = { packName, version ->
        "Обновление: $packName $version"
    }
    override val packUpdateHint = "На сервере вышла новая версия сборки."
    override val packUpdateButton = "Обновить"
    override val loginToSeeProgress = "Войдите, чтобы видеть прогресс и статус проходки."
    override val profileLoadError = "Не удалось загрузить профиль"
    override val profileRetry = "Повторить"
    override val profileOpenOnSite = "Открыть на сайте"
    override val passActive = "Проходка активна"
    override val passExpiringSoon = "Проходка скоро закончится"
    override val passInactive = "Нет активной проходки"
    /**
     * The colon-first layout avoids plural agreement: 7 gives "Осталось дней: 7".
     */
    override val passRemaining: (Int) -> String = { days -> "Осталось дней: $days" }
    override val passBuy = "Купить проходку"
    override val passRenew = "Продлить"
    override val passVoteFree = "Голосовать за бесплатные дни"
    override val reputation = "Репутация"
    override val achievements = "Достижения"
    override val referrals = "Приглашённые"
    /**
     * The date arrives as a preformatted String and is inserted as it is, so its format is set by
     * the caller.
     */
    override val registeredSince: (String) -> String = { date ->
        "На сервере с $date"
    }
    /**
     * For example, ("Skill", 12) gives "Skill · ур. 12", with a middle dot as separator.
     */
    override val skillLevel: (String, Int) -> String = { skill, level ->
        "$skill · ур. $level"
    }
    /**
     * The Long is printed with no digit grouping: 1500 gives "1500 опыта".
     */
    override val skillXp: (Long) -> String = { xp -> "$xp опыта" }
    override val logout = "Выйти"
    override val accountTitle = "Аккаунт сервера"
    override val accountNotAuth = "Вход не выполнен"
    /**
     * The declaration is split over two lines, but the value is one single-line string.
     */
    override val authHubHint =
        "Для входа на сервер нужен аккаунт. После входа мод авторизует вас сам — быстрее всего через Telegram."
    override val authRegisterAction = "Регистрация"
    override val authLoginAction = "Войти"
    override val authMethodTelegram = "Через Telegram"
    override val authMethodPassword = "Ник и пароль"
    override val authChooseMethodHint =
        "Быстрее всего через Telegram. Ник и пароль тоже подойдут."
    override val authTgWaitHint =
        "Откройте бота кнопкой или отсканируйте QR-код. Когда подтвердите в Telegram, лаунчер выполнит вход."
    override val authTgOpenBot = "Открыть в Telegram"
    override val authTgWaiting = "Ждём подтверждения в боте…"
    override val authNeedUsernameHint =
        "Telegram ещё не привязан. Введите ник для регистрации, затем подтвердите в боте."
    override val authPasswordHint =
        "Вход в аккаунт сервера. После входа «Играть» подключит вас без /auth."
    override val authTelegramHint =
        "Вход или регистрация через Telegram-бота."
    override val authRegisterHint =
        "Создайте аккаунт: ник, пароль и код с картинки. При регистрации через Telegram код не нужен."
    override val authTelegramLoginHint =
        "Уже есть аккаунт? Откройте бота по QR или кнопкой — лаунчер получит код. Или вставьте код из бота («Код входа»)."
    override val authTelegramLinkHint =
        "Ник и пароль уже существующего аккаунта сервера (без Telegram)."
    override val authTelegramNewPlayerHint =
        "Новый игрок? Зарегистрируйтесь через Telegram или с паролем."
    override val username = "Ник"
    /**
     * This message restates the nickname rule (3–16 letters, digits, _) as text only; nothing here
     * checks it.
     */
    override val usernameInvalidFormat =
        "Ник: 3–16 символов, только буквы, цифры и _"
    override val usernameReserved =
        "Этот ник занят — выберите другой"
    override val usernameRequiredForLink =
        "Сначала введите ник для нового аккаунта"
    override val passwordRequiredForLink =
        "Введите пароль аккаунта, чтобы привязать Telegram"
    override val authLinkPasswordHint =
        "Пароль, заданный при регистрации на сервере"
    override val password = "Пароль"
    override val passwordConfirm = "Повторите пароль"
    override val telegramCode = "Код из Telegram"
    override val login = "Войти"
    override val register = "Создать аккаунт"
    override val registerBusy = "Создаём аккаунт…"
    override val passwordMismatch = "Пароли не совпадают"
    /**
     * The limits 8 and 64 appear in passwordTooShort, passwordTooLong and resetPasswordNewHint,
     * and all three must be kept in step by hand.
     */
    override val passwordTooShort =
        "Пароль слишком короткий (минимум 8 символов)"
    override val passwordTooLong =
        "Пароль слишком длинный (максимум 64 символа)"
    override val passwordRequired = "Введите пароль"
    override val rememberPassword = "Запомнить пароль"
    override val forgotPassword = "Забыли пароль?"
    override val resetPassword = "Сбросить пароль"
    override val resetPasswordHint = "Введите ник — мы пришлём код сброса в Telegram, привязанный к аккаунту."
    override val resetPasswordTgHint = "Введите код, который бот прислал в Telegram."
    override val resetPasswordNewHint = "Придумайте новый пароль (8–64 символа)."
    override val resetPasswordDone = "Пароль изменён. Войдите с новым паролем."
    override val resetPasswordReclaimHint = "Telegram не привязан? Напишите в поддержку на сайте, чтобы вернуть аккаунт."
    override val captchaLabel = "Код с картинки"
    override val captchaHint = "Символы с картинки, без пробелов."
    override val captchaRefresh = "Другая картинка"
    override val loginByCode = "Войти по коду"
    override val linkTelegram = "Привязать Telegram к аккаунту"
    /**
     * For example, "Player" gives "Добро пожаловать, Player!".
     */
    override val welcome: (String) -> String = { name -> "Добро пожаловать, $name!" }
    override val loginError = "Не удалось войти"
    override val telegramLinkTimeout =
        "Время привязки Telegram истекло. Попробуйте ещё раз или используйте /link в игре."
    override val topSkills = "Лучшие навыки"
    override val clan = "Клан"
    override val telegramLinked = "Telegram привязан"
    override val telegramNotLinked = "Telegram не привязан — используйте /link в игре"
    override val titleLabel = "Титул"
    override val playLoginRequired =
        "Войдите в аккаунт сервера — авторизация пройдёт автоматически."
    /**
     * For example, code -1 gives "Игра завершилась с кодом -1. Откройте вкладку «Логи»." The
     * quoted tab name repeats navLogs literally, so renaming that tab means editing this text too.
     */
    override val launchExitError: (Int) -> String = { code ->
        "Игра завершилась с кодом $code. Откройте вкладку «Логи»."
    }
    override val packsTitle = "Сборки"
    override val packsSubtitle = "Установленные и каталог сервера"
    override val installedSection = "Установленные"
    override val noPacksInstalled = "Пока нет установленных сборок"
    override val refreshCatalog = "Обновить каталог"
    override val back = "Назад"
    override val catalogSection = "Каталог"
    override val noPacksHint =
        "Перетащите .mrpack в окно лаунчера или установите сборку из каталога ниже."
    override val catalogUnavailable = "Каталог недоступен"
    override val catalogEmpty = "Каталог пуст"
    override val catalogErrorHint =
        "Не удалось загрузить список с сервера. Установите .mrpack вручную — перетащите файл в окно лаунчера."
    override val catalogEmptyHint =
        "На сервере пока нет опубликованных сборок. Можно установить .mrpack вручную."
    /**
     * retry, profileRetry and versionPickerRetry share the word "Повторить" but are separate keys.
     */
    override val retry = "Повторить"
    override val renamePackTitle = "Переименовать сборку"
    override val renamePackConfirm = "Сохранить"
    override val renamePackLabel = "Название"
    override val deletePackTitle = "Удалить сборку?"
    override val deletePackConfirm = "Удалить"
    /**
     * The feminine "её" agrees with "сборка". For example, "X" gives "«X» и все её файлы будут
     * удалены…".
     */
    override val deletePackBody: (String) -> String = { name ->
        "«$name» и все её файлы будут удалены без возможности восстановления."
    }
    override val update = "Обновить"
    override val play = "Играть"
    override val packMenu = "Меню"
    override val makePrimary = "Сделать основной"
    override val packContents = "Содержимое сборки"
    override val rename = "Переименовать"
    override val delete = "Удалить"
    override val installed = "Установлено"
    override val install = "Установить"
    override val contentTabMods = "Моды"
    override val contentTabShaders = "Шейдеры"
    override val contentTabResourcePacks = "Ресурспаки"
    override val contentTabDatapacks = "Датапаки"
    override val contentTabOther = "Другое"
    override val maxRamLabel = "Макс. ОЗУ"
    override val packContentEmpty =
        "В этой сборке пока нет модов, шейдеров и ресурспаков."
    override val packContentEmptyHint =
        "Выберите тип контента, установите из каталога Modrinth или скопируйте файлы в папку сборки вручную."
    override val addContentFromModrinth = "Каталог Modrinth"
    /**
     * For example, "a.jar" gives "Выключен · a.jar".
     */
    override val disabledFileLabel: (String) -> String = { fileName ->
        "Выключен · $fileName"
    }
    override val openModrinthPage = "Страница Modrinth"
    override val animations = "Анимации"
    override val animationsHint = "Переходы между вкладками и мастер настройки"
    /**
     * For example, the server string "S" gives "После запуска игра подключится к S."
     */
    override val playAutoConnect: (String) -> String = { server ->
        "После запуска игра подключится к $server."
    }
    override val authStatusLoggedIn = "Вход выполнен"
    override val authStatusOffline = "Офлайн-ник"
    override val authStatusGuest = "Вход не выполнен"
    override val playButtonRunning = "Запущена"
    override val playButtonBusy = "Подготовка…"
    override val playButtonOtherWork = "Идёт другая задача…"
    override val profileLoading = "Загружаем профиль…"
    override val playButtonLogin = "Войти и играть"
    override val playButtonLaunch = "Играть"
    override val playButtonUpdatePack = "Обновить сборку"
    override val playButtonChoosePack = "Выбрать сборку"
    override val playStatusReady = "Готово к игре"
    override val primaryPackChip = "Основная"
    override val openFolder = "Папка сборки"
    override val changePack = "Сменить сборку"
    override val profileTitle = "Профиль игрока"
    override val achievementsTitle = "Достижения"
    override val authTabPassword = "Пароль"
    override val authTabTelegram = "Telegram"
    override val authTabRegister = "Регистрация"
    override val authLinkBotHint: (String, String) -> String = { botName, code ->
        "Отправьте @$botName: /link $code"
    }
    override val continueAction = "Продолжить"
    override val cancelAction = "Отмена"
    override val readinessJava = "Java"
    override val readinessMinecraft = "Minecraft"
    override val readinessFabric = "Fabric"
    override val readinessPack = "Сборка"
    override val readinessPrewarm = "Подготовка…"
    override val playButtonPrepare = "Подготовить и играть"
    override val packInstalledMarker = "установлена"
    override val launcherUpdateRecommendedTitle = "Рекомендуем обновиться"
    /**
     * The latest version comes first and the current one second, with no v prefix. For example,
     * ("1.3", "1.2") gives "Вышел лаунчер 1.3 (у вас 1.2). …".
     */
    override val launcherUpdateRecommendedBody: (String, String) -> String = { latest, current ->
        "Вышел лаунчер $latest (у вас $current). Обновитесь, чтобы сборки и вход работали без сбоев."
    }
    override val launcherUpdateRecommendedAction = "Обновить сейчас"
    override val launcherUpdateRecommendedClose = "Позже"
    /**
     * Unlike the recommended-update text above, this title prepends v to the version.
     */
    override val launcherUpdateConfirmTitle: (String) -> String = { version ->
        "Обновление лаунчера v$version"
    }
    override val launcherUpdateConfirmBody =
        "Лаунчер скачает обновление в фоне, закроется, установит его и запустится снова."
    /**
     * No v is added here, so the version appears exactly as passed.
     */
    override val launcherUpdateCurrentVersion: (String) -> String = { version ->
        "Текущая версия: $version"
    }
    override val onboardingTitle = "Первая настройка"
    override val onboardingQuickTitle = "Подготовим игру"
    override val onboardingPreparingTitle = "Готовим игру"
    override val onboardingQuickHint =
        "Выберите, где хранить игру. Остальное подготовим автоматически."
    /**
     * The stages are joined by arrows with two spaces on each side, forming one string rather than
     * separate entries.
     */
    override val onboardingQuickStages =
        "Проверка  →  Загрузка  →  Установка  →  Готово"
    override val onboardingQuickStart = "Подготовить игру"
    override val onboardingAdvanced = "Расширенная настройка папок"
    override val onboardingHideAdvanced = "Скрыть расширенные настройки"
    override val onboardingGameFolder = "Папка игры и сборок"
    override val onboardingFolderContents =
        "Здесь будут Minecraft, библиотеки, сборки, загрузки и Java лаунчера."
    override val onboardingChangeFolder = "Изменить"
    /**
     * The version comes first and the path second. For example, (21, "/opt/java") gives "Найдена
     * Java 21: /opt/java. Используем её."
     */
    override val onboardingJavaWillUse: (Int, String) -> String = { javaVersion, path ->
        "Найдена Java $javaVersion: $path. Используем её."
    }
    override val onboardingJavaFoundShort: (Int) -> String = { javaVersion ->
        "Java $javaVersion найдена и готова к работе"
    }
    override val onboardingJavaDetails = "Подробнее"
    override val onboardingHideDetails = "Скрыть"
    override val onboardingJavaScanning: (Int) -> String = { javaVersion ->
        "Ищем установленную Java $javaVersion…"
    }
    override val onboardingJavaDownloadNeeded: (Int) -> String = { javaVersion ->
        "Java $javaVersion не найдена · скачаем её"
    }
    /**
     * The value is a whole number of gigabytes with the unit appended, so any rounding is up to
     * the caller. For example, 12 gives "Свободно 12 ГБ".
     */
    override val onboardingDiskSpace: (Long) -> String = { gigabytes ->
        "Свободно $gigabytes ГБ"
    }
    override val onboardingDiskWarning =
        "Места может не хватить. Освободите диск или выберите другую папку."
    /**
     * The three step titles carry fixed version numbers inside the text itself, and nothing in
     * this object fills them in.
     */
    override val onboardingStepJava = "Шаг 1: Java 25"
    override val onboardingStepMinecraft = "Шаг 2: Minecraft 26.3"
    override val onboardingStepDone = "Шаг 3: Готово"
    override val onboardingJavaNotFound = "Java на этом ПК не найдена."
    override val onboardingJavaOnDemandHint =
        "Установите Java сейчас: лаунчер скачает и настроит подходящую версию. Путь можно указать и вручную."
    override val onboardingInstallJava = "Скачать и установить Java"
    override val onboardingInstallJavaBusy = "Устанавливаем Java…"
    override val onboardingContinue = "Продолжить"
    override val onboardingInstallCustomJava = "Установить в другую папку…"
    override val onboardingPickExistingJava = "Указать установленную Java…"
    override val onboardingDefaultJavaDir = "Папка по умолчанию:"
    override val onboardingMinecraftHint =
        "Скачаем клиент, библиотеки, ресурсы и Fabric. Это может занять несколько минут."
    override val onboardingMetaDir = "Папка ресурсов Minecraft:"
    override val onboardingPickMetaDir = "Выбрать другую папку…"
    override val onboardingResetMetaDir = "Вернуть папку по умолчанию"
    override val onboardingInstallMinecraft = "Установить Minecraft"
    override val onboardingInstallMinecraftBusy = "Устанавливаем…"
    override val onboardingSkipMinecraft = "Пропустить — установить позже"
    override val onboardingDoneHint =
        "Импортируйте .mrpack или установите сборку HF на вкладке «Сборки»."
    override val onboardingStart = "Начать"
    override val settingsLaunchGroup = "Запуск"
    override val advancedSettings = "Расширенные настройки"
    override val settingsUiGroup = "Интерфейс"
    override val settingsDownloadsGroup = "Загрузки и логи"
    override val settingsLauncherUpdateGroup = "Обновление лаунчера"
    /**
     * For example, (16, 8, "x") gives "16 ГБ · ядер: 8 · x". The colon-first "ядер:" avoids plural
     * agreement with the core count.
     */
    override val settingsSystemSubtitle: (Int, Int, String) -> String = { ramGb, cores, detail ->
        "$ramGb ГБ · ядер: $cores · $detail"
    }
    /**
     * The range is joined with an en dash. For example, (2048, 4096) gives "ОЗУ: 2048–4096 МБ
     * (авто)".
     */
    override val settingsRamAuto: (Int, Int) -> String = { minMb, maxMb ->
        "ОЗУ: $minMb–$maxMb МБ (авто)"
    }
    override val settingsFullscreen = "Полноэкранный режим"
    override val settingsAutoConnect = "Автоподключение к серверу"
    override val settingsAutoConnectHint: (String) -> String = { server ->
        "Сразу после запуска подключаться к $server"
    }
    override val settingsAutoConnectOffHint =
        "Игра откроется в меню — на сервер автоматически не зайдёт"
    override val settingsWindowBehavior = "Окно лаунчера"
    override val settingsWindowBehaviorHint =
        "Что делать с лаунчером при запуске и выходе из игры"
    override val settingsWindowKeepOpen = "Оставлять открытым"
    override val settingsWindowCloseOnLaunch = "Закрывать при запуске"
    override val settingsWindowCloseOnExit = "Закрывать после выхода"
    override val settingsKeepLauncherOpen = "Не закрывать лаунчер"
    override val settingsKeepLauncherOpenHint =
        "Лаунчер не закрывается при запуске игры"
    override val settingsAutoCloseOnExit = "Закрывать лаунчер после выхода из игры"
    override val settingsBackgroundPrewarm = "Готовить Minecraft в фоне"
    override val settingsBackgroundPrewarmHint =
        "Скачивать Java и файлы игры, пока открыт лаунчер"
    override val settingsJvmArgs = "Аргументы JVM"
    override val settingsManualJvmArgs = "Свои аргументы JVM"
    override val settingsManualJvmHint = "Xms/Xmx пресета добавляются автоматически"
    override val settingsAdditionalJvm = "Дополнительные флаги JVM"
    override val settingsAdditionalJvmHint = "Не дублируйте -Xms/-Xmx"
    override val settingsJavaInstallPath = "Папка Java"
    override val settingsJavaVersionsGroup = "Java для Minecraft"
    override val settingsJavaVersionLabel: (Int) -> String = { javaVersion ->
        "Java $javaVersion"
    }
    override val settingsJavaVersionRequired = "нужна сборкам"
    /**
     * The source string goes through sourceLabel before it is inserted, so the raw source value
     * does not appear directly.
     */
    override val settingsJavaVersionFound: (Int, String) -> String = { javaVersion, source ->
        "Java $javaVersion — ${sourceLabel(source)}"
    }
    override val settingsJavaVersionMissing: (Int) -> String = { javaVersion ->
        "Java $javaVersion — не найдена"
    }
    override val settingsJavaVersionDownload: (Int) -> String = { javaVersion ->
        "Скачать Java $javaVersion"
    }
    override val settingsJavaVersionBrowse: (Int) -> String = { javaVersion ->
        "Указать Java $javaVersion"
    }
    /**
     * The Java version lambdas all start with "Java $javaVersion" and differ only in their tail,
     * so they line up when listed together.
     */
    override val settingsJavaVersionManualOnly: (Int) -> String = { javaVersion ->
        "Java $javaVersion — только ручная установка (лаунчер не скачивает)"
    }
    override val settingsJavaVersionNotUsed: (Int) -> String = { javaVersion ->
        "Java $javaVersion — не нужна вашим сборкам"
    }
    override val settingsMinecraftMeta = "Файлы Minecraft"
    override val settingsParallelism = "Параллельные загрузки"
    override val settingsBandwidthTitle = "Ограничение скорости"
    override val settingsBandwidthUnlimited = "Без ограничения"
    /**
     * For example, 50 gives "50 Мбит/с".
     */
    override val settingsBandwidthLimit: (Int) -> String = { mbps ->
        "$mbps Мбит/с"
    }
    override val settingsOpenLogs = "Открыть папку логов"
    override val settingsUnsavedChanges = "Есть несохранённые изменения"
    override val settingsResetRecommendedRam = "Вернуть рекомендуемое"
    override val errorPanelTitle = "Ошибка"
    override val errorPanelHideDetails = "Скрыть подробности"
    override val errorPanelShowDetails = "Технические подробности"
    override val errorPanelLogsAlsoIn = "Подробности также в:"
    override val errorPanelCopy = "Копировать"
    override val errorPanelCopied = "Скопировано"
    override val errorPanelDiagnostics = "Диагностика"
    override val errorPanelDiagnosticsCopied = "Диагностика скопирована"
    override val errorPanelClose = "Закрыть"
    /**
     * The percentage is computed by the caller and only printed here. For example, (12, 40, 30)
     * gives "12 из 40 (30%)".
     */
    override val downloadProgressFiles: (Int, Int, Int) -> String = { done, total, percent ->
        "$done из $total ($percent%)"
    }
    override val downloadProgressCount: (Int, Int) -> String = { done, total ->
        "Готово файлов: $done из $total"
    }
    override val downloadCurrentFile: (String) -> String = { fileName ->
        "Файл: $fileName"
    }
    /**
     * This returns the speed unchanged, so the caller must include the units.
     */
    override val downloadSpeed: (String) -> String = { speed -> speed }
    /**
     * For example, "2 мин" gives "осталось 2 мин".
     */
    override val downloadEta: (String) -> String = { eta -> "осталось $eta" }
    override val downloadRemainingBytes: (String) -> String = { size ->
        "Осталось скачать $size"
    }
    override val downloadSpeedHistory = "Скорость загрузки во времени"
    override val downloadPeakSpeed: (String) -> String = { speed ->
        "Пик: $speed"
    }
    /**
     * For example, 30 gives "30 с назад".
     */
    override val downloadHistorySpan: (Int) -> String = { seconds -> "$seconds с назад" }
    override val downloadHistoryNow = "Сейчас"
    override val downloadTransferredLabel = "Скачано"
    override val downloadSpeedLabel = "Скорость"
    override val downloadRemainingLabel = "Осталось"
    override val downloadActivityLabel = "Загрузка"
    override val launcherUpdateUseHeaderHint =
        "Кнопка обновления находится в шапке окна."
    override val packUpdatesSummary: (Int) -> String = { count ->
        "Доступны обновления сборок: $count"
    }
    /**
     * The quoted «Сборки» repeats the navPacks text literally.
     */
    override val packUpdatesOpenPacks = "Открыть «Сборки»"
    override val whatsNewTitle = "Что нового"
    override val windowMinimize = "Свернуть"
    override val windowMaximize = "Развернуть"
    override val windowRestore = "Восстановить"
    override val windowClose = "Закрыть"
    override val logsTitle = "Логи"
    override val logsSubtitle =
        "Вывод игры и лаунчера. Фильтруйте по уровню или обновите после запуска."
    override val logsRefresh = "Обновить"
    override val logsClearBuffer = "Очистить буфер"
    override val logsRetry = "Прочитать файл лога"
    override val logsEmpty = "Логов пока нет."
    /**
     * For example, the filter label "Ошибки" gives "Нет записей для «Ошибки»."
     */
    override val logsEmptyForFilter: (String) -> String = { filter ->
        "Нет записей для «$filter»."
    }
    override val logsFilterAll = "Все"
    override val logsFilterError = "Ошибки"
    override val logsFilterWarn = "Предупреждения"
    override val logsFilterInfo = "Инфо"
    override val gameStatusRunning = "Запущена"
    override val gameStatusStopped = "Остановлена"
    override val gameStatusFinished = "Завершена"
    /**
     * For example, 1 gives "Сбой (код 1)".
     */
    override val gameStatusFailed: (Int) -> String = { code -> "Сбой (код $code)" }
    override val gameStatusUnknown = "Неизвестно"
    override val gameSessionRunning = "Игра запущена"
    override val gameSessionStopped = "Игра остановлена"
    override val gameSessionFinished = "Игра завершена"
    override val gameSessionFailed = "Игра завершилась с ошибкой"
    override val gameSessionTitle = "Игровая сессия"
    /**
     * This is the lowercase fragment "код 1" for code 1, so it can sit next to a session status.
     */
    override val gameSessionExitCode: (Int) -> String = { code -> "код $code" }
    override val stopGameShort = "Остановить"
    override val crashRecoveryHint = "Скопируйте диагностику для поддержки или откройте полный лог."
    override val crashLogsSending = "Отправляем отчёт о сбое…"
    override val crashLogsPending = "Отчёт о сбое отправится, когда появится связь"
    override val crashLogsFailed = "Не удалось отправить отчёт о сбое"
    /**
     * This is a function rather than a lambda value. A null id drops the number: 42 gives "Отчёт о
     * сбое отправлен (№42)", and null gives the text without the suffix.
     */
    override fun crashLogsSent(id: Int?): String =
        if (id != null) "Отчёт о сбое отправлен (№$id)" else "Отчёт о сбое отправлен"
    override val crashOpenLogs = "Открыть логи"
    override val logsSearchPlaceholder = "Поиск по логам…"
    override val logsEmptyHint =
        "Запустите игру, чтобы здесь появился её вывод, — или прочитайте файл прошлого запуска."
    override val logsOpenFolder = "Папка логов"
    /**
     * For example, 4321 gives "PID 4321".
     */
    override val processPid: (Long) -> String = { pid -> "PID $pid" }
    override val mrpackDropTitle = "Отпустите, чтобы установить сборку"
    override val mrpackDropSubtitle = "Файл .mrpack"
    /**
     * Online count first, then the maximum, with no spaces: (12, 100) gives "12/100".
     */
    override val pingPlayers: (Int, Int) -> String = { online, max -> "$online/$max" }
    /**
     * For example, 35 gives "35 мс".
     */
    override val pingLatencyMs: (Long) -> String = { ms -> "$ms мс" }
    override val pingOnlineFast = "онлайн"
    /**
     * pingOffline and pingPending both put the server name first, followed by a middle-dot status.
     */
    override val pingOffline: (String) -> String = { server -> "$server · недоступен" }
    override val pingPending: (String) -> String = { server -> "$server · …" }
    /**
     * An em dash stands in wherever a profile value is absent.
     */
    override val profilePlaceholder = "—"
    override val downloadActivityShow = "Показать ход загрузки"
    override val downloadActivityHide = "Скрыть ход загрузки"
    /**
     * The quoted button name repeats playButtonPrepare literally, so both must change together.
     */
    override val minecraftNotReadyBanner =
        "Minecraft и Fabric ещё не установлены. Нажмите «Подготовить и играть» или дождитесь фоновой загрузки."
    override val presetTierMinimal = "минимальный профиль"
    override val presetTierBalanced = "сбалансированный профиль"
    override val presetTierPerformance = "производительный профиль"
    override val presetTierMax = "максимальный профиль"
    override val pickDirectoryJavaInstall = "Папка для установки Java"
    override val pickDirectoryJavaHome = "Папка установленной Java (JAVA_HOME)"
    override val pickDirectoryMinecraftMeta = "Папка для Minecraft (versions, libraries, assets)"
    override val createInstanceTitle = "Новая сборка"
    override val createInstanceConfirm = "Создать"
    override val createInstanceNameLabel = "Название"
    override val createInstanceMcLabel = "Версия Minecraft"
    override val createInstanceLoaderLabel = "Загрузчик"
    override val createInstanceLoaderVersionLabel = "Версия загрузчика"
    override val createInstanceLoaderVersionEmpty = "Нет доступных версий"
    override val createInstanceButton = "Создать сборку"
    override val createInstanceShowSnapshots = "Показывать снапшоты"
    override val createInstanceShowWeeklySnapshots = "Показывать недельные снапшоты (26w14a)"
    override val createInstanceStableFabricOnly = "Только стабильные версии Fabric"
    override val editInstanceTitle = "Настройки сборки"
    override val editInstanceConfirm = "Сохранить"
    override val editInstanceHint = "Смена версии Minecraft или загрузчика может сломать установленные моды."
    override val editInstanceButton = "Изменить сборку"
    override val instanceLaunchSettingsTitle = "Настройки запуска"
    override val dialogDone = "Готово"
    override val modrinthBrowseTitle = "Каталог Modrinth"
    override val modrinthBrowseSearch = "Поиск…"
    override val modrinthBrowseSearching = "Ищем на Modrinth…"
    override val modrinthBrowseSortLabel = "Сортировка"
    override val modrinthBrowseCategoryLabel = "Категория"
    override val modrinthBrowseSortRelevance = "По релевантности"
    override val modrinthBrowseSortDownloads = "По загрузкам"
    override val modrinthBrowseSortUpdated = "Недавно обновлённые"
    override val modrinthBrowseLoadMore = "Загрузить ещё"
    override val modrinthBrowsePopularHint = "Популярное для вашей версии Minecraft и загрузчика"
    override val modrinthBrowsePrevPage = "Назад"
    override val modrinthBrowseNextPage = "Вперёд"
    /**
     * For example, (2, 5) gives "Страница 2 из 5".
     */
    override val modrinthBrowsePageLabel: (Int, Int) -> String = { page, total ->
        "Страница $page из $total"
    }
    /**
     * For example, (21, 40, 135) gives "21–40 из 135", with an en dash between the bounds.
     */
    override val modrinthBrowsePageRange: (Int, Int, Int) -> String = { first, last, total ->
        "$first–$last из $total"
    }
    /**
     * The count arrives as a preformatted String and is inserted unchanged in front of the fixed
     * word "загрузок".
     */
    override val modrinthBrowseDownloads: (String) -> String = { count ->
        "$count загрузок"
    }
    override val modrinthBrowseResultsCount: (Int, Int) -> String = { shown, total ->
        "$shown из $total"
    }
    /**
     * The game version comes first and the loader second. For example, ("X", "Y") gives "MC X ·
     * Y".
     */
    override val modrinthBrowseContext: (String, String) -> String = { gameVersion, loader ->
        "MC $gameVersion · $loader"
    }
    override val modrinthBrowseViewGrid = "Сетка"
    override val modrinthBrowseViewList = "Список"
    override val modrinthInstalledLabel = "Установлено"
    override val modrinthPacksTab = "Модпаки"
    override val modrinthPackSearch = "Поиск модпаков…"
    override val modrinthPackMinecraftFilter = "Версия Minecraft"
    override val modrinthPackLoaderFilter = "Загрузчик"
    override val modrinthPackAll = "Все"
    override val modrinthPackVersionTitle = "Версия модпака"
    override val modrinthPackNoVersions = "Нет версий для выбранных фильтров"
    override val modrinthPackVersionMissing = "Выберите версию для установки"
    override val modrinthPackInvalidLink = "Это не ссылка на модпак Modrinth"
    override val modrinthPackImportUrl = "Импорт по ссылке"
    override val modrinthPackImportFile = "Импорт файла .mrpack"
    override val modrinthPackUrlLabel = "Ссылка на Modrinth"
    override val modrinthPackFileDialogTitle = "Выберите файл .mrpack"
    override val modrinthPackLoadError = "Не удалось загрузить модпаки с Modrinth"
    override val modrinthPackOpenPage = "Открыть на Modrinth"
    override val modrinthPackRelease = "Релиз"
    override val modrinthPackBeta = "Бета"
    override val modrinthPackAlpha = "Альфа"
    override val addContent = "Добавить"
    override val pickVersion = "Версия"
    /**
     * For example, "X" gives "Версия: X".
     */
    override val versionPickerTitle: (String) -> String = { name -> "Версия: $name" }
    override val versionPickerLoading = "Загружаем версии…"
    override val versionPickerEmpty = "Нет версий для этой сборки"
    override val versionPickerInstalledBadge = "Текущая"
    override val versionPickerLoadFailed =
        "Не удалось загрузить версии с Modrinth. Проверьте соединение и попробуйте снова."
    override val versionPickerTimedOut =
        "Modrinth слишком долго не отвечает. Попробуйте снова."
    override val versionPickerRetry = "Повторить"
    override val dependencyTree = "Дерево зависимостей"
    override val dependencyTreeAll = "Зависимости сборки"
    /**
     * Mods first, links second. For example, (12, 9) gives "Модов и зависимостей: 12 · связей: 9".
     */
    override val dependencyTreeCount: (Int, Int) -> String = { mods, links ->
        "Модов и зависимостей: $mods · связей: $links"
    }
    override val dependencyTreeMissing = "Не установлен"
    override val dependencyTreeDisabled = "Выключен"
    override val dependencyTreeInstalled = "Установлен"
    override val dependencyTreeFind = "Найти в сборке"
    override val dependencyTreeGraph = "Граф"
    override val dependencyTreeList = "Список"
    override val dependencyTreeNoLinks =
        "В доступных метаданных связей не нашлось. Смотрите моды ниже; непроверенные зависимости не добавляются."
    /**
     * For example, 4 gives "Связей: 4".
     */
    override val dependencyTreeLinks: (Int) -> String = { count -> "Связей: $count" }
    override val dependencyTreeFocusedHint =
        "Цепочка зависимостей выбранного мода · другой можно выбрать поиском или в списке"
    override val dependencyTreeOverviewHint =
        "Все связи · выберите мод, чтобы подсветить его цепочку зависимостей"
    override val dependencyTreeShowAll = "Показать все"
    override val dependencyTreeFocus = "Цепочка"
    override val dependencyTreeClearSelection = "Снять выбор"
    override val dependencyTreeDescriptionUnavailable =
        "Краткого описания этого мода пока нет"
    override val dependencyTreeVersion: (String) -> String = { version -> "Версия: $version" }
    override val dependencyTreeRequiredVersion: (String) -> String = { version -> "Требуется: $version" }
    override val dependencyLayout = "Раскладка"
    override val dependencyLayoutClusters = "Кластеры"
    override val dependencyLayoutCircle = "Круги"
    override val dependencyLayoutHierarchy = "Слои"
    override val catalogLoading = "Загружаем каталог…"
    override val queueQueuedBadge = "В очереди"
    override val queueRemove = "Убрать из очереди"
    override val queueUpNext = "Следующая"
    /**
     * For example, 2 gives "ещё 2 в очереди".
     */
    override val queueMoreCount: (Int) -> String = { count -> "ещё $count в очереди" }
    override val packUpdatingBadge = "Обновляется"
    override val packInstallingButton = "Устанавливаем…"
    override val settingsTabGame = "Игра"
    override val settingsTabAppearance = "Внешний вид"
    override val settingsTabSystem = "Система"
    /**
     * No v is added here, unlike launcherUpdateAvailable, so the version is shown as passed.
     */
    override val launcherUpdateChip: (String) -> String = { version -> "Обновить до $version" }
    override val homePrimaryPackEyebrow = "Основная сборка"
    override val homeServerTile = "Сервер"
    override val homePlayersOnline = "игроков онлайн"
    override val homeServerOfflineShort = "Недоступен"
    /**
     * For example, 35 gives "пинг 35 мс", lowercase so it can follow other text.
     */
    override val homePingLabel: (Long) -> String = { ms -> "пинг $ms мс" }
    override val homeReadyBadge = "Готово к игре"
    override val homeNeedsPrepBadge = "Нужна подготовка"
    override val homeAutoConnectBadge = "Автоподключение"
    override val homeSignedInAs = "Вы вошли как"
    override val homeGuest = "Гость"
    override val homeAllPacks = "Все сборки"
    /**
     * For example, 120 gives "Модов: 120".
     */
    override val homeMods: (Int) -> String = { count -> "Модов: $count" }
    /**
     * The text matches windowClose and errorPanelClose, but the key is separate.
     */
    override val toastDismiss = "Закрыть"
}
