#!/usr/bin/env python3
"""Stand-in for a meeting-room video system's HTTPS/JSON "byod" API.

The phone app drives a video system at https://ADDRESS:443/byod (ADDRESS heard over
ultrasound).  That system is a server that commands other machines, so this is a plain
stand-in, not a rebuild of it: one Python 3 program, standard library only, that answers
every request the app's JsonRequestTranslator builds from its own state, in the shapes
JsonResponseTranslator and AltoEventRequest read.  Python 3.8+.

Start (port 443 needs root):
    python3 stubs/videosystem.py [options]
It prints, flushed:  "system NAME", "code CODE" and "token 7f000001CODE" (the whole
ultrasound token to give the app: 8 hex digits of the IPv4 address, then the code; the
app sends the code back as "token" in every request).  Then one line per request answered.

Protocol (all POST https://HOST:PORT/byod, body {"token", "sessionId", "request": {NAME: ARG}}):
    getSystemName          (no token)  -> result.systemName
    initConnection         token = code, else HTTP 403 -> result.systemInfo {sessionId, apiVersion
                           "4", snapshotUrl [ID] (and liveSnapshotUrl [TOKEN], historicSnapshotUrl-
                           Prefix [TOKEN] [ID] below API 4), tokenLifetimeSec, currentTokenTimeLeftSec,
                           presenting, softwareVersion, product, uri, BYODConnections, service flags}
    any other request      wrong token or sessionId -> HTTP 403
    getFeedbackEvents      long poll: [{"event": {...}}, ...] at once, or [] after --poll-hold s
    connectionKeepAlive    {"timeout": N}: session lives N s past the last request
    getCallStatus, dial, disconnect, disconnectAll, answerCall, rejectCall, dtmfSend,
    getMicMuteStatus, micMute, increaseVolume, decreaseVolume, setVolume, contactSearch,
    getServiceAvailability, presentImage, stopPresentation, getHistoricSnapshotIds,
    endConnection          -> {"status": "OK"|"ERROR", "result": {...}}
    GET snapshot URLs from the initConnection reply -> image/jpeg
Events: callStatusChanged, presentationStatus, liveSnapshotAvailable, micMuted,
audioVolume, serviceAvailabilityChanged.

Room-side commands on standard input, one a line (names/paths with spaces in quotes):
    call [NAME] ADDRESS        incoming call, ringing; nobody answers in --ring-timeout s -> gone
    hangup [CALLID]            the far end hangs up one call (default: all)
    present FILE.jpg [...]     start presenting; first slide now, the next every --slide-interval s,
                               each new slide raises liveSnapshotAvailable
    stop                       stop presenting
    callcontrol on|off         call control flag (serviceAvailabilityChanged)
    sharetoclient on|off       share-to-client flag (snapshots to the phone)
    sharefromclient on|off     share-from-client flag (presentImage from the phone)
    mute | unmute              microphone (micMuted)
    volume N                   0-100 (audioVolume)
    code [CODE]                new code (random when none; aaaa = disabled, 5555 = deactivated),
                               prints the new token line
    endsession                 end the app's sessions: their next request gets HTTP 403
    status                     print the state
    quit                       stop the program
"""

import argparse
import base64
import binascii
import datetime
import json
import os
import random
import secrets
import shlex
import socket
import ssl
import struct
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DISABLED_CODE = "aaaa"
DEACTIVATED_CODE = "5555"
# Requests allowed while call control is off are all but these.
CALL_CONTROL_REQUESTS = ("dial", "disconnect", "disconnectAll", "answerCall", "rejectCall", "dtmfSend")
DTMF_KEYS = "0123456789*#ABCD"


PRINT_LOCK = threading.Lock()


def say(line):
    with PRINT_LOCK:
        print(line, flush=True)


def log(line):
    say(datetime.datetime.now().strftime("%H:%M:%S ") + line)


def jpeg_size(data):
    """(width, height) from a JPEG's SOF marker, or None when data is not a JPEG."""
    if data[:2] != b"\xff\xd8":
        return None
    i = 2
    while i + 4 <= len(data):
        if data[i] != 0xFF:
            i += 1
            continue
        marker = data[i + 1]
        if marker == 0xFF:
            i += 1
            continue
        if marker in (0x01, 0xD8) or 0xD0 <= marker <= 0xD7:
            i += 2
            continue
        if marker == 0xD9:
            return None
        (length,) = struct.unpack(">H", data[i + 2:i + 4])
        if 0xC0 <= marker <= 0xCF and marker not in (0xC4, 0xC8, 0xCC):
            if i + 9 > len(data):
                return None
            height, width = struct.unpack(">HH", data[i + 5:i + 9])
            return width, height
        i += 2 + length
    return None


