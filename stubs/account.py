"""Stand-in for the account and node-list service over HTTPS (port and nodes from account.json,
certificate from .run/). Register "mails" a random code into .run/mail/<e-mail>; confirm checks it
and creates the account and its VPN login in ocserv's password file; login checks the password;
servers lists the nodes to a valid token."""
import hashlib, json, os, re, secrets, ssl, subprocess, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RUN = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", ".run")
SETTINGS = json.load(open(os.path.join(RUN, "..", "stubs", "account.json"), encoding="utf-8"))
accounts, pending, tokens, lock = {}, {}, {}, threading.Lock()


def digest(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode(), salt, 100_000)


def session(email):
    token = secrets.token_hex(16)
    tokens[token] = email
    return 200, {"token": token, "email": email, "username": accounts[email]["username"]}


def register(email, password, code):
    if not re.fullmatch(r"[^@\s/]+@[^@\s/]+", email) or len(password) < 6:
        return 400, {"error": "нужен e-mail и пароль не короче 6 знаков"}
    if email in accounts:
        return 409, {"error": "этот e-mail уже зарегистрирован"}
    pending[email] = f"{secrets.randbelow(10**6):06d}"
    with open(os.path.join(RUN, "mail", email), "w") as mail:
        mail.write(pending[email] + "\n")
    return 200, {}


def confirm(email, password, code):
    if not code or pending.get(email) != code:
        return 400, {"error": "неверный код"}
    del pending[email]
    username = (re.sub(r"[^a-z0-9]", "", email.split("@")[0]) or "user") + str(len(accounts) + 1)
    crypt = subprocess.run(["openssl", "passwd", "-5", "-stdin"], input=password, capture_output=True,
                           text=True, check=True).stdout.strip()
    with open(os.path.join(RUN, "passwd"), "a") as passwd:
        passwd.write(f"{username}:*:{crypt}\n")
    salt = os.urandom(16)
    accounts[email] = {"username": username, "salt": salt, "hash": digest(password, salt)}
    return session(email)


def login(email, password, code):
    account = accounts.get(email)
    if not account or digest(password, account["salt"]) != account["hash"]:
        return 401, {"error": "неверный e-mail или пароль"}
    return session(email)


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path != "/v1/app/servers":
            return self.reply(404, {"error": "нет такого адреса"})
        if self.headers.get("Authorization", "").removeprefix("Bearer ") not in tokens:
            return self.reply(401, {"error": "нужен вход"})
        self.reply(200, {"servers": SETTINGS["nodes"]})

    def do_POST(self):
        call = {"/v1/app/register": register, "/v1/app/confirm": confirm, "/v1/app/login": login}.get(self.path)
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if not call:
            return self.reply(404, {"error": "нет такого адреса"})
        with lock:
            self.reply(*call(str(body.get("email", "")).strip().lower(), str(body.get("password", "")),
                             str(body.get("code", "")).strip()))


server = ThreadingHTTPServer(("localhost", SETTINGS["port"]), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(os.path.join(RUN, "server.pem"), os.path.join(RUN, "server.key"))
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
