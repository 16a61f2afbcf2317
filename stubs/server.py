# Stand-in for the sign-in backend: POST /login without a code prints a new one (VERIFY_CODE fixes it) and
# answers 202; with it, 200 and a token. GET serves the files beside this script.
import http.server, os, random, urllib.parse

os.chdir(os.path.dirname(os.path.abspath(__file__)))
codes = {}


class Handler(http.server.SimpleHTTPRequestHandler):
    def do_POST(self):
        form = urllib.parse.parse_qs(self.rfile.read(int(self.headers["Content-Length"])).decode())
        user, password, code = (form.get(key, [""])[0] for key in ("username", "password", "code"))
        status, body = 401, b""
        if not user or not password:
            status = 400
        elif not code:
            codes[user] = os.environ.get("VERIFY_CODE") or str(random.randint(10000, 99999))
            print(f"code {codes[user]} for {user} ({self.headers['User-Agent']})", flush=True)
            status = 202
        elif code == codes.get(user):
            status, body = 200, os.urandom(16).hex().encode()
        self.send_response(status)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


http.server.ThreadingHTTPServer(("localhost", 8080), Handler).serve_forever()
