#!/usr/bin/env python3
"""Stand-in servers for the launcher (see README.md, "stubs/").

One process answers every host the launcher names (Mojang, Fabric, Forge, NeoForge, Azul,
Modrinth, the site) over HTTPS on 127.0.0.1:443, picking the handler by the Host header.
The JVM reaches it through the files this writes into stubs/.run/:
  hosts          -> -Djdk.net.hosts.file=stubs/.run/hosts
  truststore.p12 -> -Djavax.net.ssl.trustStore=stubs/.run/truststore.p12 (password: changeit)
Routes live in stubs/routes_*.py: each has ROUTES = [(host, method, path_regex, fn)],
fn(req, match) -> (status, content_type, body_bytes) or (status, ctype, body, headers).
`req` has .method .path .query (dict of lists) .headers .body (bytes) .json() .host .base.
"""
import glob, importlib.util, json, os, re, ssl, subprocess, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, ".run")
ROUTES = []
HOSTS = set()
for f in sorted(glob.glob(os.path.join(HERE, "routes_*.py"))):
    spec = importlib.util.spec_from_file_location(os.path.basename(f)[:-3], f)
    mod = importlib.util.module_from_spec(spec)
    sys.modules[spec.name] = mod
    try:
        spec.loader.exec_module(mod)
    except Exception as e:  # one broken route file leaves the others serving
        sys.stderr.write("stubs: %s not loaded: %r\n" % (f, e))
        continue
    for host, method, rx, fn in mod.ROUTES:
        HOSTS.add(host)
        ROUTES.append((host, method, re.compile(rx), fn))


class Request:
    def __init__(self, h, method):
        parts = urlsplit(h.path)
        self.method, self.path, self.query = method, parts.path, parse_qs(parts.query)
        self.headers = h.headers
        self.host = (h.headers.get("Host") or "").split(":")[0]
        self.base = "https://" + self.host
        n = int(h.headers.get("Content-Length") or 0)
        self.body = h.rfile.read(n) if n else b""

    def json(self):
        return json.loads(self.body or b"null")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def _serve(self, method):
        req = Request(self, method)
        for host, m, rx, fn in ROUTES:
            if host == req.host and m in (method, "*"):
                match = rx.fullmatch(req.path)
                if match:
                    try:
                        res = fn(req, match)
                    except Exception as e:  # a fault in a stub answers 500, as a server would
                        res = (500, "text/plain", repr(e).encode())
                    break
        else:
            res = (404, "application/json", b'{"error":"not found"}')
        status, ctype, body = res[:3]
        headers = res[3] if len(res) > 3 else {}
        if isinstance(body, str):
            body = body.encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers.items():
            self.send_header(k, v)
        self.end_headers()
        if method != "HEAD":
            self.wfile.write(body)

    def do_GET(self): self._serve("GET")
    def do_HEAD(self): self._serve("HEAD")
    def do_POST(self): self._serve("POST")
    def do_PUT(self): self._serve("PUT")
    def do_DELETE(self): self._serve("DELETE")
    def do_PATCH(self): self._serve("PATCH")

    def log_message(self, fmt, *args):
        sys.stderr.write("stub %s %s\n" % (self.headers.get("Host") if self.headers else "-", fmt % args))


def prepare():
    """Writes the hosts file, a certificate naming every host, and a trust store holding it."""
    os.makedirs(RUN, exist_ok=True)
    names = sorted(HOSTS)
    with open(os.path.join(RUN, "hosts"), "w") as f:
        f.write("127.0.0.1 localhost " + " ".join(names) + "\n")
    crt, key, store = (os.path.join(RUN, n) for n in ("stub.crt", "stub.key", "truststore.p12"))
    stamp = os.path.join(RUN, "names")
    if os.path.exists(store) and os.path.exists(stamp) and open(stamp).read() == ",".join(names):
        return crt, key
    san = ",".join("DNS:" + n for n in names + ["localhost"])
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                    "-subj", "/CN=launcher-stubs", "-addext", "subjectAltName=" + san,
                    "-keyout", key, "-out", crt], check=True, capture_output=True)
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stubs", "-file", crt,
                    "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit"],
                   check=True, capture_output=True)
    open(stamp, "w").write(",".join(names))
    return crt, key


def main():
    crt, key = prepare()
    port = int(os.environ.get("STUB_PORT", "443"))
    httpd = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(crt, key)
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True)
    print("stubs: serving %d hosts on https://127.0.0.1:%d" % (len(HOSTS), port), flush=True)
    httpd.serve_forever()


if __name__ == "__main__":
    main()
