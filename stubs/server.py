#!/usr/bin/env python3
"""Stand-in server for the app's remote data: a small HTTP server on 127.0.0.1:8765.

It stands in for the podcast hosts and the Shoutcast-style radio that the playlists name:
  /feeds/<name>.xml  the podcast RSS feeds kept in stubs/feeds
  /audio/<name>.mp3  the audio files kept in stubs/audio
  /stream            a live stream that loops over stubs/audio, paced at BITRATE kbit/s
  /7.html            that stream's statistics, computed from the server's own state:
                     CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG
"""
import os
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = 8765
BITRATE = 32  # kbit/s, the rate the stand-in audio files are encoded at
MAX_LISTENERS = 32
CHUNK = BITRATE * 1000 // 8 // 4  # a quarter of a second of audio

lock = threading.Lock()
listeners = {}  # handler id -> client address
peak = 0
started = time.time()


def tracks():
    folder = os.path.join(HERE, "audio")
    return [os.path.join(folder, name) for name in sorted(os.listdir(folder)) if name.endswith(".mp3")]


def song_title(path):
    """The title of an ID3v1 tag, else the file name."""
    with open(path, "rb") as f:
        f.seek(-128, os.SEEK_END)
        tag = f.read(128)
    if tag[:3] == b"TAG":
        return tag[3:33].split(b"\0")[0].decode("latin-1").strip()
    return os.path.basename(path)


def on_air():
    """The track the radio is sending now and the byte offset in it: the radio runs on its own clock."""
    files = tracks()
    sizes = [os.path.getsize(p) for p in files]
    position = int((time.time() - started) * BITRATE * 1000 / 8) % sum(sizes)
    for path, size in zip(files, sizes):
        if position < size:
            return path, position
        position -= size


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def send_file(self, path, content_type):
        if not os.path.isfile(path):
            self.send_error(404)
            return
        with open(path, "rb") as f:
            body = f.read()
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command == "GET":
            self.wfile.write(body)

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        path = self.path.split("?")[0]
        name = os.path.basename(path)
        if path.startswith("/feeds/"):
            self.send_file(os.path.join(HERE, "feeds", name), "application/rss+xml")
        elif path.startswith("/audio/"):
            self.send_file(os.path.join(HERE, "audio", name), "audio/mpeg")
        elif path == "/7.html":
            self.stats()
        elif path in ("/stream", "/;"):
            self.stream()
        else:
            self.send_error(404)

    def stats(self):
        with lock:
            current = len(listeners)
            unique = len(set(listeners.values()))
        song = song_title(on_air()[0])
        body = ("<html><body>%d,%d,%d,%d,%d,%d,%s</body></html>"
                % (current, 1, peak, MAX_LISTENERS, unique, BITRATE, song)).encode("latin-1")
        self.send_response(200)
        self.send_header("Content-Type", "text/html")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def stream(self):
        global peak
        self.send_response(200)
        self.send_header("Content-Type", "audio/mpeg")
        self.send_header("icy-br", str(BITRATE))
        self.send_header("icy-name", "Wisin Radio")
        self.end_headers()
        if self.command != "GET":
            return
        key = id(self)
        with lock:
            listeners[key] = self.client_address[0]
            peak = max(peak, len(listeners))
        try:
            while True:
                path, offset = on_air()
                with open(path, "rb") as f:
                    f.seek(offset)
                    self.wfile.write(f.read(CHUNK))
                time.sleep(0.25)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            with lock:
                listeners.pop(key, None)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    server.daemon_threads = True
    print("stand-in server on http://127.0.0.1:%d" % PORT, file=sys.stderr)
    server.serve_forever()