def onoff(flag):
    return "true" if flag else "false"


class Session:
    def __init__(self, session_id, token, info, peer):
        self.id = session_id
        self.token = token
        self.info = info
        self.peer = peer
        self.timeout = 120
        self.last_seen = time.monotonic()
        self.events = []
        self.poll_gen = 0
        self.ended = False


class Call:
    def __init__(self, call_id, status, name, address, incoming):
        self.id = call_id
        self.status = status
        self.name = name
        self.address = address
        self.incoming = incoming
        self.dtmf = ""


class Forbidden(Exception):
    pass


class VideoSystem:
    """The room's state; every access holds self.cond."""

    def __init__(self, args):
        self.args = args
        self.cond = threading.Condition()
        self.code = (args.code or self.new_code()).lower()
        self.code_time = time.monotonic()
        self.sessions = {}
        self.calls = {}
        self.next_call_id = 1
        self.muted = False
        self.volume = args.volume
        self.call_control = args.call_control == "on"
        self.share_to_client = args.share_to_client == "on"
        self.share_from_client = args.share_from_client == "on"
        self.presenting = False
        self.presenter = None          # "room" or "phone"
        self.images = {}               # snapshot id -> JPEG bytes
        self.next_image_id = 1
        self.current_image = None      # id shown now
        self.historic = []             # ids of the running presentation, oldest first
        self.slide_gen = 0
        self.presented_count = 0
        self.contacts = self.load_contacts(args.contacts)

    @staticmethod
    def new_code():
        while True:
            code = "%04x" % random.randrange(0x10000)
            if code not in (DISABLED_CODE, DEACTIVATED_CODE):
                return code

    @staticmethod
    def load_contacts(path):
        with open(path, encoding="utf-8") as f:
            data = json.load(f)
        entries = data["contacts"] if isinstance(data, dict) else data
        return [{"name": e["name"], "callAddresses": list(e["callAddresses"])} for e in entries]

    # ---- helpers (caller holds self.cond) ----

    def availability(self):
        if self.code == DISABLED_CODE:
            return "disabled"
        if self.code == DEACTIVATED_CODE:
            return "deactivated"
        return "available"

    def token_time_left(self):
        return max(0, int(self.args.token_lifetime - (time.monotonic() - self.code_time)))

    def expire_sessions(self):
        now = time.monotonic()
        for s in list(self.sessions.values()):
            if now - s.last_seen > s.timeout:
                self.end_session(s, "expired, no request for %d s" % s.timeout)

    def end_session(self, s, why):
        s.ended = True
        self.sessions.pop(s.id, None)
        self.cond.notify_all()
        log("session %s ended (%s)" % (s.id[:8], why))

    def event(self, body):
        for s in self.sessions.values():
            s.events.append({"event": body})
        self.cond.notify_all()

    def calls_changed(self, call):
        self.event({"callStatusChanged": {"callId": call.id, "callStatus": call.status}})

    def add_image(self, data):
        image_id = str(self.next_image_id)
        self.next_image_id += 1
        self.images[image_id] = data
        return image_id

    def set_presenting(self, presenting, presenter):
        self.presenter = presenter if presenting else None
        if not presenting:
            self.current_image = None
            self.historic = []
            self.slide_gen += 1
        if presenting != self.presenting:
            self.presenting = presenting
            self.event({"presentationStatus": {"presenting": presenting}})

    def show_slide(self, data, name):
        image_id = self.add_image(data)
        self.current_image = image_id
        self.historic.append(image_id)
        size = jpeg_size(data)
        log("room shows slide %s: %s (%s)" % (image_id, name, "%dx%d" % size if size else "?"))
        if self.share_to_client:
            # Below API 4 the event names no snapshot ({}): the app fetches liveSnapshotUrl and
            # compares the picture with the last one to tell whether the slide changed.
            self.event({"liveSnapshotAvailable": image_id if self.args.api_version >= 4 else {}})

    def active_calls(self):
        return [c for c in self.calls.values() if c.status != "Disconnecting"]

    def name_for(self, address):
        for c in self.contacts:
            if any(a.lower() == address.lower() for a in c["callAddresses"]):
                return c["name"]
        return address.split("@")[0]

    def remove_call(self, call, why):
        if self.calls.pop(call.id, None) is not None:
            call.status = "Disconnecting"
            log("call %s %s <%s> ended: %s" % (call.id, call.name, call.address, why))
            self.calls_changed(call)

    # ---- sessions ----

    def session_for(self, body):
        """The session a request names; Forbidden when token or sessionId is wrong."""
        self.expire_sessions()
        s = self.sessions.get(str(body.get("sessionId")))
        token = str(body.get("token", "")).lower()
        if s is None or s.ended:
            raise Forbidden("unknown session")
        if token != s.token and token != self.code:
            raise Forbidden("wrong token")
        s.token = token
        s.last_seen = time.monotonic()
        return s

    # ---- requests: each returns (http status, reply object, printed summary) ----

    def handle(self, name, arg, body, handler):
        if name == "getSystemName":
            return 200, ok({"systemName": self.args.name}), self.args.name
        if name == "initConnection":
            return self.init_connection(arg, body, handler)
        s = self.session_for(body)
        if name == "getFeedbackEvents":
            return self.feedback(s)
        if name in CALL_CONTROL_REQUESTS and not self.call_control:
            return 200, error("Call control is disabled"), "refused: call control off"
        method = getattr(self, "do_" + name, None)
        if method is None:
            return 400, error("Unknown request " + name), "unknown request"
        return method(s, arg)

    def init_connection(self, arg, body, handler):
        self.expire_sessions()
        token = str(body.get("token", "")).lower()
        if token != self.code:
            raise Forbidden("wrong token %r" % token)
        if self.availability() != "available":
            raise Forbidden("proximity " + self.availability())
        if len(self.sessions) >= self.args.max_connections:
            return 403, error("Connection count exceeded"), "refused: %d sessions" % len(self.sessions)
        arg = arg if isinstance(arg, dict) else {}
        s = Session(secrets.token_hex(16), token, arg, handler.client_address[0])
        self.sessions[s.id] = s
        base = "https://%s/byod" % handler.host_header()
        info = {
            "apiVersion": str(self.args.api_version),
            "sessionId": s.id,
            "snapshotUrl": "%s/snapshot/%s/[ID]" % (base, s.id),
            "tokenLifetimeSec": self.args.token_lifetime,
            "currentTokenTimeLeftSec": self.token_time_left(),
            "presenting": onoff(self.presenting),
            "softwareVersion": self.args.software_version,
            "product": self.args.product,
            "uri": self.args.uri,
            "BYODConnections": len(self.sessions),
            "serviceAvailability": self.availability(),
            "callControlEnabled": onoff(self.call_control),
            "contentShareToClientEnabled": onoff(self.share_to_client),
            "contentShareFromClientEnabled": onoff(self.share_from_client),
        }
        if self.args.api_version < 4:
            info["liveSnapshotUrl"] = "%s/live/[TOKEN]" % base
            info["historicSnapshotUrlPrefix"] = "%s/historic/[TOKEN]/[ID]" % base
        return 200, ok({"systemInfo": info}), "session %s for %r (%s, app %s)" % (
            s.id[:8], arg.get("displayName"), arg.get("deviceType"), arg.get("version"))

    def feedback(self, s):
        s.poll_gen += 1
        mine = s.poll_gen
        self.cond.notify_all()
        deadline = time.monotonic() + self.args.poll_hold
        while True:
            if s.ended:
                raise Forbidden("session ended")
            if s.poll_gen != mine:
                return 200, [], "superseded by a newer poll"
            if s.events:
                events, s.events = s.events, []
                s.last_seen = time.monotonic()
                return 200, events, ", ".join(next(iter(e["event"])) for e in events)
            left = deadline - time.monotonic()
            if left <= 0:
                s.last_seen = time.monotonic()
                return 200, [], "nothing in %g s" % self.args.poll_hold
            self.cond.wait(left)

    def do_connectionKeepAlive(self, s, arg):
        timeout = arg.get("timeout") if isinstance(arg, dict) else None
        if isinstance(timeout, int) and timeout > 0:
            s.timeout = timeout
        return 200, {"status": "OK"}, "session %s lives %d s" % (s.id[:8], s.timeout)

    def do_endConnection(self, s, arg):
        self.end_session(s, "endConnection")
        return 200, {"status": "OK"}, "session %s closed" % s.id[:8]

    def do_getCallStatus(self, s, arg):
        calls = [{"callId": c.id, "callStatus": c.status, "displayName": c.name, "callAddress": c.address}
                 for c in self.calls.values()]
        summary = "; ".join("%s %s %s" % (c.id, c.status, c.name) for c in self.calls.values()) or "no calls"
        return 200, ok({"callStatuses": calls, "maxNumberOfCalls": str(self.args.max_calls)}), summary

    def do_dial(self, s, arg):
        address = str(arg.get("callAddress", "") if isinstance(arg, dict) else "").strip()
        if not address:
            return 200, error("No call address"), "refused: no address"
        if len(self.active_calls()) >= self.args.max_calls:
            return 200, error("Max number of calls reached"), "refused: %d calls" % self.args.max_calls
        call = Call(str(self.next_call_id), "Connecting", self.name_for(address), address, False)
        self.next_call_id += 1
        self.calls[call.id] = call
        # No event while it connects: the app counts a dialled call as connecting until the next
        # call status it hears (isCallConnecting), which is the one for the connected call.
        timer = threading.Timer(self.args.connect_delay, self.connected, (call,))
        timer.daemon = True
        timer.start()
        return 200, ok({"callId": call.id}), "call %s to %s <%s> connecting" % (call.id, call.name, address)

    def connected(self, call):
        with self.cond:
            if self.calls.get(call.id) is call and call.status == "Connecting":
                call.status = "Connected"
                log("call %s %s <%s> connected" % (call.id, call.name, call.address))
                self.calls_changed(call)

    def do_disconnect(self, s, arg):
        call_id = str(arg.get("callId", "") if isinstance(arg, dict) else "")
        call = self.calls.get(call_id)
        if call is None:
            return 200, error("No call with id " + call_id), "no call %r" % call_id
        self.remove_call(call, "disconnect from the app")
        return 200, {"status": "OK"}, "call %s ended" % call_id

    def do_disconnectAll(self, s, arg):
        ids = list(self.calls)
        for call in list(self.calls.values()):
            self.remove_call(call, "disconnectAll from the app")
        return 200, {"status": "OK"}, "ended calls %s" % (ids or "none")

    def do_answerCall(self, s, arg):
        ringing = [c for c in self.calls.values() if c.status == "Ringing"]
        for call in ringing:
            call.status = "Connected"
            log("call %s %s <%s> answered" % (call.id, call.name, call.address))
            self.calls_changed(call)
        if not ringing:
            return 200, error("No incoming call"), "no ringing call"
        return 200, {"status": "OK"}, "answered %s" % [c.id for c in ringing]

    def do_rejectCall(self, s, arg):
        ringing = [c for c in self.calls.values() if c.status == "Ringing"]
        for call in ringing:
            self.remove_call(call, "rejected")
        if not ringing:
            return 200, error("No incoming call"), "no ringing call"
        return 200, {"status": "OK"}, "rejected %s" % [c.id for c in ringing]

    def do_dtmfSend(self, s, arg):
        key = str(arg) if not isinstance(arg, (dict, list)) else ""
        calls = [c for c in self.calls.values() if c.status == "Connected"]
        if not key or any(k not in DTMF_KEYS for k in key.upper()):
            return 200, error("Not a DTMF key: %r" % key), "refused key %r" % key
        if not calls:
            return 200, error("No connected call"), "key %r but no connected call" % key
        for c in calls:
            c.dtmf += key.upper()
        return 200, {"status": "OK"}, "DTMF %r; digits so far: %s" % (
            key, ", ".join("call %s %s" % (c.id, c.dtmf) for c in calls))

    def do_getMicMuteStatus(self, s, arg):
        return 200, ok({"micMuted": onoff(self.muted)}), "muted " + onoff(self.muted)

    def do_micMute(self, s, arg):
        if arg not in ("true", "false"):
            return 200, error("micMute takes \"true\" or \"false\""), "refused %r" % (arg,)
        self.muted = arg == "true"
        self.event({"micMuted": onoff(self.muted)})
        return 200, {"status": "OK"}, "muted " + onoff(self.muted)

    def change_volume(self, volume):
        self.volume = max(0, min(100, volume))
        self.event({"audioVolume": str(self.volume)})
        return 200, ok({"volume": str(self.volume)}), "volume %d" % self.volume

    def steps(self, arg):
        try:
            return int(arg.get("steps", 1)) if isinstance(arg, dict) else 1
        except (TypeError, ValueError):
            return None

    def do_increaseVolume(self, s, arg):
        steps = self.steps(arg)
        if steps is None:
            return 200, error("Bad steps"), "refused %r" % (arg,)
        return self.change_volume(self.volume + steps)

    def do_decreaseVolume(self, s, arg):
        steps = self.steps(arg)
        if steps is None:
            return 200, error("Bad steps"), "refused %r" % (arg,)
        return self.change_volume(self.volume - steps)

    def do_setVolume(self, s, arg):
        try:
            volume = int(str(arg).strip())
        except ValueError:
            return 200, error("Bad volume %r" % (arg,)), "refused %r" % (arg,)
        return self.change_volume(volume)

    def do_contactSearch(self, s, arg):
        arg = arg if isinstance(arg, dict) else {}
        text = str(arg.get("searchString", "")).strip().lower()
        try:
            max_hits = int(arg.get("maxHits", 20))
        except (TypeError, ValueError):
            max_hits = 20
        found = [c for c in self.contacts
                 if c["name"].lower().startswith(text)
                 or any(a.lower().startswith(text) for a in c["callAddresses"])]
        hits = found[:max(0, max_hits)]
        end = time.monotonic() + self.args.search_time
        while time.monotonic() < end:
            self.cond.wait(end - time.monotonic())
        return 200, ok({"totalHits": str(len(found)), "hits": hits}), "%r: %d hits%s" % (
            text, len(found), " (%d sent)" % len(hits) if len(hits) != len(found) else "")

    def do_getServiceAvailability(self, s, arg):
        return 200, ok({
            "serviceAvailability": self.availability(),
            "callControlEnabled": onoff(self.call_control),
            "contentShareToClientEnabled": onoff(self.share_to_client),
            "contentShareFromClientEnabled": onoff(self.share_from_client),
        }), "callcontrol %s, sharetoclient %s, sharefromclient %s" % (
            onoff(self.call_control), onoff(self.share_to_client), onoff(self.share_from_client))

    def do_getHistoricSnapshotIds(self, s, arg):
        ids = list(self.historic) if self.share_to_client else []
        if self.args.api_version < 4:
            ids.reverse()  # newest first below API 4
        return 200, ok({"historicSnapshotIds": ids}), "ids %s" % ids

    def do_presentImage(self, s, arg):
        if not self.share_from_client:
            return 200, error("Share from client is disabled"), "refused: sharefromclient off"
        text = str(arg.get("image", "") if isinstance(arg, dict) else "")
        if text.startswith("data:") and "," in text:
            text = text.split(",", 1)[1]
        try:
            data = base64.b64decode(text)
        except (binascii.Error, ValueError):
            return 200, error("Image is not base64"), "refused: not base64"
        size = jpeg_size(data)
        if size is None:
            return 200, error("Image is not a JPEG"), "refused: not a JPEG (%d bytes)" % len(data)
        self.presented_count += 1
        folder, base = os.path.split(self.args.presented_path)
        path = os.path.join(folder, base.replace("N", str(self.presented_count)))
        os.makedirs(os.path.dirname(os.path.abspath(path)), exist_ok=True)
        with open(path, "wb") as f:
            f.write(data)
        self.slide_gen += 1
        self.current_image = self.add_image(data)
        self.historic = []
        self.set_presenting(True, "phone")
        return 200, {"status": "OK"}, "image %dx%d, %d bytes, saved to %s; room presents it" % (
            size[0], size[1], len(data), path)

    def do_stopPresentation(self, s, arg):
        was = self.presenter
        self.set_presenting(False, None)
        return 200, {"status": "OK"}, "stopped (%s)" % (("was presenting: " + was) if was else "nothing presented")

    # ---- snapshots ----

    def snapshot(self, path):
        """(status, jpeg bytes or None, summary) for a GET path."""
        self.expire_sessions()
        parts = [unquote(p) for p in path.split("/") if p]
        if len(parts) < 2 or parts[0] != "byod":
            return 404, None, "no such path"
        kind, rest = parts[1], parts[2:]
        if kind == "snapshot" and len(rest) == 2:
            if rest[0] not in self.sessions:
                return 403, None, "unknown session"
            image_id = rest[1]
        elif kind == "live" and len(rest) == 1:
            if not self.token_ok(rest[0]):
                return 403, None, "wrong token"
            image_id = self.current_image
        elif kind == "historic" and len(rest) == 2:
            if not self.token_ok(rest[0]):
                return 403, None, "wrong token"
            image_id = rest[1]
        else:
            return 404, None, "no such path"
        if not self.share_to_client:
            return 403, None, "sharetoclient off"
        if image_id not in self.images:
            return 404, None, "no snapshot %r" % image_id
        return 200, self.images[image_id], "snapshot %s, %d bytes" % (image_id, len(self.images[image_id]))

    def token_ok(self, token):
        token = token.lower()
        return token == self.code or any(s.token == token for s in self.sessions.values())

    # ---- room-side commands ----

    def command(self, line):
        try:
            words = shlex.split(line)
        except ValueError as e:
            log("? %s" % e)
            return True
        if not words:
            return True
        cmd, rest = words[0].lower(), words[1:]
        with self.cond:
            if cmd == "quit":
                return False
            if cmd == "call" and rest:
                address = rest[-1]
                name = " ".join(rest[:-1]) or self.name_for(address)
                if len(self.active_calls()) >= self.args.max_calls:
                    log("incoming call from %s <%s> refused: %d calls" % (name, address, self.args.max_calls))
                    return True
                call = Call(str(self.next_call_id), "Ringing", name, address, True)
                self.next_call_id += 1
                self.calls[call.id] = call
                log("call %s from %s <%s> ringing" % (call.id, name, address))
                self.calls_changed(call)
                timer = threading.Timer(self.args.ring_timeout, self.ring_over, (call,))
                timer.daemon = True
                timer.start()
            elif cmd == "hangup":
                calls = [self.calls[i] for i in rest if i in self.calls] if rest else list(self.calls.values())
                for call in calls:
                    self.remove_call(call, "far end hung up")
                if not calls:
                    log("no such call")
            elif cmd == "present" and rest:
                slides = []
                for path in rest:
                    try:
                        with open(path, "rb") as f:
                            data = f.read()
                    except OSError as e:
                        log("cannot read %s: %s" % (path, e))
                        return True
                    if jpeg_size(data) is None:
                        log("not a JPEG: %s" % path)
                        return True
                    slides.append((data, path))
                self.slide_gen += 1
                if self.presenter != "room":
                    self.historic = []
                self.set_presenting(True, "room")
                self.show_slide(*slides[0])
                if len(slides) > 1:
                    threading.Thread(target=self.next_slides, args=(slides[1:], self.slide_gen),
                                     daemon=True).start()
            elif cmd == "stop":
                self.set_presenting(False, None)
                log("presentation stopped")
            elif cmd in ("callcontrol", "sharetoclient", "sharefromclient") and rest and rest[0] in ("on", "off"):
                attr = {"callcontrol": "call_control", "sharetoclient": "share_to_client",
                        "sharefromclient": "share_from_client"}[cmd]
                setattr(self, attr, rest[0] == "on")
                self.event({"serviceAvailabilityChanged": {}})
                log("%s %s" % (cmd, rest[0]))
            elif cmd in ("mute", "unmute"):
                self.muted = cmd == "mute"
                self.event({"micMuted": onoff(self.muted)})
                log("microphone muted " + onoff(self.muted))
            elif cmd == "volume" and rest and rest[0].isdigit():
                self.change_volume(int(rest[0]))
                log("volume %d" % self.volume)
            elif cmd == "code":
                code = rest[0].lower() if rest else self.new_code()
                if len(code) % 2 or any(ch not in "0123456789abcdef" for ch in code):
                    log("a code is an even number of hex digits, e.g. 4")
                    return True
                was = self.availability()
                self.code = code
                self.code_time = time.monotonic()
                if self.availability() != was:
                    self.event({"serviceAvailabilityChanged": {}})
                self.print_code()
            elif cmd == "endsession":
                sessions = list(self.sessions.values())
                for s in sessions:
                    self.end_session(s, "room ended it")
                if not sessions:
                    log("no session")
            elif cmd == "status":
                self.print_status()
            else:
                log("? %s  (commands: call, hangup, present, stop, callcontrol, sharetoclient, "
                    "sharefromclient, mute, unmute, volume, code, endsession, status, quit)" % line.strip())
        return True

    def ring_over(self, call):
        with self.cond:
            if self.calls.get(call.id) is call and call.status == "Ringing":
                self.remove_call(call, "nobody answered in %g s" % self.args.ring_timeout)

    def next_slides(self, slides, gen):
        for data, path in slides:
            time.sleep(self.args.slide_interval)
            with self.cond:
                if self.slide_gen != gen or self.presenter != "room":
                    return
                self.show_slide(data, path)

    def print_code(self):
        say("code %s" % self.code)
        say("token %s%s" % (self.args.token_address, self.code))

    def print_status(self):
        log("system %s, product %s, software %s, api %d, uri %s, code %s (%s)" % (
            self.args.name, self.args.product, self.args.software_version, self.args.api_version,
            self.args.uri, self.code, self.availability()))
        log("sessions: %s" % (", ".join("%s %r idle %ds" % (s.id[:8], s.info.get("displayName"),
                                                          time.monotonic() - s.last_seen)
                                        for s in self.sessions.values()) or "none"))
        log("calls: %s" % ("; ".join("%s %s %s <%s> dtmf %r" % (c.id, c.status, c.name, c.address, c.dtmf)
                                     for c in self.calls.values()) or "none"))
        log("muted %s, volume %d, callcontrol %s, sharetoclient %s, sharefromclient %s" % (
            onoff(self.muted), self.volume, onoff(self.call_control), onoff(self.share_to_client),
            onoff(self.share_from_client)))
        log("presenting %s%s, historic ids %s" % (
            onoff(self.presenting), " (%s, snapshot %s)" % (self.presenter, self.current_image)
            if self.presenting else "", self.historic))


