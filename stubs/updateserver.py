#!/usr/bin/env python3
"""Stand-in for the app's update server (updates.example in Version and UpdateManager).

Alpha/beta builds of the app read https://updates.example/android/version.txt, the version line
of the newest build, and offer https://updates.example/android/client.apk when it differs from
their own.  This plain stand-in (Python 3, standard library only) serves that file over HTTPS
with the self-signed certificate stubs/videosystem-cert.pem, which names updates.example (the
test JVM trusts it through stubs/stand-ins-truststore.p12, see README);
the file's content is a setting, --version.  The app reaches it by name: point updates.example
at --host with the JVM setting -Djdk.net.hosts.file=FILE (see README).  Port 443 needs root.

    python3 stubs/updateserver.py --host 127.0.0.21 --version android-1.1-beta

It prints "listening on ..." and then one line per request.  Standard input: "version TEXT"
changes the file's content, "quit" stops the program.
"""

import argparse
import os
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
VERSION_PATH = "/android/version.txt"


def say(line):
    print(line, flush=True)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == VERSION_PATH:
            code, body = 200, (self.server.version + "\n").encode()
        else:
            code, body = 404, b"not found\n"
        say("GET %s -> %d %s" % (self.path, code, body.decode().strip()))
        self.send_response(code)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        pass


class Server(ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True

    def handle_error(self, request, client_address):
        if not isinstance(sys.exc_info()[1], (ssl.SSLError, OSError)):
            super().handle_error(request, client_address)


def main():
    p = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    p.add_argument("--host", default="127.0.0.1", help="address to listen on (default 127.0.0.1)")
    p.add_argument("--port", type=int, default=443, help="port (default 443, as the app's URL)")
    p.add_argument("--cert", default=os.path.join(HERE, "videosystem-cert.pem"), help="TLS certificate (PEM)")
    p.add_argument("--key", default=os.path.join(HERE, "videosystem-key.pem"), help="TLS key (PEM)")
    p.add_argument("--version", default="android-1.0-beta", help="content of the version file (default %(default)s)")
    args = p.parse_args()

    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    server = Server((args.host, args.port), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.version = args.version
    threading.Thread(target=server.serve_forever, daemon=True).start()
    say("listening on https://%s:%d%s (version %s)" % (args.host, args.port, VERSION_PATH, server.version))
    try:
        for line in sys.stdin:
            words = line.split(None, 1)
            if words and words[0] == "version" and len(words) > 1:
                server.version = words[1].strip()
                say("version %s" % server.version)
            elif words and words[0] == "quit":
                break
        else:
            threading.Event().wait()
    except KeyboardInterrupt:
        pass
    server.shutdown()
    server.server_close()


if __name__ == "__main__":
    main()
