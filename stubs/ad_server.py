#!/usr/bin/env python3
"""Stand-in for the ad server that the SDK calls (api_sdk/ver2/*.php); an ad service, not rebuilt.

It answers every endpoint of AdSyncApiService from a JSON data file read at start, and prints
what each endpoint that only takes a report is sent. "{base}" in the data stands for this
server's URL; the data's "result" (true when absent) is every answer's result flag.
Usage: ad_server.py DATA.json PORT
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

data_file, port = sys.argv[1], int(sys.argv[2])
base = "http://127.0.0.1:%d/" % port
with open(data_file, encoding="utf-8") as f:
    data = json.loads(f.read().replace("{base}", base))


def result(**fields):
    return dict(result=data.get("result", True), resultCode=data["resultCode"], resultMesg=data["resultMesg"], resultOpen=data["resultOpen"], **fields)


# The endpoints whose answers carry only the base result fields.
REPORTS = ("set_packages", "set_cpi_done", "get_checking", "get_ad_vungle", "set_ad_vungle", "get_point",
           "set_point", "app_started", "app_action_completed", "get_key")


def answer(endpoint, params):
    if endpoint == "get_packages":
        return result(data=data["packages"], packageNum=data["packageNum"])
    if endpoint in REPORTS:
        print(endpoint, " ".join("%s=%s" % (k, v[0]) for k, v in sorted(params.items())), flush=True)
        return result()
    if endpoint == "get_ads":
        return result(adList=data["ads"], bannerList=data["banners"], completeList=data["completed"],
                      savePoint=data["savePoint"], pointName=data["pointName"], csUrl=data["csUrl"])
    if endpoint == "get_integrity_token":
        return result(deviceIntegrity=data["deviceIntegrity"])
    return None


class Handler(BaseHTTPRequestHandler):
    def reply(self, query):
        url = urlparse(self.path)
        endpoint = url.path.rsplit("/", 1)[-1].replace(".php", "")
        params = parse_qs(url.query)
        params.update(parse_qs(query, keep_blank_values=True))
        body = answer(endpoint, params)
        if body is None:
            self.send_error(404)
            return
        raw = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def do_GET(self):
        self.reply("")

    def do_POST(self):
        self.reply(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8"))

    def log_message(self, *args):
        pass


print("ad server stand-in listening on", base, "with", data_file, flush=True)
HTTPServer(("127.0.0.1", port), Handler).serve_forever()