def ok(result):
    return {"status": "OK", "result": result}


def error(reason):
    return {"status": "ERROR", "result": {"reason": reason}}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    timeout = 120
    server_version = "VideoSystemStandIn/1"

    def setup(self):
        self.request.settimeout(30)
        self.request.do_handshake()
        super().setup()

    def log_message(self, fmt, *args):
        pass

    def host_header(self):
        host = self.headers.get("Host")
        if host:
            return host
        h, p = self.server.server_address[:2]
        return h if p == 443 else "%s:%d" % (h, p)

    def reply(self, code, obj, content_type="application/json; charset=utf-8"):
        data = obj if isinstance(obj, bytes) else json.dumps(obj, indent=2).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        self.wfile.write(data)

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_POST(self):
        system = self.server.system
        name = "?"
        if urlsplit(self.path).path.rstrip("/") != "/byod":
            self.reply(404, error("No such path " + self.path))
            log("POST %s -> 404" % self.path)
            return
        try:
            body = json.loads(self.read_body().decode("utf-8"))
            request = body["request"]
            if not isinstance(request, dict) or len(request) != 1:
                raise ValueError("request must hold one method")
            name, arg = next(iter(request.items()))
        except (ValueError, KeyError, TypeError, AttributeError) as e:
            self.reply(400, error("Bad request: %s" % e))
            log("%s -> 400 bad request: %s" % (name, e))
            return
        try:
            with system.cond:
                code, obj, summary = system.handle(name, arg, body, self)
        except Forbidden as e:
            code, obj, summary = 403, error("Forbidden: %s" % e), str(e)
        self.reply(code, obj)
        status = obj.get("status", "") if isinstance(obj, dict) else "%d events" % len(obj)
        log("%s -> %d %s: %s" % (name, code, status, summary))

    def do_GET(self):
        with self.server.system.cond:
            code, data, summary = self.server.system.snapshot(urlsplit(self.path).path)
        if data is None:
            self.reply(code, error(summary))
        else:
            self.reply(code, data, "image/jpeg")
        log("GET %s -> %d %s" % (urlsplit(self.path).path, code, summary))


