"""Stand-in for the Horizon site (the config's websiteUrl, https://launcher.horizon.example) as the
launcher's account, profile, skins, friends, update and home-screen code calls it, plus the Mojang
profile look-ups (api.mojang.com, sessionserver.mojang.com, textures.minecraft.net) and mc-heads.net.

Sign-in (login, register with captcha, auth code, Telegram session / status, password reset) is a
plain stand-in: users and passwords are kept in memory, so a wrong password is refused; there is no
Telegram bot, so a Telegram session or password reset is approved at once. Everything else is a small
working replacement that keeps what the client sends (skins, submissions, likes, friends, social
settings, promo clicks, crash bundles) and answers from it. News, promo, server status and the
launcher release come from stubs/account/*.json; the release archive is built at import into
stubs/.run/account/ with its real SHA-256.
"""
import base64, hashlib, io, json, os, re, secrets, struct, threading, time, uuid, zipfile, zlib

HOST = "launcher.horizon.example"
HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "account")
RUN = os.path.join(HERE, ".run", "account")
os.makedirs(RUN, exist_ok=True)
LOCK = threading.Lock()


def _load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


# ---------------------------------------------------------------- small helpers
def ok(obj, status=200):
    return (status, "application/json", json.dumps(obj, ensure_ascii=False).encode())


def err(status, message):
    return ok({"statusMessage": message, "message": message}, status)


def site(req):
    """Address of the site as the client called it (with the port when it is not 443)."""
    return "https://" + (req.headers.get("Host") or req.host)


def now_ms():
    return int(time.time() * 1000)


def png(width, height, rgba=(0x33, 0x66, 0x99, 0xFF)):
    """A plain single-colour RGBA PNG."""
    raw = b"".join(b"\x00" + bytes(rgba) * width for _ in range(height))
    def chunk(kind, data):
        c = struct.pack(">I", len(data)) + kind + data
        return c + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def png_size(data):
    if len(data) < 24 or data[:8] != b"\x89PNG\r\n\x1a\n":
        return None
    return struct.unpack(">II", data[16:24])


