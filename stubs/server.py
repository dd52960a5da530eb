#!/usr/bin/env python3
"""Stand-in for the app's backend: HTTPS on localhost with stubs/key.pem and src/main/res/raw/ca.pem,
state in memory. Paid checks always answer unpaid: a VIP code or day key is refused, nobody is a member."""
import argparse, base64, hashlib, hmac, json, os, secrets, ssl, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
SECRET = secrets.token_bytes(32)  # signs the access tokens
rooms = {}  # room_id -> {tier, name, password}
online = {}  # room -> names given a token for it
locs = {}  # (room, name) -> (lat, lng)


def b64(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def access_token(room, name):
    """A JWT (HS256) naming the participant and the room it may join."""
    head = b64(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
    claims = b64(json.dumps({"sub": name, "name": name, "video": {"room": room, "roomJoin": True}}).encode())
    sig = hmac.new(SECRET, f"{head}.{claims}".encode(), hashlib.sha256).digest()
    return f"{head}.{claims}.{b64(sig)}"


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, obj):
        data = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/token":
            room, name = q.get("room", ""), q.get("name", "")
            if not room or not name:
                return self.reply(400, {"error": "room and name are required"})
            if q.get("code") or q.get("dk"):
                return self.reply(403, {"error": "not a paid member"})
            online.setdefault(room, set()).add(name)
            return self.reply(200, {"token": access_token(room, name), "url": ARGS.livekit})
        if url.path == "/api/rooms":
            tier = q.get("tier", "normal")
            return self.reply(200, {"rooms": [
                {"room_id": rid, "name": r["name"], "has_password": bool(r["password"]),
                 "online": len(online.get(rid, ())), "max": 5}
                for rid, r in rooms.items() if r["tier"] == tier]})
        if url.path == "/api/daykey":
            return self.reply(403, {"error": "day key not valid"})
        self.reply(404, {"error": "not found"})

    def do_POST(self):
        j = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if self.path == "/api/vip/verify":
            return self.reply(200, {"valid": False})
        if self.path == "/api/room/create":
            if j.get("code"):
                return self.reply(403, {"error": "not a paid member"})
            rid = j.get("room_id") or secrets.token_hex(3)
            if rid in rooms:
                return self.reply(409, {"error": "room id taken"})
            rooms[rid] = {"tier": j.get("tier", "normal"), "name": j.get("name", ""), "password": j.get("password", "")}
            return self.reply(200, {"room_id": rid})
        if self.path == "/api/loc":
            locs[(j.get("room"), j.get("name"))] = (j.get("lat"), j.get("lng"))
            return self.reply(200, {"member": False})
        if self.path == "/api/sos":
            print("SOS", json.dumps(j, ensure_ascii=False), file=sys.stderr, flush=True)
            return self.reply(200, {"ok": True})
        self.reply(404, {"error": "not found"})


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8443)
    ap.add_argument("--livekit", default="ws://localhost:7880")
    ARGS = ap.parse_args()
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(os.path.join(HERE, "../src/main/res/raw/ca.pem"), os.path.join(HERE, "key.pem"))
    httpd = ThreadingHTTPServer(("localhost", ARGS.port), Handler)
    httpd.socket = tls.wrap_socket(httpd.socket, server_side=True)
    print(f"backend on https://localhost:{ARGS.port}", flush=True)
    httpd.serve_forever()
