#!/usr/bin/env python3
"""Stand-in for the maker's cross-promotion ad server, which is not rebuilt here: a plain HTTP
server on this machine that answers the three forms that MainActivity posts.

  getad.php                packagename, adtype: {"success": 1, "data": [...]} with the ads that
                           the ads file lists (their icons served from icons/), or success 0
                           when it lists none
  updatecount.php          frompackagename, clickedpackagename: counts a click for that package
  updatedownloadcount.php  packagename: counts a download for that package

Each count is kept in memory, printed as it changes and answered as {"success": 1, "count": n}.
Usage: python3 stubs/adserver/adserver.py [port, 8765 by default, 0 for any free one] [ads file]
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
ADS_FILE = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "ads.json")
counts = {"updatecount.php": {}, "updatedownloadcount.php": {}}
counted_field = {"updatecount.php": "clickedpackagename", "updatedownloadcount.php": "packagename"}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        form = {key: values[0] for key, values in parse_qs(body).items()}
        page = self.path.lstrip("/")
        if page == "getad.php":
            with open(ADS_FILE) as f:
                ads = json.load(f)
            base = "http://%s/" % self.headers["Host"]
            data = [dict(ad, app_icon=base + ad["app_icon"]) for ad in ads]
            answer = {"success": 1 if data else 0, "data": data}
        elif page in counts:
            package = form.get(counted_field[page], "")
            table = counts[page]
            table[package] = table.get(package, 0) + 1
            print("%s %s %d" % (page, package, table[package]), flush=True)
            answer = {"success": 1, "count": table[package]}
        else:
            return self.send_error(404)
        self.reply(json.dumps(answer).encode(), "application/json")

    def do_GET(self):
        icons = os.path.join(HERE, "icons")
        path = os.path.normpath(os.path.join(HERE, self.path.lstrip("/")))
        if not path.startswith(icons + os.sep) or not os.path.isfile(path):
            return self.send_error(404)
        with open(path, "rb") as f:
            self.reply(f.read(), "image/png")

    def reply(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("localhost", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler)
    print("adserver listening on http://localhost:%d/" % server.server_port, flush=True)
    server.serve_forever()