def skin_size_ok(data):
    size = png_size(data)
    if size is None:
        return False
    w, h = size
    return 64 <= w <= 1024 and w & (w - 1) == 0 and h in (w, w // 2)


def multipart(req):
    """Fields of a multipart/form-data body: name -> bytes."""
    ctype = req.headers.get("Content-Type", "")
    m = re.search(r'boundary="?([^";]+)"?', ctype)
    if not m:
        return {}
    boundary = b"--" + m.group(1).encode()
    fields = {}
    for part in req.body.split(boundary)[1:]:
        if part.startswith(b"--"):
            break
        head, _, body = part.lstrip(b"\r\n").partition(b"\r\n\r\n")
        name = re.search(rb'(?:^|[;\s])name=(?:"([^"]*)"|([^;\s]+))', head)
        if name:
            fields[(name.group(1) or name.group(2)).decode()] = body[:-2] if body.endswith(b"\r\n") else body
    return fields


# ---------------------------------------------------------------- state
USERS = {}          # lower(username) -> {username, uuid, password, telegramLinked, registeredAt}
TOKENS = {}         # cabinet token -> lower(username)
CAPTCHAS = {}       # id -> issued at
TG_SESSIONS = {}    # code -> {mode, username, status}
RESETS = {}         # code -> lower(username)
LINK_CODES = {}     # code -> lower(username)
SKINS = {}          # lower(username) -> {skinId, url, model, updatedAt}
FILES = {}          # file id -> png bytes (uploaded skins and submissions)
SUBMISSIONS = {}    # id -> submission dict (+ owner, likedBy)
FRIENDS = {}        # lower(username) -> set(lower(username))
UNLOCKED_AT = {}    # lower(username) -> {achievement id -> first unlocked at, ms}
REQUESTS = set()    # (from, to)
SOCIAL = {}         # lower(username) -> settings dict
AD_EVENTS = []
CRASHES = []


def new_user(username, password):
    key = username.lower()
    USERS[key] = {"username": username, "uuid": str(uuid.uuid4()), "password": password,
                  "telegramLinked": False, "registeredAt": now_ms()}
    return USERS[key]


def auth_response(user):
    token = secrets.token_hex(32)
    TOKENS[token] = user["username"].lower()
    return {"ok": True, "username": user["username"], "uuid": user["uuid"],
            "cabinetToken": token, "cabinetExpiresAt": now_ms() + 30 * 24 * 3600 * 1000}


def bearer_user(req):
    h = req.headers.get("Authorization", "")
    key = TOKENS.get(h[7:]) if h.startswith("Bearer ") else None
    return USERS.get(key) if key else None


def authed(fn):
    def wrapper(req, m):
        user = bearer_user(req)
        if user is None:
            return err(401, "Сессия истекла")
        with LOCK:
            return fn(req, m, user)
    return wrapper


def locked(fn):
    def wrapper(req, m):
        with LOCK:
            return fn(req, m)
    return wrapper


# ---------------------------------------------------------------- sign-in (plain stand-in)
@locked
def login(req, m):
    body = req.json() or {}
    user = USERS.get(str(body.get("username", "")).lower())
    if user is None or user["password"] is None or user["password"] != body.get("password"):
        return err(401, "Неверный логин или пароль")
    return ok(auth_response(user))


@locked
def captcha(req, m):
    cid = secrets.token_hex(8)
    CAPTCHAS[cid] = now_ms()
    return ok({"id": cid, "png": base64.b64encode(png(120, 40, (0xEE, 0xEE, 0xEE, 0xFF))).decode()})


@locked
def register(req, m):
    body = req.json() or {}
    name, password = str(body.get("username", "")), str(body.get("password", ""))
    if CAPTCHAS.pop(body.get("captchaId"), None) is None or not str(body.get("captchaAnswer", "")).strip():
        return err(400, "Неверная капча")
    if not re.fullmatch(r"[A-Za-z0-9_]{3,16}", name):
        return err(400, "Ник: 3–16 латинских букв, цифр или _")
    if len(password) < 6:
        return err(400, "Пароль должен быть не короче 6 символов")
    if name.lower() in USERS:
        return err(409, "Этот ник уже занят")
    return ok(auth_response(new_user(name, password)))


@locked
def auth_code(req, m):
    code = str((req.json() or {}).get("code", ""))
    session = TG_SESSIONS.get(code)
    if session is None or session["status"] != "approved" or session["username"].lower() not in USERS:
        return err(404, "Код не найден или устарел")
    TG_SESSIONS.pop(code)
    return ok(auth_response(USERS[session["username"].lower()]))


@locked
def link_status(req, m):
    code = (req.query.get("code") or [""])[0]
    key = LINK_CODES.get(code)
    if key is None:
        return ok({"linked": False, "expired": True})
    user = USERS[key]
    return ok({"linked": True, "telegramId": 100000 + len(key), "username": user["username"], "uuid": user["uuid"]})


@locked
def tg_session(req, m):
    body = req.json() or {}
    code = secrets.token_hex(4).upper()
    mode, username = body.get("mode") or "login", body.get("username")
    TG_SESSIONS[code] = {"mode": mode, "username": username or "", "status": "pending"}
    user = USERS.get((username or "").lower())
    return ok({"code": code, "botUsername": "HorizonLauncherBot", "deepLink": "https://t.me/HorizonLauncherBot?start=" + code,
               "expiresAt": now_ms() + 600_000, "mode": mode,
               "username": user["username"] if user else username, "uuid": user["uuid"] if user else None})


@locked
def tg_status(req, m):
    code = (req.query.get("code") or [""])[0]
    session = TG_SESSIONS.get(code)
    if session is None:
        return ok({"status": "expired", "message": "Сессия истекла"})
    # no bot here: the player is taken as having confirmed in Telegram at once
    key = session["username"].lower()
    if key not in USERS:
        if session["mode"] != "register" or not re.fullmatch(r"[A-Za-z0-9_]{3,16}", session["username"]):
            return ok({"status": "needs_username"})
        new_user(session["username"], None)
    user = USERS[key]
    user["telegramLinked"] = True
    session["status"] = "approved"
    auth = auth_response(user)
    return ok({"status": "approved", "username": user["username"], "uuid": user["uuid"], "telegramId": 100000 + len(key),
               "cabinetToken": auth["cabinetToken"], "cabinetExpiresAt": auth["cabinetExpiresAt"]})


@locked
def reset_start(req, m):
    key = str((req.json() or {}).get("username", "")).lower()
    if key not in USERS:
        return err(404, "Аккаунт не найден")
    code = secrets.token_hex(4).upper()
    RESETS[code] = key
    return ok({"mode": "telegram", "message": "Подтвердите сброс в Telegram", "code": code, "botUsername": "HorizonLauncherBot",
               "deepLink": "https://t.me/HorizonLauncherBot?start=reset-" + code, "expiresAt": now_ms() + 600_000,
               "username": USERS[key]["username"]})


@locked
def reset_status(req, m):
    code = (req.query.get("code") or [""])[0]
    return ok({"status": "approved"} if code in RESETS else {"status": "expired", "message": "Код устарел"})


@locked
def reset_finish(req, m):
    body = req.json() or {}
    key = RESETS.pop(str(body.get("code", "")), None)
    if key is None:
        return err(404, "Код устарел")
    if len(str(body.get("password", ""))) < 6:
        return err(400, "Пароль должен быть не короче 6 символов")
    USERS[key]["password"] = body["password"]
    return ok(auth_response(USERS[key]))


@authed
def change_password(req, m, user):
    password = str((req.json() or {}).get("password", ""))
    if len(password) < 6:
        return err(400, "Пароль должен быть не короче 6 символов")
    user["password"] = password
    return ok({"ok": True, "message": "Пароль обновлён"})


@authed
def cabinet_logout(req, m, user):
    TOKENS.pop(req.headers.get("Authorization", "")[7:], None)
    return ok({"ok": True})


# ---------------------------------------------------------------- profile / cabinet
ACHIEVEMENTS = [
    {"id": "first_login", "name": "Первый вход", "categoryId": "start", "x": 0.0, "y": 0.0},
    {"id": "skin_set", "name": "Новый облик", "categoryId": "start", "x": 260.0, "y": 0.0, "requiresIds": ["first_login"]},
    {"id": "friend_added", "name": "Не один", "categoryId": "social", "x": 260.0, "y": 100.0, "requiresIds": ["first_login"]},
]


def quest(qid, name, progress, target):
    done = progress >= target
    return {"id": qid, "name": name, "status": "ready" if done else "active",
            "statusLabel": "Готово" if done else "%d / %d" % (progress, target), "progress": min(progress, target), "target": target}


def quests(user):
    """Quests whose progress follows what this user has done on the site."""
    key = user["username"].lower()
    return {"dailies": [quest("daily_login", "Зайти в лаунчер", 1, 1), quest("daily_skin", "Сменить скин", int(key in SKINS), 1)],
            "weekly": quest("weekly_friends", "Найти трёх друзей", len(FRIENDS.get(key, ())), 3)}


def unlocked(user):
    key = user["username"].lower()
    done = {"first_login"}
    if key in SKINS:
        done.add("skin_set")
    if FRIENDS.get(key):
        done.add("friend_added")
    seen = UNLOCKED_AT.setdefault(key, {"first_login": user["registeredAt"]})
    for a in done:
        seen.setdefault(a, now_ms())
    return done


def day(ms):
    return time.strftime("%d.%m.%Y", time.gmtime(ms / 1000))


def profile(req, m):
    user = USERS.get(m.group(1).lower())
    if user is None:
        return err(404, "Игрок не найден")
    done = unlocked(user)
    return ok({"uuid": user["uuid"], "username": user["username"], "registeredAt": user["registeredAt"],
               "registeredAtFormatted": day(user["registeredAt"]),
               "achievements": [{"id": a["id"], "name": a["name"]} for a in ACHIEVEMENTS if a["id"] in done],
               "achievementCount": len(done), "telegramLinked": user["telegramLinked"]})


@authed
def overview(req, m, user):
    done = unlocked(user)
    return ok({"username": user["username"], "uuid": user["uuid"], "moneyFormatted": "0", "socialRating": 0,
               "registeredAtFormatted": day(user["registeredAt"]),
               "telegramLinked": user["telegramLinked"], "passActive": False,
               "achievements": {"unlocked": len(done), "total": len(ACHIEVEMENTS),
                                "recent": [{"id": a["id"], "name": a["name"], "iconUrl": "",
                                            "unlockedAtFormatted": day(UNLOCKED_AT[user["username"].lower()][a["id"]])}
                                           for a in ACHIEVEMENTS if a["id"] in done]},
               "loginStreak": 1, "mailCount": 0, **quests(user)})


@authed
def achievements(req, m, user):
    done = unlocked(user)
    cats = {}
    for a in ACHIEVEMENTS:
        c = cats.setdefault(a["categoryId"], {"id": a["categoryId"], "name": a["categoryId"], "unlocked": 0, "total": 0})
        c["total"] += 1
        c["unlocked"] += a["id"] in done
    nodes = [dict(a, unlocked=a["id"] in done) for a in ACHIEVEMENTS]
    edges = [{"from": r, "to": a["id"]} for a in ACHIEVEMENTS for r in a.get("requiresIds", [])]
    return ok({"username": user["username"], "unlockedCount": len(done), "total": len(ACHIEVEMENTS),
               "categories": list(cats.values()), "nodes": nodes, "edges": edges})


@authed
def wars(req, m, user):
    return ok({"clanTag": None, "wars": []})


def skin_view(base, key):
    s = SKINS.get(key)
    return s or {"skinId": None, "url": None, "model": "classic"}


@authed
def skin_get(req, m, user):
    return ok(skin_view(site(req), user["username"].lower()))


@authed
def skin_upload(req, m, user):
    fields = multipart(req)
    data = fields.get("file", b"")
    if not skin_size_ok(data):
        return err(400, "Скин должен быть PNG 64×64 или 64×32")
    fid = hashlib.sha256(data).hexdigest()[:32]
    FILES[fid] = data
    model = "slim" if fields.get("model", b"") == b"slim" else "classic"
    SKINS[user["username"].lower()] = {"skinId": fid, "url": site(req) + "/skins/" + fid + ".png", "model": model, "updatedAt": now_ms()}
    unlocked(user)
    return ok(SKINS[user["username"].lower()])


@authed
def skin_apply(req, m, user):
    body = req.json() or {}
    if body.get("source") == "catalog":
        item = next((s for s in CATALOG if s["id"] == body.get("id")), None)
        if item is None:
            return err(404, "Скин не найден")
        fid, model = item["id"], item["model"]
    else:
        sub = SUBMISSIONS.get(body.get("id"))
        if sub is None:
            return err(404, "Скин не найден")
        fid, model = sub["id"], sub["model"]
        sub["uses"] += 1
    SKINS[user["username"].lower()] = {"skinId": fid, "url": site(req) + "/skins/" + fid + ".png", "model": model, "updatedAt": now_ms()}
    unlocked(user)
    return ok(SKINS[user["username"].lower()])


def skin_file(req, m):
    data = FILES.get(m.group(1))
    return (200, "image/png", data) if data else err(404, "not found")


CATALOG = []
for cid, name, colour, model in [("c0ffee00000000000000000000000001", "Рыцарь", (0x88, 0x88, 0x99, 0xFF), "classic"),
                                 ("c0ffee00000000000000000000000002", "Лучница", (0x33, 0x88, 0x33, 0xFF), "slim")]:
    FILES[cid] = png(64, 64, colour)
    CATALOG.append({"id": cid, "name": name, "category": "Базовые", "model": model})


def catalog(req, m):
    return ok({"categories": ["Базовые"], "skins": [dict(s, textureUrl=site(req) + "/skins/" + s["id"] + ".png") for s in CATALOG]})


def submission_view(base, sub, viewer):
    return {"id": sub["id"], "name": sub["name"], "model": sub["model"], "url": base + "/skins/" + sub["id"] + ".png",
            "status": sub["status"], "likes": len(sub["likedBy"]), "uses": sub["uses"], "createdAt": sub["createdAt"],
            "author": sub["owner"], "likedByMe": viewer in sub["likedBy"]}


@authed
def community(req, m, user):
    q = (req.query.get("q") or [""])[0].lower()
    sort = (req.query.get("sort") or ["new"])[0]
    page = int((req.query.get("page") or ["1"])[0])
    subs = [s for s in SUBMISSIONS.values() if q in s["name"].lower() or q in s["owner"]]
    subs.sort(key=(lambda s: len(s["likedBy"])) if sort == "popular" else (lambda s: s["createdAt"]), reverse=True)
    viewer = user["username"].lower()
    items = [submission_view(site(req), s, viewer) for s in subs[(page - 1) * 24:page * 24]]
    return ok({"skins": items, "page": page, "hasMore": len(subs) > page * 24})


@authed
def my_submissions(req, m, user):
    key = user["username"].lower()
    return ok({"skins": [submission_view(site(req), s, key) for s in SUBMISSIONS.values() if s["owner"] == key]})


@authed
def submit(req, m, user):
    fields = multipart(req)
    data = fields.get("file", b"")
    if not skin_size_ok(data):
        return err(400, "Скин должен быть PNG 64×64 или 64×32")
    sid = secrets.token_hex(16)
    FILES[sid] = data
    SUBMISSIONS[sid] = {"id": sid, "name": fields.get("name", b"").decode() or "Скин", "owner": user["username"].lower(),
                        "model": "slim" if fields.get("model") == b"slim" else "classic", "status": "approved",
                        "likedBy": set(), "uses": 0, "createdAt": now_ms()}
    return ok({"skin": submission_view(site(req), SUBMISSIONS[sid], user["username"].lower())})


@authed
def submission_delete(req, m, user):
    sub = SUBMISSIONS.get(m.group(1))
    if sub is None or sub["owner"] != user["username"].lower():
        return err(404, "Не найдено")
    del SUBMISSIONS[m.group(1)]
    return ok({"ok": True})


@authed
def like(req, m, user):
    sub = SUBMISSIONS.get(m.group(1))
    if sub is None:
        return err(404, "Не найдено")
    (sub["likedBy"].add if req.method == "POST" else sub["likedBy"].discard)(user["username"].lower())
    return ok({"likes": len(sub["likedBy"]), "liked": user["username"].lower() in sub["likedBy"]})


def creator_access(req, m):
    return ok({"allowed": False, "reason": "Creator Studio недоступна"})


def creator_ticket(req, m):
    return err(403, "Creator Studio недоступна")


# ---------------------------------------------------------------- friends / social / telegram link
def entry(key):
    u = USERS[key]
    return {"uuid": u["uuid"], "username": u["username"], "online": False, "skinModel": skin_view("", key)["model"]}


def by_uuid(value):
    return next((k for k, u in USERS.items() if u["uuid"] == value or k == value.lower()), None)


@authed
def friends(req, m, user):
    me = user["username"].lower()
    return ok({"friends": [entry(k) for k in sorted(FRIENDS.get(me, ()))],
               "incoming": [entry(a) for a, b in sorted(REQUESTS) if b == me],
               "outgoing": [entry(b) for a, b in sorted(REQUESTS) if a == me]})


@authed
def friend_request(req, m, user):
    me, other = user["username"].lower(), str((req.json() or {}).get("username", "")).lower()
    if other not in USERS or other == me:
        return err(404, "Игрок не найден")
    if not SOCIAL.get(other, {}).get("allowFriendRequests", True):
        return err(403, "Игрок не принимает заявки")
    if other in FRIENDS.get(me, ()):
        return ok({"result": "already_friends"})
    if (other, me) in REQUESTS:
        REQUESTS.discard((other, me))
        FRIENDS.setdefault(me, set()).add(other)
        FRIENDS.setdefault(other, set()).add(me)
        unlocked(USERS[me]), unlocked(USERS[other])
        return ok({"result": "accepted"})
    REQUESTS.add((me, other))
    return ok({"result": "sent"})


@authed
def friend_answer(req, m, user):
    me, other = user["username"].lower(), by_uuid(m.group(1))
    if other is None or (other, me) not in REQUESTS:
        return err(404, "Заявка не найдена")
    REQUESTS.discard((other, me))
    if m.group(2) == "accept":
        FRIENDS.setdefault(me, set()).add(other)
        FRIENDS.setdefault(other, set()).add(me)
        unlocked(USERS[me]), unlocked(USERS[other])
    return ok({"ok": True})


@authed
def friend_remove(req, m, user):
    me, other = user["username"].lower(), by_uuid(m.group(1))
    if other is None:
        return err(404, "Игрок не найден")
    FRIENDS.get(me, set()).discard(other)
    FRIENDS.get(other, set()).discard(me)
    REQUESTS.discard((me, other))
    return ok({"ok": True})


@authed
def social(req, m, user):
    key = user["username"].lower()
    settings = SOCIAL.setdefault(key, {"hideOnline": False, "hideActivity": False, "hideProfile": False,
                                       "allowFriendRequests": True, "notifyFriendOnlineLauncher": True,
                                       "notifyFriendOnlineWindows": False, "notifyFriendOnlineTelegram": False,
                                       "notifyFriendRequestsTelegram": False})
    if req.method == "PUT":
        body = req.json() or {}
        settings.update({k: bool(v) for k, v in body.items() if k in settings})
    return ok(dict(settings, telegramLinked=user["telegramLinked"]))


@authed
def link_code(req, m, user):
    code = secrets.token_hex(4).upper()
    LINK_CODES[code] = user["username"].lower()
    user["telegramLinked"] = True  # no bot: the code counts as sent to it
    return ok({"code": code, "botUsername": "HorizonLauncherBot", "expiresAt": now_ms() + 600_000})


# ---------------------------------------------------------------- home: news, promo, status, releases, crash
def news(req, m):
    return ok(_load("news.json"))


def promos(req, m):
    return ok(_load("promo.json"))


@locked
def ad_event(req, m):
    AD_EVENTS.append(req.json())
    return ok({"ok": True})


def status(req, m):
    return ok(_load("status.json"))


def build_release():
    """The Linux release as the product ships it: a zip holding one DorraVoLauncher-<version>-<arch>.AppImage,
    with its SHA-256. The AppImage is a plain stand-in for the next version (no such program here): a script
    that, when started, appends one line saying which version started to <itself>.log beside itself."""
    release = _load("release.json")
    path = os.path.join(RUN, release["filename"])
    version = release["version"]
    image = zipfile.ZipInfo("DorraVoLauncher-%s-%s.AppImage" % (version, os.uname().machine), time.localtime()[:6])
    image.external_attr = 0o100755 << 16  # an executable file
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        z.writestr(image, "#!/bin/sh\n# Stand-in for the DorraVoLauncher %s AppImage: notes that it was started.\n"
                          "echo \"DorraVoLauncher %s started $(date '+%%F %%T')\" >> \"$0.log\"\n" % (version, version))
    data = buf.getvalue()
    with open(path, "wb") as f:
        f.write(data)
    return release, data, hashlib.sha256(data).hexdigest()


RELEASE, RELEASE_BYTES, RELEASE_SHA = build_release()


def releases(req, m):
    asset = {"id": RELEASE["assetId"], "platform": RELEASE["platform"], "filename": RELEASE["filename"],
             "url": site(req) + "/downloads/launcher/" + RELEASE["filename"], "sha256": RELEASE_SHA, "size": len(RELEASE_BYTES)}
    return ok({"available": True, "version": RELEASE["version"], "releasedAt": RELEASE["releasedAt"], "assets": [asset]})


def release_file(req, m):
    if m.group(1) != RELEASE["filename"]:
        return err(404, "not found")
    return (200, "application/zip", RELEASE_BYTES)


@locked
def crash_upload(req, m):
    fields = multipart(req)
    if "bundle" not in fields:
        return err(400, "bundle missing")
    CRASHES.append(fields)
    folder = os.path.join(RUN, "crashes")
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "%d.zip" % len(CRASHES)), "wb") as f:
        f.write(fields["bundle"])
    with open(os.path.join(folder, "%d.meta.json" % len(CRASHES)), "wb") as f:
        f.write(fields.get("meta", b"{}"))
    return ok({"id": len(CRASHES)})


