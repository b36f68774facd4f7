"""Stands in for the servers the game install reaches, and for Minecraft itself.

Small working replacements, answering from a few small files built at import time into
stubs/.run/game/ (every listed file carries its real sha1 / size):
  piston-meta.mojang.com          version manifest v2, version jsons, asset indexes
  piston-data.mojang.com          client jars
  libraries.minecraft.net         libraries (+ .sha1), one of them with native classifiers,
                                  one allowed only on macOS (so it is left out elsewhere)
  resources.download.minecraft.net  asset objects (/xx/hash)
  meta.fabricmc.net               /v2/versions/loader/{mc}, .../{mc}/{loader}/profile/json
  maven.fabricmc.net              Fabric loader, intermediary and mixin jars (+ .sha1)
  maven.minecraftforge.net        Forge maven-metadata.xml, installer jars, libraries (+ .sha1)
  maven.neoforged.net             NeoForge maven-metadata.xml, installer jars, libraries (+ .sha1)
  cdn.azul.com                    /zulu/bin/zulu*-jre*-{os}_{arch}.tar.gz|.zip: a JRE stand-in
                                  whose bin/java answers `-version` as the archive's Java and
                                  otherwise execs this machine's real java (so Arm and x86 both work)

Minecraft itself is a plain stand-in: net.minecraft.client.main.Main (compiled with javac here)
packed as the client jar; it prints the JVM arguments, classpath and game arguments it was started
with, then exits 0. The Fabric loader jar holds a stand-in KnotClient that says so and calls it, and
the Forge / NeoForge loader library a stand-in BootstrapLauncher that does the same.
Forge / NeoForge installers are stand-in jars that carry the version.json the launcher reads.
"""
import hashlib, io, json, os, re, shutil, subprocess, tarfile, tempfile, zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, ".run", "game")
FIXED_TIME = (2024, 1, 1, 0, 0, 0)

# Minecraft versions offered, with the Java major their version json asks for.
GAME_VERSIONS = [("26.3", 25), ("1.21.1", 21), ("1.20.1", 17), ("1.19.2", 17)]
FABRIC_LOADERS = [("0.19.5", True), ("0.16.9", True), ("0.15.11", True), ("0.16.10-beta.1", False)]
FORGE_VERSIONS = ["1.20.1-47.3.0", "1.20.1-47.2.0", "1.19.2-43.4.0"]
NEOFORGE_VERSIONS = ["21.1.77", "21.1.65", "26.3.5"]

FILES = {}       # (host, path) -> bytes
VERSION_JSONS = {}


def _sha1(b):
    return hashlib.sha1(b).hexdigest()


def _zip(entries, manifest_main=None):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        if manifest_main:
            mf = "Manifest-Version: 1.0\r\nMain-Class: %s\r\n\r\n" % manifest_main
            z.writestr(zipfile.ZipInfo("META-INF/MANIFEST.MF", FIXED_TIME), mf)
        for name, data in entries:
            z.writestr(zipfile.ZipInfo(name, FIXED_TIME), data)
    return buf.getvalue()


def _put(host, path, data):
    FILES[(host, path)] = data
    local = os.path.join(OUT, host, path.lstrip("/"))
    os.makedirs(os.path.dirname(local), exist_ok=True)
    with open(local, "wb") as f:
        f.write(data)
    return {"url": "https://%s%s" % (host, path), "sha1": _sha1(data), "size": len(data)}


def _maven_path(name):
    parts = name.split(":")
    group, artifact, version = parts[0], parts[1], parts[2]
    classifier = parts[3] if len(parts) > 3 else None
    fn = "%s-%s%s.jar" % (artifact, version, "-" + classifier if classifier else "")
    return "%s/%s/%s/%s" % (group.replace(".", "/"), artifact, version, fn)


