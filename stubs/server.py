#!/usr/bin/env python3
"""Stand-in server, not the real one: it serves on 127.0.0.1 what the app calls of its two servers.

- /api/auth/...: sign-in (a plain stand-in: accounts, codes and tokens in memory, the six-digit
  sign-up code printed on this console in place of an e-mail) and library sync (a working
  replacement: one library per account with a revision, a write with an old revision refused).
- /downloads/app-release.json: the release manifest kept beside this file.

Usage: python3 stubs/server.py [port]   (default 18765; prints "listening PORT" once it serves)
"""
import json
import os
import secrets
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MANIFEST = os.path.join(os.path.dirname(os.path.abspath(__file__)), "app-release.json")
lock = threading.Lock()
accounts = {}    # email -> {"id", "email", "password", "nickname"}
challenges = {}  # challenge -> (email, password, code)
tokens = {}      # token -> email
libraries = {}   # user id -> {"revision", "library"}
guests = {}      # guest id -> last report


class Failure(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def session(account):
    token = secrets.token_hex(16)
    tokens[token] = account["email"]
    return {"token": token, "user": user(account)}


def user(account):
    return {"id": account["id"], "email": account["email"], "nickname": account["nickname"]}


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}") if length else {}

    def account(self):
        bearer = self.headers.get("Authorization", "")[len("Bearer "):]
        email = tokens.get(bearer)
        if email is None or email not in accounts:
            raise Failure(401, "Sign in again.")
        return accounts[email], bearer

    def handle_any(self, method):
        if method == "GET" and self.path == "/downloads/app-release.json":
            with open(MANIFEST, "rb") as f:
                return self.send(200, json.load(f))
        if not self.path.startswith("/api/auth/"):
            return self.send(404, {"error": "Not found."})
        name = self.path[len("/api/auth/"):]
        try:
            body = self.body()
            with lock:
                self.send(200, self.route(method, name, body))
        except Failure as failure:
            self.send(failure.status, {"error": str(failure)})
        except (ValueError, KeyError, TypeError):
            self.send(400, {"error": "Bad request."})

    def route(self, method, name, body):
        if (method, name) == ("POST", "request-code"):
            email = body["email"]
            if email in accounts:
                raise Failure(409, "This email is already registered.")
            challenge, code = uuid.uuid4().hex, "%06d" % secrets.randbelow(1000000)
            challenges[challenge] = (email, body["password"], code)
            print("code %s %s" % (email, code), flush=True)
            return {"challenge": challenge}
        if (method, name) == ("POST", "register"):
            if challenges.get(body["challenge"]) != (body["email"], body["password"], body["code"]):
                raise Failure(400, "The code is not correct.")
            if body["email"] in accounts:
                raise Failure(409, "This email is already registered.")
            del challenges[body["challenge"]]
            account = {"id": str(uuid.uuid4()).upper(), "email": body["email"], "password": body["password"], "nickname": body.get("nickname", "")}
            accounts[account["email"]] = account
            return session(account)
        if (method, name) == ("POST", "login"):
            account = accounts.get(body["email"])
            if account is None or account["password"] != body["password"]:
                raise Failure(401, "Wrong email or password.")
            return session(account)
        if (method, name) == ("POST", "guest"):
            guests[body["id"]] = body
            return {}
        account, bearer = self.account()
        if (method, name) == ("POST", "me"):
            account["nickname"] = body["nickname"]
            return {"user": user(account)}
        if (method, name) == ("POST", "logout"):
            del tokens[bearer]
            return {}
        if (method, name) == ("DELETE", "account"):
            if body["email"] != account["email"] or body["password"] != account["password"]:
                raise Failure(401, "Wrong email or password.")
            del accounts[account["email"]]
            libraries.pop(account["id"], None)
            for token in [t for t, e in tokens.items() if e == account["email"]]:
                del tokens[token]
            return {}
        stored = libraries.setdefault(account["id"], {"revision": 0, "library": {"terms": [], "groups": []}})
        if (method, name) == ("GET", "library"):
            return stored
        if (method, name) == ("POST", "library"):
            if body["revision"] != stored["revision"]:
                raise Failure(409, "The library changed on the server. Sync again.")
            stored["revision"] += 1
            stored["library"] = body["library"]
            return {"revision": stored["revision"]}
        raise Failure(404, "Not found.")

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_DELETE(self):
        self.handle_any("DELETE")

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 18765), Handler)
    print("listening %d" % server.server_address[1], flush=True)
    server.serve_forever()