# ---------------------------------------------------------------- Mojang look-ups and mc-heads.net
def mojang_user(req, m):
    user = USERS.get(m.group(1).lower())
    if user is None:
        return (204, "application/json", b"")
    return ok({"id": user["uuid"].replace("-", ""), "name": user["username"]})


def mojang_profile(req, m):
    key = next((k for k, u in USERS.items() if u["uuid"].replace("-", "") == m.group(1)), None)
    if key is None:
        return (204, "application/json", b"")
    skin = SKINS.get(key)
    textures = {}
    if skin:
        textures["SKIN"] = {"url": "https://textures.minecraft.net/texture/" + skin["skinId"]}
        if skin["model"] == "slim":
            textures["SKIN"]["metadata"] = {"model": "slim"}
    value = base64.b64encode(json.dumps({"profileId": m.group(1), "profileName": USERS[key]["username"],
                                         "textures": textures}).encode()).decode()
    return ok({"id": m.group(1), "name": USERS[key]["username"], "properties": [{"name": "textures", "value": value}]})


def texture(req, m):
    data = FILES.get(m.group(1))
    return (200, "image/png", data) if data else err(404, "not found")


def head(req, m):
    return (200, "image/png", png(int(m.group(2) or 8), int(m.group(2) or 8), (0xC6, 0x8E, 0x6A, 0xFF)))