# ---------------------------------------------------------------- compiled stand-in classes
MAIN_JAVA = r'''
package net.minecraft.client.main;
public class Main {
    public static void main(String[] args) {
        System.out.println("[standin] Minecraft stand-in started");
        System.out.println("[standin] main class: net.minecraft.client.main.Main");
        System.out.println("[standin] java: " + System.getProperty("java.version"));
        System.out.println("[standin] max heap MB: " + (Runtime.getRuntime().maxMemory() / (1024 * 1024)));
        for (String a : java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments())
            System.out.println("[standin] jvm arg: " + a);
        System.out.println("[standin] classpath: " + System.getProperty("java.class.path"));
        for (int i = 0; i < args.length; i++) System.out.println("[standin] arg[" + i + "]: " + args[i]);
        System.out.println("[standin] exit 0");
    }
}
'''
KNOT_JAVA = r'''
package net.fabricmc.loader.impl.launch.knot;
public class KnotClient {
    public static void main(String[] args) throws Exception {
        System.out.println("[standin] Fabric loader stand-in: KnotClient");
        Class.forName("net.minecraft.client.main.Main").getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
'''
BOOTSTRAP_JAVA = r'''
package cpw.mods.bootstraplauncher;
public class BootstrapLauncher {
    public static void main(String[] args) throws Exception {
        System.out.println("[standin] Forge / NeoForge loader stand-in: BootstrapLauncher");
        Class.forName("net.minecraft.client.main.Main").getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
'''
INSTALLER_JAVA = r'''
public class StandinInstaller {
    public static void main(String[] args) {
        System.out.println("[standin] loader installer started: " + String.join(" ", args));
    }
}
'''


