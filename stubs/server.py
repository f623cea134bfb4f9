#!/usr/bin/env python3
"""Stand-in for AGE's account server (not part of this project): the login page, /api/me and the
mobile sync, subscription and release endpoints, over HTTPS for the hosts in stubs/hosts.
Users, subscriptions, profiles and the release come from a JSON data file (stubs/data.json by
default) that is read again on each request, so a run can edit it.
Usage: server.py DATA CERT KEY [PORT]"""
import hashlib, html, json, os, re, secrets, ssl, sys, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA, CERT, KEY = sys.argv[1:4]
PORT = int(sys.argv[4]) if len(sys.argv) > 4 else 443
sessions, tickets, acks = {}, {}, {}


def load():
    with open(DATA, encoding="utf-8") as f:
        return json.load(f)


def public(user):
    return {k: user[k] for k in ("id", "name", "email", "auth_method", "browser_login")}


def apk(release):
    return (f"AGE {release['version_name']} ({release['version_code']})\n".encode() * 200)[:4096]


class Handler(BaseHTTPRequestHandler):
    def user(self, data):
        cookie = self.headers.get("Cookie", "")
        token = dict(p.strip().split("=", 1) for p in cookie.split(";") if "=" in p).get("session")
        uid = sessions.get(token)
        return next((u for u in data["users"] if u["id"] == uid), None)

    def send(self, code, body, headers=()):
        raw = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/octet-stream" if isinstance(body, bytes) else "application/json")
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def login_cookie(self, user):
        token = secrets.token_hex(16)
        sessions[token] = user["id"]
        return ("Set-Cookie", f"session={token}; Path=/; Secure; HttpOnly")

    def do_GET(self):
        self.route("GET", None)

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length", 0) or 0))
        if self.path == "/login":
            return self.route("POST", raw)
        try:
            body = json.loads(raw or b"{}")
        except ValueError:
            return self.send(400, {"detail": "Неверный запрос"})
        self.route("POST", body)

    def route(self, method, body):
        data, path = load(), self.path
        user = self.user(data)
        if path == "/" and method == "GET":
            page = f"<p>Вы вошли как {html.escape(user['name'])}</p>" if user else (
                '<form method="post" action="/login"><input name="login"><input name="password" type="password">'
                '<button>Войти</button></form>')
            return self.send(200, f"<!doctype html><meta charset=utf-8><title>AGE</title>{page}".encode())
        if path == "/login" and method == "POST":
            form = urllib.parse.parse_qs(body.decode())
            match = next((u for u in data["users"] if [u["login"]] == form.get("login") and [u["password"]] == form.get("password")), None)
            if not match:
                return self.send(401, {"detail": "Неверный логин или пароль"})
            return self.send(303, b"", [("Location", "/"), self.login_cookie(match)])
        if path == "/api/mobile/releases/android":
            release = data.get("release")
            if not release:
                return self.send(200, {"protocol": 1, "available": False})
            code = release["version_code"]
            blob = apk(release)
            return self.send(200, {"protocol": 1, "available": True, "package_id": "com.melneno.network.preview",
                                   "version_code": code, "version_name": release["version_name"], "size": len(blob),
                                   "sha256": hashlib.sha256(blob).hexdigest(), "notes": release.get("notes", ""),
                                   "min_sdk": release["min_sdk"], "apk_path": f"/api/mobile/releases/android/apk/{code}"})
        if m := re.fullmatch(r"/api/mobile/releases/android/apk/(\d+)", path):
            release = data.get("release")
            if not release or int(m.group(1)) != release["version_code"]:
                return self.send(404, {"detail": "Версия не найдена"})
            return self.send(200, apk(release))
        if path == "/api/mobile/sync/bootstrap":
            return self.send(200, {"firebase": data.get("firebase")})
        if path == "/api/mobile/sync/migrate" and method == "POST":
            uid = tickets.pop(body.get("ticket"), None)
            target = next((u for u in data["users"] if u["id"] == uid), None)
            if not target:
                return self.send(400, {"detail": "Неверный билет переноса"})
            target["migrated"] = True
            return self.send(200, {"ok": True, "version": 4}, [self.login_cookie(target)])
        if not user:
            return self.send(401, {"detail": "Требуется вход"})
        if path == "/api/me":
            return self.send(200, public(user))
        if path == "/api/mobile/sync/check" and method == "POST":
            if "installation_id" not in body:
                return self.send(400, {"detail": "Не указана установка"})
            items = [{k: s[k] for k in ("key", "name", "status", "expires")} for s in user["subscriptions"]]
            state = json.dumps([user["subscriptions"], data.get("routing"), user.get("app_routes")], sort_keys=True)
            answer = {"revision": int(os.stat(DATA).st_mtime), "fingerprint": hashlib.sha256(state.encode()).hexdigest(),
                      "subscriptions": {"items": items}, "firebase": data.get("firebase"),
                      "routing_policy": dict(data.get("routing") or {}, stamp=hashlib.sha256(state.encode()).hexdigest()[:16],
                                             app_routes=user.get("app_routes"))}
            host = self.headers.get("Host", "").split(":")[0]
            if user.get("migrate_to") and user["migrate_to"] != host:
                ticket = secrets.token_hex(8)
                tickets[ticket] = user["id"]
                answer["migration"] = {"api_base": "https://" + user["migrate_to"], "ticket": ticket}
            return self.send(200, answer)
        if path == "/api/mobile/sync/ack" and method == "POST":
            acks[body.get("installation_id")] = body.get("revision")
            return self.send(200, {"ok": True})
        if m := re.fullmatch(r"/api/mobile/subscriptions/([A-Za-z0-9_-]+)/profiles", path):
            sub = next((s for s in user["subscriptions"] if s["key"] == m.group(1)), None)
            if not sub or method != "POST":
                return self.send(404, {"detail": "Подписка не найдена"})
            return self.send(200, {"profiles": sub["profiles"], "routing": sub.get("routing", "")})
        self.send(404, {"detail": "Не найдено"})


server = ThreadingHTTPServer(("localhost", PORT), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(CERT, KEY)
server.socket = context.wrap_socket(server.socket, server_side=True)
print(f"AGE server stand-in on port {PORT}", flush=True)
server.serve_forever()
