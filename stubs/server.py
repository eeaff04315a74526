#!/usr/bin/env python3
"""Stand-in for the app's server, for trying the client on a computer or emulator.

A plain stand-in: admission, packs and answers are kept in memory, and the answering model and
speech synthesis are not rebuilt. An answer is a short text made from the question and its
context, voiced by a tone whose length follows the text.

    python3 stubs/server.py [--port 8765] [--pack FILE.zip]

The administrator approves a device with
    curl -X POST http://127.0.0.1:8765/admin/devices/<code>/approved
"""
import argparse
import hashlib
import io
import json
import math
import random
import struct
import sys
import threading
import wave
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

STATES = ("approved", "rejected", "revoked")
lock = threading.Lock()
devices = {}  # installation id -> {"code", "state"}
packs = {}  # sha256 -> zip bytes
replies = {}  # question id -> (text, wav bytes)
source = {"hash": None, "stories": [], "audio": {}}  # the pack given with --pack


def keep_pack(data):
    digest = hashlib.sha256(data).hexdigest()
    packs[digest] = data
    return digest


def build_pack(stories):
    """Same stories give the same bytes: fixed dates, stable order, sorted keys."""
    buffer = io.BytesIO()
    with zipfile.ZipFile(buffer, "w") as archive:
        def add(name, data):
            info = zipfile.ZipInfo(name, date_time=(1980, 1, 1, 0, 0, 0))
            info.compress_type = zipfile.ZIP_DEFLATED
            archive.writestr(info, data)
        manifest = {"schema_version": 1, "stories": stories}
        add("manifest.json", json.dumps(manifest, ensure_ascii=False, sort_keys=True).encode())
        for digest in sorted({story["audio_sha256"] for story in stories}):
            add("audio/" + digest, source["audio"]["audio/" + digest])
    return buffer.getvalue()


def distance(lat1, lon1, lat2, lon2):
    """Haversine distance in metres."""
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(a))


def tone(seconds, rate=16000):
    """A 440 Hz tone as 16 kHz mono 16-bit WAV."""
    frames = b"".join(
        struct.pack("<h", int(8000 * math.sin(2 * math.pi * 440 * i / rate))) for i in range(int(seconds * rate))
    )
    buffer = io.BytesIO()
    with wave.open(buffer, "wb") as out:
        out.setnchannels(1)
        out.setsampwidth(2)
        out.setframerate(rate)
        out.writeframes(frames)
    return buffer.getvalue()


def answer(question, context):
    history = json.loads(context) if isinstance(context, str) else context
    text = "Ответ на вопрос «%s»." % question.strip()
    earlier = [row["content"] for row in history if row.get("role") == "user"]
    if earlier:
        text += " До этого было сообщений: %d, последний вопрос: «%s»." % (len(history), earlier[-1])
    return text


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body=b"", kind="text/plain; charset=utf-8"):
        if isinstance(body, dict):
            body, kind = json.dumps(body, ensure_ascii=False), "application/json; charset=utf-8"
        if isinstance(body, str):
            body = body.encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if status != 204:
            self.wfile.write(body)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}")

    def approved(self):
        device = devices.get(self.headers.get("X-Installation-Id"))
        if device and device["state"] == "approved":
            return True
        self.send(403, "Устройство не одобрено")
        return False

    def do_GET(self):
        self.handle_safely(self.get)

    def do_POST(self):
        self.handle_safely(self.post)

    def handle_safely(self, route):
        parts = urlsplit(self.path)
        try:
            with lock:
                route(parts.path.strip("/").split("/"), parse_qs(parts.query))
        except (ValueError, KeyError, TypeError, AttributeError):
            self.send(400, "Неверный запрос")

    def get(self, path, query):
        if not self.approved():
            return
        if path == ["packs", "all"]:
            if source["hash"] is None:
                self.send(404, "На сервере нет пакета")
            else:
                self.send(200, {"sha256": source["hash"]})
        elif path == ["packs", "nearby"]:
            latitude, longitude = float(query["latitude"][0]), float(query["longitude"][0])
            near = [story for story in source["stories"] if "place" in story and distance(
                latitude, longitude, story["place"]["latitude"], story["place"]["longitude"]) <= 30000]
            if near:
                self.send(200, {"sha256": keep_pack(build_pack(near))})
            else:
                self.send(204)
        elif len(path) == 2 and path[0] == "packs" and path[1] in packs:
            self.send(200, packs[path[1]], "application/zip")
        elif len(path) == 2 and path[0] == "replies" and path[1] in replies:
            self.send(200, replies[path[1]][1], "audio/wav")
        else:
            self.send(404, "Не найдено")

    def post(self, path, query):
        if len(path) == 4 and path[:2] == ["admin", "devices"]:
            device = next((row for row in devices.values() if row["code"] == path[2]), None)
            if device is None:
                self.send(404, "Неизвестный код")
            elif path[3] not in STATES:
                self.send(400, "Неверное состояние")
            else:
                device["state"] = path[3]
                self.send(200, device)
        elif path == ["devices"]:
            installation = self.headers.get("X-Installation-Id")
            if not installation:
                self.send(400, "Нет X-Installation-Id")
                return
            if installation not in devices:
                used = {row["code"] for row in devices.values()}
                code = "%06d" % random.randrange(10 ** 6)
                while code in used:
                    code = "%06d" % random.randrange(10 ** 6)
                devices[installation] = {"code": code, "state": "pending"}
            self.send(200, devices[installation])
        elif not self.approved():
            return
        elif path == ["questions"]:
            question = self.body()
            if question["id"] not in replies:
                text = answer(question["text"], question["context"])
                replies[question["id"]] = (text, tone(min(max(len(text) * 0.04, 0.3), 3.0)))
            text, audio = replies[question["id"]]
            digest = hashlib.sha256(audio).hexdigest()
            self.send(200, {"state": "ready", "text": text, "audio_sha256": digest, "audio_bytes": len(audio)})
        elif path == ["replies", "acknowledged"]:
            for question_id in self.body()["ids"]:
                replies.pop(question_id, None)
            self.send(204)
        else:
            self.send(404, "Не найдено")

    def log_message(self, format, *args):
        sys.stderr.write("%s\n" % (format % args))


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--pack", help="story pack .zip served as the whole pack")
    options = parser.parse_args()
    if options.pack:
        with open(options.pack, "rb") as file:
            data = file.read()
        with zipfile.ZipFile(io.BytesIO(data)) as archive:
            source["stories"] = json.loads(archive.read("manifest.json"))["stories"]
            source["audio"] = {name: archive.read(name) for name in archive.namelist() if name.startswith("audio/")}
        source["hash"] = keep_pack(data)
    server = ThreadingHTTPServer(("127.0.0.1", options.port), Handler)
    print("Listening on http://127.0.0.1:%d/" % options.port, file=sys.stderr)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