A = "/api/launcher"
ROUTES = [
    (HOST, "POST", A + r"/login", login),
    (HOST, "GET", A + r"/captcha", captcha),
    (HOST, "POST", A + r"/register", register),
    (HOST, "POST", A + r"/auth-code", auth_code),
    (HOST, "GET", A + r"/link-status", link_status),
    (HOST, "POST", A + r"/tg-session", tg_session),
    (HOST, "GET", A + r"/tg-status", tg_status),
    (HOST, "POST", A + r"/password-reset/start", reset_start),
    (HOST, "GET", A + r"/password-reset/status", reset_status),
    (HOST, "POST", A + r"/password-reset/finish", reset_finish),
    (HOST, "POST", A + r"/cabinet-logout", cabinet_logout),
    (HOST, "POST", r"/api/account/password", change_password),
    (HOST, "GET", r"/api/profile/([^/]+)", profile),
    (HOST, "GET", r"/api/account/overview", overview),
    (HOST, "GET", r"/api/account/achievements", achievements),
    (HOST, "GET", r"/api/account/wars", wars),
    (HOST, "GET", r"/api/account/skin", skin_get),
    (HOST, "POST", r"/api/account/skin", skin_upload),
    (HOST, "POST", r"/api/account/skin/apply", skin_apply),
    (HOST, "GET", r"/skins/([0-9a-f]+)\.png", skin_file),
    (HOST, "GET", r"/api/skins/catalog", catalog),
    (HOST, "GET", r"/api/skins/community", community),
    (HOST, "GET", r"/api/account/skins/community", my_submissions),
    (HOST, "POST", r"/api/account/skins/community", submit),
    (HOST, "DELETE", r"/api/account/skins/community/([^/]+)", submission_delete),
    (HOST, "*", r"/api/account/skins/community/([^/]+)/like", like),
    (HOST, "GET", r"/api/creator-studio/installer/access", creator_access),
    (HOST, "POST", r"/api/creator-studio/installer/ticket", creator_ticket),
    (HOST, "GET", r"/api/account/friends", friends),
    (HOST, "POST", r"/api/account/friends/request", friend_request),
    (HOST, "POST", r"/api/account/friends/([^/]+)/(accept|decline)", friend_answer),
    (HOST, "DELETE", r"/api/account/friends/([^/]+)", friend_remove),
    (HOST, "*", r"/api/account/social", social),
    (HOST, "POST", r"/api/account/telegram/link-code", link_code),
    (HOST, "GET", A + r"/news", news),
    (HOST, "GET", A + r"/promos", promos),
    (HOST, "POST", r"/api/ads/event", ad_event),
    (HOST, "GET", r"/api/status", status),
    (HOST, "GET", A + r"/releases", releases),
    (HOST, "GET", r"/downloads/launcher/([^/]+)", release_file),
    (HOST, "POST", r"/api/diagnostics/launcher-crash", crash_upload),
    ("api.mojang.com", "GET", r"/users/profiles/minecraft/([^/]+)", mojang_user),
    ("sessionserver.mojang.com", "GET", r"/session/minecraft/profile/([0-9a-fA-F]+)", mojang_profile),
    ("textures.minecraft.net", "GET", r"/texture/([0-9a-f]+)", texture),
    ("mc-heads.net", "GET", r"/avatar/([^/]+)(?:/(\d+))?", head),
]
