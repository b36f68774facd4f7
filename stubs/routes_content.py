"""Stands in for the Modrinth API (api.modrinth.com/v2) and its file CDN (cdn.modrinth.com).

A small working replacement: it answers from the few projects described in
stubs/content/projects.json -- two Fabric mods (Fancy Mod requires Core Lib) and one
modpack (.mrpack with overrides) in two versions. The files are built at import time into
stubs/.run/content/ (tiny jars with a fabric.mod.json, .mrpack archives), and every version
lists their real sha1 / sha512, so the launcher's installs verify them.

Paths: /v2/search, /v2/project/{id|slug}, /v2/projects, /v2/project/{id|slug}/version,
/v2/version/{id}, /v2/versions, /v2/version_file/{hash}, POST /v2/version_files;
CDN: /data/{project}/versions/{version}/{file}.
"""
import hashlib, io, json, os, zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, ".run", "content")
API = "api.modrinth.com"
CDN = "cdn.modrinth.com"
FIXED_TIME = (2024, 1, 1, 0, 0, 0)

DATA = json.load(open(os.path.join(HERE, "content", "projects.json")))
GAME_VERSION = DATA["game_version"]
FABRIC_LOADER = DATA["fabric_loader"]

PROJECTS = {}   # id -> project json (Modrinth shape)
VERSIONS = {}   # version id -> version json (Modrinth shape)
FILES = {}      # cdn path -> bytes
BY_HASH = {}    # sha1 / sha512 -> version id


def _zip(entries):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        for name, data in entries:
            info = zipfile.ZipInfo(name, FIXED_TIME)
            info.compress_type = zipfile.ZIP_DEFLATED
            z.writestr(info, data)
    return buf.getvalue()


def _file_entry(project_id, version_id, filename, data):
    path = "/data/%s/versions/%s/%s" % (project_id, version_id, filename)
    FILES[path] = data
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, filename), "wb") as f:
        f.write(data)
    sha1, sha512 = hashlib.sha1(data).hexdigest(), hashlib.sha512(data).hexdigest()
    BY_HASH[sha1] = BY_HASH[sha512] = version_id
    return {"url": "https://%s%s" % (CDN, path), "filename": filename,
            "hashes": {"sha1": sha1, "sha512": sha512}, "primary": True, "size": len(data)}


def _project_json(p):
    return {"id": p["id"], "slug": p["slug"], "title": p["title"], "project_type": p["project_type"],
            "description": p["description"], "icon_url": None, "categories": p["categories"],
            "loaders": ["fabric"], "game_versions": [GAME_VERSION], "downloads": 100,
            "versions": [v["id"] for v in p["versions"]]}


def _build():
    mods = [p for p in DATA["projects"] if p["project_type"] == "mod"]
    packs = [p for p in DATA["projects"] if p["project_type"] == "modpack"]
    for p in mods:
        PROJECTS[p["id"]] = _project_json(p)
        for v in p["versions"]:
            mod_json = {"schemaVersion": 1, "id": v["mod_id"], "version": v["version_number"],
                        "name": p["title"], "description": p["description"],
                        "depends": dict({"fabricloader": "*", "minecraft": GAME_VERSION}, **v["depends"])}
            jar = _zip([("fabric.mod.json", json.dumps(mod_json, indent=2)),
                        ("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n")])
            filename = "%s-%s.jar" % (p["slug"], v["version_number"])
            VERSIONS[v["id"]] = _version_json(p, v, [_file_entry(p["id"], v["id"], filename, jar)],
                                              [{"project_id": r, "version_id": None, "file_name": None,
                                                "dependency_type": "required"} for r in v.get("requires", [])])
    for p in packs:
        PROJECTS[p["id"]] = _project_json(p)
        for v in p["versions"]:
            files = []
            for vid in v["pack_files"]:
                f = VERSIONS[vid]["files"][0]
                files.append({"path": "mods/" + f["filename"], "hashes": f["hashes"], "env": {"client": "required", "server": "required"},
                              "downloads": [f["url"]], "fileSize": f["size"]})
            index = {"formatVersion": 1, "game": "minecraft", "versionId": v["version_number"], "name": p["title"],
                     "summary": p["description"], "files": files,
                     "dependencies": {"minecraft": GAME_VERSION, "fabric-loader": FABRIC_LOADER}}
            entries = [("modrinth.index.json", json.dumps(index, indent=2))]
            entries += [("overrides/" + k, c) for k, c in v["overrides"].items()]
            filename = "%s-%s.mrpack" % (p["slug"], v["version_number"])
            VERSIONS[v["id"]] = _version_json(p, v, [_file_entry(p["id"], v["id"], filename, _zip(entries))], [])


