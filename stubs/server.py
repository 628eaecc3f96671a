#!/usr/bin/env python3
"""Stand-ins for the streaming service's servers, which can't be reached from here.

One HTTPS server on 127.0.0.1:443 (stubs/hosts points the service's hosts here) plays three parts:
- the guide server: the A-Z guide for a bearer JWT with a "prof" claim, built from channels.json,
  and the channels' logos (logos/);
- the stream-auth server: checks the bearer JWT and that subscriber_id is its "prof" claim, reads the
  channel from "qvt", and answers with a token of its own for that channel and the URL of an HLS
  playlist that it serves;
- the licence proxy, a plain stand-in and no DRM licence service: checks the token that it issued and
  the Channel-Id, and answers with the SHA-256 of the request's message bytes.
At start it makes a throwaway certificate for those hosts and a trust store holding it (stubs/run/).
"""
import base64, hashlib, hmac, http.server, json, os, re, secrets, ssl, subprocess

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, "run")
GUIDE, AUTH = "https://p-cmwnext.movetv.com", "https://p-streamauth.movetv.com"
SECRET = secrets.token_bytes(32)
with open(os.path.join(HERE, "channels.json")) as f:
    CHANNELS = json.load(f)


def b64(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def unb64(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


def signed(head_and_payload):
    return b64(hmac.new(SECRET, head_and_payload.encode(), hashlib.sha256).digest())


def issue(channel):
    head_and_payload = b64(b'{"alg":"HS256","typ":"JWT"}') + "." + b64(json.dumps({"channel": channel}).encode())
    return head_and_payload + "." + signed(head_and_payload)


def issued_channel(token):
    head_and_payload, _, signature = token.rpartition(".")
    if head_and_payload and hmac.compare_digest(signature, signed(head_and_payload)):
        return json.loads(unb64(head_and_payload.split(".")[1]))["channel"]


class Handler(http.server.BaseHTTPRequestHandler):
    def reply(self, code, body=b"", kind="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def bearer(self):
        return self.headers.get("Authorization", "").removeprefix("Bearer ")

    def profile(self):
        """The "prof" claim of the bearer JWT, or None."""
        try:
            return json.loads(unb64(self.bearer().split(".")[1])).get("prof")
        except (IndexError, ValueError, AttributeError):
            return None

    def do_GET(self):
        path = self.path.split("?")[0]
        playlist = re.fullmatch(r"/playlist/(\w+)/(master|media)\.m3u8", path)
        logo = re.fullmatch(r"/logos/(\w+\.png)", path)
        if path == "/pres/grid_guide_a_z":
            if self.profile() is None:
                return self.reply(401)
            tiles = [{"title": c["title"], "href": f"{GUIDE}/channels/{c['code']}",
                      "images": [{"url": f"{GUIDE}/logos/{c['code']}.png", "image_type": "logo"}],
                      "focus_row_background_color": c["color"],
                      "actions": {"DETAIL_VIEW": {"url": f"{GUIDE}/channels/{c['code']}/detail"}}} for c in CHANNELS]
            self.reply(200, json.dumps({"special_ribbons": [{"tiles": tiles}]}).encode())
        elif logo and os.path.exists(os.path.join(HERE, "logos", logo.group(1))):
            with open(os.path.join(HERE, "logos", logo.group(1)), "rb") as f:
                self.reply(200, f.read(), "image/png")
        elif playlist:
            text = ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nmedia.m3u8\n"
                    if playlist.group(2) == "master" else
                    "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-ENDLIST\n")
            self.reply(200, text.encode(), "application/vnd.apple.mpegurl")
        else:
            self.reply(404)

    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            return self.reply(400)
        if self.path == "/stream/auth":
            channel = re.search(r"/channels/(\w+)/", str(body.get("qvt")))
            if self.profile() is None or body.get("subscriber_id") != self.profile() or not channel:
                return self.reply(403)
            code = channel.group(1)
            self.reply(200, json.dumps({"jwt": issue(code), "m3u8_url": f"{AUTH}/playlist/{code}/master.m3u8"}).encode())
        elif self.path == "/widevine/proxy":
            message = body.get("message")
            if issued_channel(self.bearer()) != self.headers.get("Channel-Id"):
                return self.reply(403)
            if not isinstance(message, list) or not all(isinstance(b, int) and 0 <= b <= 255 for b in message):
                return self.reply(400)
            self.reply(200, hashlib.sha256(bytes(message)).digest(), "application/octet-stream")
        else:
            self.reply(404)


def certificate():
    os.makedirs(RUN, exist_ok=True)
    cert, key, trust = (os.path.join(RUN, name) for name in ("cert.pem", "key.pem", "trust.p12"))
    hosts = ",".join("DNS:" + host for host in open(os.path.join(HERE, "hosts")).read().split()[1:])
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-subj", "/CN=stubs",
                    "-addext", "subjectAltName=" + hosts, "-keyout", key, "-out", cert], check=True, capture_output=True)
    if os.path.exists(trust):
        os.remove(trust)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stubs", "-file", cert, "-keystore", trust,
                    "-storetype", "PKCS12", "-storepass", "stubs-trust"], check=True, capture_output=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    return context


if __name__ == "__main__":
    context = certificate()  # before the port opens, so that stubs/start never finds an old trust store
    server = http.server.ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
