#!/usr/bin/env python3
# Stand-in for the test engine's REST interface (a device, not rebuilt here), for MtsEngineBase.
# It listens on localhost:27080 (or the port given as the first argument), allocates tests,
# reports the link UP and transmit ready once the stream is configured, keeps the truespeed
# configuration, and after start-truespeed computes results from that configuration and the time
# since the start: the configured connections, each sending at MODEL_RATE_MBPS, established for
# the transmit time, then none. stop-truespeed stops the test; DELETE frees it.
import json
import re
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MODEL_RATE_MBPS = 100.0
tests = {}
next_id = [1]
lock = threading.Lock()


def results(test):
    config = test["truespeed"]
    if test["started"] is None:
        return {"iperf": {}}
    elapsed = (test["stopped"] or time.time()) - test["started"]
    running = test["stopped"] is None and elapsed < config.get("transmitTime", 0)
    connections = max(config.get("numberOfconnections", 0), 1)
    sent = min(elapsed, config.get("transmitTime", 0))
    rate = connections * MODEL_RATE_MBPS
    mss = config.get("tcpMaxSegmentSize") or 1460
    return {"iperf": {
        "throughputCur": rate if running else 0.0,
        "throughputAvg": rate if sent > 0 else 0.0,
        "throughputPeak": rate if sent > 0 else 0.0,
        "currentTxBytes": int(rate * 1e6 / 8) if running else 0,
        "totalTxBytes": int(rate * 1e6 / 8 * sent),
        "mss": mss,
        "mtu": mss + 40,
        "establishedConnections": connections if running else 0}}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body=None):
        data = json.dumps(body).encode() if body is not None else b""
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = json.loads(self.rfile.read(length) or b"null")
        path = self.path.replace("/restconf", "", 1)
        found = re.search(r"test=(\d+)", path)
        if path == "/operations/testengine:action":
            found = re.match(r"(\d+)$", body["testengine:input"]["test-id"])
        with lock:
            test = tests.get(int(found.group(1))) if found else None
            if found and test is None:
                return self.answer(404, {"error": "no test " + found.group(1)})
            if self.command == "PUT" and path == "/data/testengine:configs":
                return self.answer(204)
            if self.command == "POST" and path == "/data/testengine:tests/configs":
                body["id"] = next_id[0]
                next_id[0] += 1
                tests[body["id"]] = {"stream": None, "truespeed": {}, "started": None, "stopped": None}
                return self.answer(200, body)
            if self.command == "POST" and path == "/data/testengine:streams/configs":
                test = tests.get(body["testId"])
                return self.answer(200, body) if test else self.answer(404)
            if test is None:
                return self.answer(404)
            if self.command == "GET" and path.endswith("/stats") and "truespeed" in path:
                return self.answer(200, results(test))
            if self.command == "GET" and path.endswith("/stats"):
                return self.answer(200, {"linkStatus": "UP", "txReady": "YES" if test["stream"] else "NO"})
            if self.command == "PUT" and "/stream=" in path:
                test["stream"] = body
                return self.answer(204)
            if self.command == "PUT" and "truespeed" in path:
                test["truespeed"] = body["iperf"]
                return self.answer(204)
            if self.command == "POST" and "start-truespeed" in body["testengine:input"]:
                test["started"], test["stopped"] = time.time(), None
            elif self.command == "POST" and "stop-truespeed" in body["testengine:input"]:
                if test["started"] is not None and test["stopped"] is None:
                    test["stopped"] = time.time()
            elif self.command == "DELETE":
                del tests[int(found.group(1))]
            return self.answer(204)

    do_GET = do_PUT = do_POST = do_DELETE = handle_any


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 27080
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
