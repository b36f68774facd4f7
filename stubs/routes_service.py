"""Stand-in for the Horizon site's (https://launcher.horizon.example) server pack list and launcher
diagnostics, as LauncherService reads and sends them:

  GET  /api/launcher/modpacks           the server's packs (ModpackManifest: {"packs": [RemoteModpack]})
  GET  /files/packs/{file}.mrpack       the pack archives the list points at
  POST /api/diagnostics/launcher        launcher diagnostics (LauncherDiagnosticsBody); kept in memory
  GET  /api/diagnostics/launcher        what was received so far (for a look from outside)

A small working replacement: the one pack (stubs/service/packs.json) is built at import time into
stubs/.run/service/ as a real .mrpack (modrinth.index.json + an override file) with its real SHA-256.
"""
import hashlib, io, json, os, threading, zipfile

HOST = "launcher.horizon.example"
HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "service")
RUN = os.path.join(HERE, ".run", "service")
os.makedirs(RUN, exist_ok=True)
FIXED_TIME = (2024, 1, 1, 0, 0, 0)
LOCK = threading.Lock()
DIAGNOSTICS = []


def ok(obj, status=200):
    return (status, "application/json", json.dumps(obj, ensure_ascii=False).encode())


def build_mrpack(pack):
    index = {
        "formatVersion": 1,
        "game": "minecraft",
        "versionId": pack["version"],
        "name": pack["name"],
        "files": [],
        "dependencies": {"minecraft": pack["mcVersion"], "fabric-loader": pack["fabricLoader"]},
    }
    out = io.BytesIO()
    with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as z:
        for name, text in (("modrinth.index.json", json.dumps(index, indent=2)),
                           ("overrides/config/%s.txt" % pack["id"], "server=%s\n" % pack["name"])):
            info = zipfile.ZipInfo(name, FIXED_TIME)
            z.writestr(info, text)
    return out.getvalue()


PACKS = []
FILES = {}
for p in json.load(open(os.path.join(DATA, "packs.json"), encoding="utf-8")):
    data = build_mrpack(p)
    name = "%s-%s.mrpack" % (p["id"], p["version"])
    with open(os.path.join(RUN, name), "wb") as f:
        f.write(data)
    FILES[name] = data
    PACKS.append({
        "id": p["id"], "name": p["name"], "version": p["version"], "mcVersion": p["mcVersion"],
        "url": "https://%s/files/packs/%s" % (HOST, name),
        "sha256": hashlib.sha256(data).hexdigest(), "sizeBytes": len(data),
        "updatedAt": p.get("updatedAt", ""), "tag": p.get("tag", ""), "features": p.get("features", []),
    })


def modpacks(req, m):
    return ok({"packs": PACKS})


def pack_file(req, m):
    data = FILES.get(m.group(1))
    if data is None:
        return ok({"message": "not found"}, 404)
    return (200, "application/zip", data)


def diagnostics_post(req, m):
    body = req.json()
    if not isinstance(body, dict) or not body.get("category") or not body.get("message"):
        return ok({"message": "category and message are required"}, 400)
    with LOCK:
        DIAGNOSTICS.append(body)
        n = len(DIAGNOSTICS)
    return ok({"ok": True, "id": n})


def diagnostics_get(req, m):
    with LOCK:
        return ok({"reports": list(DIAGNOSTICS)})


ROUTES = [
    (HOST, "GET", r"/api/launcher/modpacks", modpacks),
    (HOST, "GET", r"/files/packs/([A-Za-z0-9._-]+\.mrpack)", pack_file),
    (HOST, "POST", r"/api/diagnostics/launcher", diagnostics_post),
    (HOST, "GET", r"/api/diagnostics/launcher", diagnostics_get),
]
