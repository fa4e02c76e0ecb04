#!/usr/bin/env python3
"""Stand-in for the app's log service (splunk-tenant.example:8089 in StormHTTPClient).

The app's Log posts batches of log lines to
https://splunk-tenant.example:8089/services/receivers/simple?sourcetype=..&index=..&host=..&source=..
with a basic auth header, one line per event in the body.  This plain stand-in (Python 3,
standard library only) takes those POSTs over HTTPS with the self-signed certificate
stubs/videosystem-cert.pem, which names splunk-tenant.example (the test JVM trusts it through
stubs/stand-ins-truststore.p12, see README), and prints what it got; it
answers with what it counted.  The app reaches it by name: point splunk-tenant.example at
--host with the JVM setting -Djdk.net.hosts.file=FILE (see README).

    python3 stubs/logservice.py --host 127.0.0.21

Per POST it prints "POST PATH", "param NAME=VALUE" for each query parameter, "auth HEADER"
(the Authorization header as sent), "line TEXT" per body line and "end N lines".
Standard input: "quit" stops the program.
"""

import argparse
import os
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
PRINT_LOCK = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        url = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8", "replace")
        lines = [line for line in body.splitlines() if line]
        out = ["POST %s" % url.path]
        out += ["param %s=%s" % pair for pair in parse_qsl(url.query, keep_blank_values=True)]
        out.append("auth %s" % self.headers.get("Authorization", "(none)"))
        out += ["line %s" % line for line in lines]
        out.append("end %d lines" % len(lines))
        with PRINT_LOCK:
            print("\n".join(out), flush=True)
        reply = ('{"lines": %d, "bytes": %d}\n' % (len(lines), len(body.encode()))).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)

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
    p.add_argument("--port", type=int, default=8089, help="port (default 8089, as the app's URL)")
    p.add_argument("--cert", default=os.path.join(HERE, "videosystem-cert.pem"), help="TLS certificate (PEM)")
    p.add_argument("--key", default=os.path.join(HERE, "videosystem-key.pem"), help="TLS key (PEM)")
    args = p.parse_args()

    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    server = Server((args.host, args.port), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    threading.Thread(target=server.serve_forever, daemon=True).start()
    print("listening on https://%s:%d/services/receivers/simple" % (args.host, args.port), flush=True)
    try:
        for line in sys.stdin:
            if line.strip() == "quit":
                break
        else:
            threading.Event().wait()
    except KeyboardInterrupt:
        pass
    server.shutdown()
    server.server_close()


if __name__ == "__main__":
    main()