class Server(ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True

    def __init__(self, address, context, system):
        super().__init__(address, Handler)
        self.context = context
        self.system = system

    def get_request(self):
        sock, addr = super().get_request()
        # The TLS handshake runs in the request's own thread (Handler.setup), not in accept.
        return self.context.wrap_socket(sock, server_side=True, do_handshake_on_connect=False), addr

    def handle_error(self, request, client_address):
        e = sys.exc_info()[1]
        if isinstance(e, (ssl.SSLError, ConnectionError, socket.timeout, OSError)):
            return
        super().handle_error(request, client_address)


def main():
    p = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    p.add_argument("--host", default="127.0.0.1", help="address to listen on (default 127.0.0.1)")
    p.add_argument("--port", type=int, default=443, help="port (default 443; the app always uses 443)")
    p.add_argument("--cert", default=os.path.join(HERE, "videosystem-cert.pem"), help="TLS certificate (PEM)")
    p.add_argument("--key", default=os.path.join(HERE, "videosystem-key.pem"), help="TLS key (PEM)")
    p.add_argument("--name", default="Stand-in Room", help="system name (default %(default)s)")
    p.add_argument("--product", default="Stand-in Video System", help="product (default %(default)s)")
    p.add_argument("--software-version", default="ce9.15.0",
                   help="software version (default %(default)s); one starting with TC makes the app "
                        "start its token timer")
    p.add_argument("--api-version", type=int, default=4, help="API version (default 4); below 4 the "
                   "initConnection reply adds liveSnapshotUrl and historicSnapshotUrlPrefix, "
                   "liveSnapshotAvailable names no id ({}) and historic ids come newest first")
    p.add_argument("--uri", default="stand-in.room@example.com", help="system uri, with its domain")
    p.add_argument("--code", help="code the ultrasound token carries (hex digits, default 4 random)")
    p.add_argument("--token-address", default=None,
                   help="8 hex digits of the IPv4 address in the printed token (default: from --host)")
    p.add_argument("--token-lifetime", type=int, default=180, help="tokenLifetimeSec (default 180)")
    p.add_argument("--max-calls", type=int, default=3, help="maxNumberOfCalls (default 3)")
    p.add_argument("--max-connections", type=int, default=5, help="sessions at once (default 5)")
    p.add_argument("--volume", type=int, default=50, help="volume at start, 0-100 (default 50)")
    p.add_argument("--call-control", choices=("on", "off"), default="on")
    p.add_argument("--share-to-client", choices=("on", "off"), default="on")
    p.add_argument("--share-from-client", choices=("on", "off"), default="on")
    p.add_argument("--contacts", default=os.path.join(HERE, "contacts.json"), help="directory file")
    p.add_argument("--presented-path", default=os.path.join(HERE, "out", "presented-N.jpg"),
                   help="where images the phone presents are saved; N in the file name becomes a count")
    p.add_argument("--poll-hold", type=float, default=10, help="seconds an empty long poll is held (10)")
    p.add_argument("--connect-delay", type=float, default=1.5, help="seconds a dialled call connects after")
    p.add_argument("--search-time", type=float, default=0, help="seconds a contactSearch takes (default 0)")
    p.add_argument("--ring-timeout", type=float, default=20, help="seconds an incoming call rings")
    p.add_argument("--slide-interval", type=float, default=3, help="seconds between slides of one present")
    args = p.parse_args()

    if args.token_address is None:
        host = args.host if args.host not in ("0.0.0.0", "", "localhost") else "127.0.0.1"
        args.token_address = socket.inet_aton(socket.gethostbyname(host)).hex()
    args.volume = max(0, min(100, args.volume))
    if args.code is not None and (len(args.code) % 2 or any(c not in "0123456789abcdefABCDEF" for c in args.code)):
        p.error("--code takes an even number of hex digits (the app reads the token as bytes)")

    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    system = VideoSystem(args)
    server = Server((args.host, args.port), context, system)
    threading.Thread(target=server.serve_forever, daemon=True).start()

    say("system %s" % args.name)
    system.print_code()
    log("listening on https://%s:%d/byod (product %s, software %s, api %d, uri %s)" % (
        args.host, args.port, args.product, args.software_version, args.api_version, args.uri))
    try:
        for line in sys.stdin:
            if not system.command(line):
                break
        else:
            # Standard input closed: keep serving until killed.
            threading.Event().wait()
    except KeyboardInterrupt:
        pass
    server.shutdown()
    server.server_close()
    log("stopped")


if __name__ == "__main__":
    main()