def _version_json(p, v, files, deps):
    return {"id": v["id"], "project_id": p["id"], "name": "%s %s" % (p["title"], v["version_number"]),
            "version_number": v["version_number"], "date_published": v["date_published"],
            "version_type": "release", "status": "listed", "loaders": ["fabric"],
            "game_versions": [GAME_VERSION], "files": files, "dependencies": deps, "downloads": 10}


_build()


def _ok(obj, status=200):
    return status, "application/json", json.dumps(obj).encode()


def _not_found():
    return _ok({"error": "not_found", "description": "the requested route does not exist"}, 404)


def _find_project(id_or_slug):
    for p in PROJECTS.values():
        if p["id"] == id_or_slug or p["slug"] == id_or_slug:
            return p
    return None


def _json_list(req, key):
    raw = req.query.get(key)
    if not raw:
        return None
    try:
        value = json.loads(raw[0])
    except ValueError:
        return None
    return value if isinstance(value, list) else None


def _newest_first(versions):
    return sorted(versions, key=lambda v: v["date_published"], reverse=True)


def search(req, m):
    query = (req.query.get("query") or [""])[0].lower()
    facets = json.loads((req.query.get("facets") or ["[]"])[0])
    limit = int((req.query.get("limit") or ["10"])[0])
    offset = int((req.query.get("offset") or ["0"])[0])
    hits = []
    for p in PROJECTS.values():
        if query and query not in (p["title"] + " " + p["slug"] + " " + p["description"]).lower():
            continue
        ok = True
        for group in facets:  # facets: AND of OR-groups, "key:value"
            def match(f):
                key, _, value = f.partition(":")
                if key == "project_type":
                    return p["project_type"] == value
                if key == "versions":
                    return value in p["game_versions"]
                if key == "categories":
                    return value in p["categories"] or value in p["loaders"]
                return True
            if not any(match(f) for f in group):
                ok = False
        if ok:
            newest = _newest_first([VERSIONS[v] for v in p["versions"]])[0]
            hits.append({"project_id": p["id"], "slug": p["slug"], "title": p["title"],
                         "description": p["description"], "project_type": p["project_type"],
                         "icon_url": None, "author": "stub", "downloads": p["downloads"],
                         "date_modified": newest["date_published"], "categories": p["categories"],
                         "versions": p["game_versions"], "latest_version": newest["id"]})
    return _ok({"hits": hits[offset:offset + limit], "offset": offset, "limit": limit, "total_hits": len(hits)})


def project(req, m):
    p = _find_project(m.group(1))
    return _ok(p) if p else _not_found()


def projects(req, m):
    ids = _json_list(req, "ids") or []
    return _ok([p for p in (_find_project(i) for i in ids) if p])


def project_versions(req, m):
    p = _find_project(m.group(1))
    if not p:
        return _not_found()
    loaders = _json_list(req, "loaders")
    games = _json_list(req, "game_versions")
    out = []
    for v in _newest_first([VERSIONS[v] for v in p["versions"]]):
        if loaders and not set(loaders) & set(v["loaders"]):
            continue
        if games and not set(games) & set(v["game_versions"]):
            continue
        out.append(v)
    return _ok(out)


def version(req, m):
    v = VERSIONS.get(m.group(1))
    return _ok(v) if v else _not_found()


def versions(req, m):
    ids = _json_list(req, "ids") or []
    return _ok([VERSIONS[i] for i in ids if i in VERSIONS])


def version_file(req, m):
    vid = BY_HASH.get(m.group(1).lower())
    return _ok(VERSIONS[vid]) if vid else _not_found()


def version_files(req, m):
    body = req.json() or {}
    out = {}
    for h in body.get("hashes", []):
        vid = BY_HASH.get(str(h).lower())
        if vid:
            out[h] = VERSIONS[vid]
    return _ok(out)


def cdn_file(req, m):
    data = FILES.get(req.path)
    if data is None:
        return 404, "text/plain", b"not found"
    return 200, "application/java-archive", data


ROUTES = [
    (API, "GET", r"/v2/search", search),
    (API, "GET", r"/v2/project/([^/]+)", project),
    (API, "GET", r"/v2/projects", projects),
    (API, "GET", r"/v2/project/([^/]+)/version", project_versions),
    (API, "GET", r"/v2/version/([^/]+)", version),
    (API, "GET", r"/v2/versions", versions),
    (API, "GET", r"/v2/version_file/([0-9a-fA-F]+)", version_file),
    (API, "POST", r"/v2/version_files", version_files),
    (CDN, "GET", r"/data/[^/]+/versions/[^/]+/[^/]+", cdn_file),
]