def _compile():
    tmp = tempfile.mkdtemp(prefix="stub-game-")
    srcs = []
    for rel, text in [("net/minecraft/client/main/Main.java", MAIN_JAVA),
                      ("net/fabricmc/loader/impl/launch/knot/KnotClient.java", KNOT_JAVA),
                      ("cpw/mods/bootstraplauncher/BootstrapLauncher.java", BOOTSTRAP_JAVA),
                      ("StandinInstaller.java", INSTALLER_JAVA)]:
        p = os.path.join(tmp, "src", rel)
        os.makedirs(os.path.dirname(p), exist_ok=True)
        open(p, "w").write(text)
        srcs.append(p)
    classes = os.path.join(tmp, "classes")
    subprocess.run(["javac", "--release", "8", "-nowarn", "-d", classes] + srcs, check=True,
                   stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    read = lambda rel: open(os.path.join(classes, rel), "rb").read()
    out = {k: read(k) for k in ["net/minecraft/client/main/Main.class",
                                "net/fabricmc/loader/impl/launch/knot/KnotClient.class",
                                "cpw/mods/bootstraplauncher/BootstrapLauncher.class",
                                "StandinInstaller.class"]}
    shutil.rmtree(tmp, ignore_errors=True)
    return out


# ---------------------------------------------------------------- Mojang
META, DATA, LIBS, RES = "piston-meta.mojang.com", "piston-data.mojang.com", "libraries.minecraft.net", "resources.download.minecraft.net"


def _build_mojang(classes):
    client = _zip([("net/minecraft/client/main/Main.class", classes["net/minecraft/client/main/Main.class"]),
                   ("version.json", b'{"id":"standin"}')])
    client_ref = _put(DATA, "/v1/objects/%s/client.jar" % _sha1(client), client)

    def lib(name, rules=None, natives=False):
        entry = {"name": name, "downloads": {}}
        path = _maven_path(name)
        art = _put(LIBS, "/" + path, _zip([("%s.txt" % name.replace(":", "_"), name.encode())]))
        _put(LIBS, "/" + path + ".sha1", art["sha1"].encode())
        entry["downloads"]["artifact"] = dict(art, path=path)
        if natives:
            entry["natives"] = {"linux": "natives-linux", "windows": "natives-windows", "osx": "natives-osx"}
            entry["downloads"]["classifiers"] = {}
            for cls, so in [("natives-linux", "libstandin.so"), ("natives-windows", "standin.dll"), ("natives-osx", "libstandin.dylib")]:
                npath = _maven_path(name + ":" + cls)
                ref = _put(LIBS, "/" + npath, _zip([(so, b"native stand-in"), ("META-INF/MANIFEST.MF", b"")]))
                entry["downloads"]["classifiers"][cls] = dict(ref, path=npath)
            entry["extract"] = {"exclude": ["META-INF/"]}
        if rules:
            entry["rules"] = rules
        return entry

    libraries = [
        lib("com.mojang:standin-core:1.0"),
        lib("org.lwjgl:lwjgl-standin:3.3.1", natives=True),
        lib("ca.weblite:java-objc-bridge:1.1", rules=[{"action": "allow", "os": {"name": "osx"}}]),
        lib("com.mojang:standin-not-osx:1.0", rules=[{"action": "allow"}, {"action": "disallow", "os": {"name": "osx"}}]),
    ]

    objects = {}
    for name, text in [("minecraft/lang/en_us.json", b'{"menu.singleplayer":"Singleplayer"}'),
                       ("minecraft/sounds.json", b"{}"),
                       ("icons/icon_16x16.png", b"\x89PNG stand-in icon")]:
        h = _sha1(text)
        _put(RES, "/%s/%s" % (h[:2], h), text)
        objects[name] = {"hash": h, "size": len(text)}
    index = json.dumps({"objects": objects}, indent=1).encode()

    manifest = {"latest": {"release": GAME_VERSIONS[0][0], "snapshot": GAME_VERSIONS[0][0]}, "versions": []}
    for mc, java in GAME_VERSIONS:
        index_id = mc.rsplit(".", 1)[0] if mc.count(".") > 1 else mc
        index_ref = _put(META, "/v1/packages/%s/%s.json" % (_sha1(index), index_id), index)
        vj = {
            "id": mc, "type": "release", "mainClass": "net.minecraft.client.main.Main",
            "assetIndex": dict(index_ref, id=index_id, totalSize=sum(o["size"] for o in objects.values())),
            "assets": index_id,
            "downloads": {"client": client_ref},
            "javaVersion": {"component": "java-runtime", "majorVersion": java},
            "libraries": libraries,
            "arguments": {
                "game": ["--username", "${auth_player_name}", "--version", "${version_name}",
                         "--gameDir", "${game_directory}", "--assetsDir", "${assets_root}",
                         "--assetIndex", "${assets_index_name}", "--uuid", "${auth_uuid}",
                         "--accessToken", "${auth_access_token}", "--userType", "${user_type}",
                         {"rules": [{"action": "allow", "features": {"is_demo_user": True}}], "value": "--demo"}],
                "jvm": [{"rules": [{"action": "allow", "os": {"name": "osx"}}], "value": ["-XstartOnFirstThread"]},
                        {"rules": [{"action": "allow", "os": {"name": "windows"}}], "value": "-XX:HeapDumpPath=MojangTricksIntelDriversForPerformance_javaw.exe_minecraft.exe.heapdump"},
                        "-Djava.library.path=${natives_directory}",
                        "-Djna.tmpdir=${natives_directory}",
                        "-Dminecraft.launcher.brand=${launcher_name}",
                        "-Dminecraft.launcher.version=${launcher_version}",
                        "-cp", "${classpath}"],
            },
            "releaseTime": "2024-01-01T00:00:00+00:00", "time": "2024-01-01T00:00:00+00:00",
        }
        body = json.dumps(vj, indent=1).encode()
        VERSION_JSONS[mc] = vj
        ref = _put(META, "/v1/packages/%s/%s.json" % (_sha1(body), mc), body)
        manifest["versions"].append({"id": mc, "type": "release", "url": ref["url"], "sha1": ref["sha1"],
                                     "time": vj["time"], "releaseTime": vj["releaseTime"], "complianceLevel": 1})
    _put(META, "/mc/game/version_manifest_v2.json", json.dumps(manifest, indent=1).encode())


# ---------------------------------------------------------------- Fabric
FMETA, FMAVEN = "meta.fabricmc.net", "maven.fabricmc.net"


def _build_fabric(classes):
    knot = classes["net/fabricmc/loader/impl/launch/knot/KnotClient.class"]
    for loader, _ in FABRIC_LOADERS:
        jar = _zip([("net/fabricmc/loader/impl/launch/knot/KnotClient.class", knot),
                    ("fabric.mod.json", json.dumps({"id": "fabricloader", "version": loader}).encode())])
        p = "/" + _maven_path("net.fabricmc:fabric-loader:" + loader)
        ref = _put(FMAVEN, p, jar)
        _put(FMAVEN, p + ".sha1", ref["sha1"].encode())
    for name in ["net.fabricmc:sponge-mixin:0.15.4+mixin.0.8.7"] + ["net.fabricmc:intermediary:" + mc for mc, _ in GAME_VERSIONS]:
        p = "/" + _maven_path(name)
        ref = _put(FMAVEN, p, _zip([("%s.txt" % name.replace(":", "_"), name.encode())]))
        _put(FMAVEN, p + ".sha1", ref["sha1"].encode())


def fabric_loaders(req, m):
    mc = m.group(1)
    if mc not in dict(GAME_VERSIONS):
        return 200, "application/json", "[]"
    out = []
    for i, (loader, stable) in enumerate(FABRIC_LOADERS):
        out.append({"loader": {"separator": ".", "build": 100 - i, "maven": "net.fabricmc:fabric-loader:" + loader,
                               "version": loader, "stable": stable},
                    "intermediary": {"maven": "net.fabricmc:intermediary:" + mc, "version": mc, "stable": True},
                    "launcherMeta": {"version": 2, "mainClass": {"client": "net.fabricmc.loader.impl.launch.knot.KnotClient"}}})
    return 200, "application/json", json.dumps(out)


def fabric_profile(req, m):
    mc, loader = m.group(1), m.group(2)
    if mc not in dict(GAME_VERSIONS):
        return 400, "application/json", '"no intermediary for %s"' % mc
    if loader not in dict(FABRIC_LOADERS):
        return 400, "application/json", '"no loader version found for %s"' % loader
    profile = {
        "id": "fabric-loader-%s-%s" % (loader, mc), "inheritsFrom": mc, "type": "release",
        "releaseTime": "2024-01-01T00:00:00+0000", "time": "2024-01-01T00:00:00+0000",
        "mainClass": "net.fabricmc.loader.impl.launch.knot.KnotClient",
        "arguments": {"game": [], "jvm": ["-DFabricMcEmu= net.minecraft.client.main.Main "]},
        "libraries": [{"name": "net.fabricmc:sponge-mixin:0.15.4+mixin.0.8.7", "url": "https://maven.fabricmc.net/"},
                      {"name": "net.fabricmc:intermediary:" + mc, "url": "https://maven.fabricmc.net/"},
                      {"name": "net.fabricmc:fabric-loader:" + loader, "url": "https://maven.fabricmc.net/"}],
    }
    return 200, "application/json", json.dumps(profile)


# ---------------------------------------------------------------- Forge / NeoForge
FORGE, NEO = "maven.minecraftforge.net", "maven.neoforged.net"


def _metadata(group, artifact, versions):
    vs = "".join("<version>%s</version>" % v for v in versions)
    return ('<?xml version="1.0" encoding="UTF-8"?>\n<metadata><groupId>%s</groupId><artifactId>%s</artifactId>'
            '<versioning><latest>%s</latest><release>%s</release><versions>%s</versions></versioning></metadata>\n'
            % (group, artifact, versions[0], versions[0], vs)).encode()


def _build_loader_maven(classes, host, prefix, group, artifact, versions, lib_group, version_id, mc_of):
    _put(host, "%s/%s/%s/maven-metadata.xml" % (prefix, group.replace(".", "/"), artifact), _metadata(group, artifact, versions))
    for v in versions:
        lib_name = "%s:loader-standin:%s" % (lib_group, v)
        lpath = _maven_path(lib_name)
        lref = _put(host, "%s/%s" % (prefix, lpath), _zip([("loader.txt", lib_name.encode()),
                                                          ("cpw/mods/bootstraplauncher/BootstrapLauncher.class", classes["cpw/mods/bootstraplauncher/BootstrapLauncher.class"])]))
        _put(host, "%s/%s.sha1" % (prefix, lpath), lref["sha1"].encode())
        vj = {"id": version_id(v), "inheritsFrom": mc_of(v), "type": "release",
              "mainClass": "cpw.mods.bootstraplauncher.BootstrapLauncher",
              "arguments": {"game": ["--launchTarget", "forgeclient"], "jvm": ["-DlibraryDirectory=${library_directory}"]},
              "libraries": [{"name": lib_name, "downloads": {"artifact": dict(lref, path=lpath)}}]}
        jar = _zip([("StandinInstaller.class", classes["StandinInstaller.class"]),
                    ("version.json", json.dumps(vj, indent=1).encode())], manifest_main="StandinInstaller")
        ipath = "%s/%s/%s/%s/%s-%s-installer.jar" % (prefix, group.replace(".", "/"), artifact, v, artifact, v)
        ref = _put(host, ipath, jar)
        _put(host, ipath + ".sha1", ref["sha1"].encode())


def _neo_mc(v):
    major, minor = v.split(".")[:2]
    return "1.%s.%s" % (major, minor) if int(major) < 26 else "%s.%s" % (major, minor)


# ---------------------------------------------------------------- Azul JRE stand-in
AZUL = "cdn.azul.com"
REAL_JAVA = os.path.realpath(shutil.which("java") or "/usr/bin/java")
JRE_NAME = re.compile(r"/zulu/bin/(zulu[^/]*?-jre(\d+)\.(\d+)\.(\d+)[^/]*?)\.(tar\.gz|zip)")
JRE_CACHE = {}


def _java_script(major, version):
    shown = "1.8.0_%s" % version.split(".")[-1] if major == "8" else version
    return ("#!/bin/sh\n# JRE stand-in: reports Java %s, runs this machine's real java otherwise.\n"
            "for a in \"$@\"; do\n  if [ \"$a\" = \"-version\" ]; then\n"
            "    echo 'openjdk version \"%s\" 2024-01-16 LTS' >&2\n"
            "    echo 'OpenJDK Runtime Environment Zulu stand-in (build %s)' >&2\n    exit 0\n  fi\ndone\n"
            "exec %s \"$@\"\n" % (shown, shown, shown, REAL_JAVA)).encode()


def azul(req, m):
    if m.group(0) in JRE_CACHE:
        return JRE_CACHE[m.group(0)]
    folder, major = m.group(1), m.group(2)
    version = "%s.%s.%s" % (m.group(2), m.group(3), m.group(4))
    script = _java_script(major, version)
    release = ('JAVA_VERSION="%s"\nIMPLEMENTOR="Azul Systems, Inc. (stand-in)"\n' % version).encode()
    buf = io.BytesIO()
    if m.group(5) == "zip":
        with zipfile.ZipFile(buf, "w") as z:
            z.writestr(folder + "/bin/java.exe", script)
            z.writestr(folder + "/release", release)
    else:
        with tarfile.open(fileobj=buf, mode="w:gz") as t:
            for name, data, mode in [(folder, None, 0o755), (folder + "/bin", None, 0o755),
                                     (folder + "/bin/java", script, 0o755), (folder + "/release", release, 0o644)]:
                info = tarfile.TarInfo(name)
                info.mtime, info.mode = 1704067200, mode
                if data is None:
                    info.type = tarfile.DIRTYPE
                    t.addfile(info)
                else:
                    info.size = len(data)
                    t.addfile(info, io.BytesIO(data))
    body = buf.getvalue()
    JRE_CACHE[m.group(0)] = (200, "application/octet-stream", body)
    return JRE_CACHE[m.group(0)]


# ---------------------------------------------------------------- build + routes
def _build():
    os.makedirs(OUT, exist_ok=True)
    classes = _compile()
    _build_mojang(classes)
    _build_fabric(classes)
    _build_loader_maven(classes, FORGE, "", "net.minecraftforge", "forge", FORGE_VERSIONS, "net.minecraftforge",
                        lambda v: "forge-" + v, lambda v: v.split("-")[0])
    _build_loader_maven(classes, NEO, "/releases", "net.neoforged", "neoforge", NEOFORGE_VERSIONS, "net.neoforged",
                        lambda v: "neoforge-" + v, _neo_mc)


_build()


def serve_file(req, m):
    data = FILES.get((req.host, req.path))
    if data is None:
        return 404, "text/plain", "not found"
    ctype = "application/json" if req.path.endswith(".json") else \
        "text/xml" if req.path.endswith(".xml") else \
        "text/plain" if req.path.endswith(".sha1") else "application/octet-stream"
    return 200, ctype, data


ROUTES = [(h, "GET", r"/.*", serve_file) for h in [META, DATA, LIBS, RES, FMAVEN, FORGE, NEO]] + \
         [(h, "HEAD", r"/.*", serve_file) for h in [META, DATA, LIBS, RES, FMAVEN, FORGE, NEO]] + [
    (FMETA, "GET", r"/v2/versions/loader/([^/]+)", fabric_loaders),
    (FMETA, "GET", r"/v2/versions/loader/([^/]+)/([^/]+)/profile/json", fabric_profile),
    (AZUL, "GET", JRE_NAME.pattern, azul),
    (AZUL, "HEAD", JRE_NAME.pattern, azul),
]
