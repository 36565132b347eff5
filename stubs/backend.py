#!/usr/bin/env python3
"""Stand-in for Meldatia's backend: serves its protocol from FOLDER. Usage: backend.py [FOLDER]"""
import hashlib, json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

FOLDER = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), "plugins")
PORT = 8765  # the port of the manifest's backend_url


class Handler(BaseHTTPRequestHandler):
    def reply(self, status=200, data=b"", value=None):
        data = data if value is None else json.dumps(value, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        path = url.path.strip("/").split("/") + [""]
        catalog = json.load(open(os.path.join(FOLDER, "catalog.json"), encoding="utf-8"))
        plugins = {p["slug"]: p for p in catalog["plugins"]}
        files = [p["file"] for p in catalog["plugins"]]
        if path == ["plugins", ""]:
            keys = ("slug", "name", "version", "recommended", "stable")
            self.reply(value=[{k: p[k] for k in keys} for p in plugins.values()])
        elif path[0] == "plugins" and path[2:] == ["download", ""] and path[1] in plugins:
            plugin = plugins[path[1]]
            data = open(os.path.join(FOLDER, plugin["file"]), "rb").read()
            print("download", plugin["slug"], "device", query["deviceId"][0], flush=True)
            self.reply(value={"url": "http://%s/files/%s" % (self.headers["Host"], plugin["file"]),
                              "fileHash": hashlib.sha256(data).hexdigest(), "fileSize": len(data),
                              "releaseVersion": plugin["releaseVersion"]})
        elif path[0] == "files" and path[1] in files:
            self.reply(data=open(os.path.join(FOLDER, path[1]), "rb").read())
        elif path == ["app", "update", ""]:
            app = catalog["app"]
            has_update = app["versionCode"] > int(query["versionCode"][0])
            self.reply(value={"hasUpdate": has_update, "versionName": app["versionName"]})
        else:
            self.reply(404)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.path.strip("/") != "app/start":
            return self.reply(404)
        print("start device", json.loads(body)["deviceId"], flush=True)
        self.reply(204)


server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
print("backend stand-in serving", FOLDER, "on port", PORT, flush=True)
server.serve_forever()
