#!/usr/bin/env python3
"""Stands in for a SAT>IP server device (a network satellite tuner), which no package provides.

What the program's SAT>IP code talks to, and nothing more:
- SSDP: answers M-SEARCH and sends NOTIFY alive/byebye for a root device whose description
  (HTTP, /desc.xml) has the type urn:ses-com:device:SatIPServer:1, no services and a
  satip:X_SATIPCAP element (DVBS2-2: one DVB-S2 tuner type with two frontends).
- RTSP on port 554: OPTIONS, DESCRIBE (SDP with the tuner's signal level, lock and quality),
  SETUP (unicast client_port or multicast destination/port/ttl), PLAY (with or without a new
  tuning query), TEARDOWN; headers Session (with timeout) and com.ses.streamID.
- RTP (payload type 33) carrying MPEG-TS with only the PIDs asked for ("pids=" list or "all"),
  built from the services held as data below: PAT, PMT, SDT and NIT (with a satellite delivery
  descriptor for each transponder) repeated every 100 ms, silent MPEG-1 layer II audio in PES
  packets on the audio PIDs. The tuner locks only on a transponder of the data (same source,
  polarisation, system, symbol rate, modulation and FEC, frequency within 4 MHz; the signal level
  falls with the distance).

Run it as root inside the private network namespace (it binds port 554 and multicasts), e.g. from
the project root:
  ../shared/netns-run bash -c 'stubs/satip/satip-server.py & tests/peers.sh ./run.sh window; kill $!'
"""
import argparse, random, signal, socket, struct, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from socketserver import StreamRequestHandler, ThreadingTCPServer
from urllib.parse import parse_qsl, urlsplit

NETWORK = dict(id=1, name="Solbevo Sat", orbital="0192", east=True)
# Service types: 0x01 TV, 0x19 HD TV, 0x02 radio, 0x0C data. Stream types: 0x02 MPEG-2 video,
# 0x1B H.264 video, 0x03 MPEG-1 audio, 0x06 private data. Running status 4 = running, 1 = not.
TRANSPONDERS = [
    dict(src=1, freq=11494, pol="h", msys="dvbs2", mtype="8psk", sr=22000, fec="23", ro=0.35, tsid=1101,
         services=[
             dict(sid=28106, provider="Solbevo", name="Solbevo Eins HD", type=0x19, pmt=5100,
                  streams=[(0x1B, 5101), (0x03, 5102)]),
             dict(sid=28108, provider="Solbevo", name="Radio Solbevo", type=0x02, pmt=5200,
                  streams=[(0x03, 5201)]),
             dict(sid=28110, provider="Solbevo", name="Solbevo Daten", type=0x0C, pmt=5300,
                  streams=[(0x06, 5301)])]),
    dict(src=1, freq=12188, pol="v", msys="dvbs", mtype="qpsk", sr=27500, fec="34", ro=0.35, tsid=1079,
         services=[
             dict(sid=10301, provider="Testfunk", name="Klassik Radio Test", type=0x02, pmt=6100,
                  streams=[(0x03, 6101)]),
             dict(sid=10302, provider="Testfunk", name="Testfunk TV", type=0x01, pmt=6200,
                  streams=[(0x02, 6201), (0x03, 6202)]),
             dict(sid=10303, provider="Testfunk", name="Testfunk Pause", type=0x01, pmt=6300,
                  streams=[(0x02, 6301)], running=1)]),
]
FEC_CODES = {"12": 1, "23": 2, "34": 3, "56": 4, "78": 5, "89": 6, "35": 7, "45": 8, "910": 9}
LOCK_DELAY, SESSION_TIMEOUT, PSI_PERIOD = 0.1, 60, 0.1
# MPEG-1 layer II, 128 kbit/s, 48 kHz, mono; all bit allocations zero: 384 bytes of silence, 24 ms.
SILENT_MP2 = b"\xff\xfd\x84\xc0" + bytes(380)
FRAME_TIME, FRAME_TICKS = 0.024, 2160


def log(*args):
    print("satip-server:", *args, flush=True)


# ---- MPEG-TS / DVB SI -------------------------------------------------------------------------

def crc32_mpeg(data):
    crc = 0xFFFFFFFF
    for b in data:
        crc ^= b << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04C11DB7) if crc & 0x80000000 else (crc << 1)
            crc &= 0xFFFFFFFF
    return crc


def section(table_id, ext_id, body, syntax_bits=0xB0):
    """Long-form section (version 0, current, section 0 of 0) with its CRC32."""
    length = 5 + len(body) + 4
    data = bytes([table_id, syntax_bits | (length >> 8), length & 0xFF]) + struct.pack(">HBBB", ext_id, 0xC1, 0, 0) + body
    return data + struct.pack(">I", crc32_mpeg(data))


def bcd(digits):
    return bytes(int(digits[i:i + 2], 16) for i in range(0, len(digits), 2))


def delivery_descriptor(tp):
    """Satellite delivery system descriptor (tag 0x43, 11 bytes)."""
    flags = (0x80 if NETWORK["east"] else 0) | ("hvlr".index(tp["pol"]) << 5) \
        | ({0.35: 0, 0.25: 1, 0.20: 2}[tp["ro"]] << 3) | ((tp["msys"] == "dvbs2") << 2) \
        | {"qpsk": 1, "8psk": 2, "16qam": 3}[tp["mtype"]]
    sr = bcd("%07d0" % (tp["sr"] * 10))  # 7 BCD digits of MSym/s with 3 before the point, then FEC
    body = bcd("%08d" % (tp["freq"] * 100)) + bcd(NETWORK["orbital"]) + bytes([flags]) + sr[:3] + bytes([sr[3] | FEC_CODES[tp["fec"]]])
    return bytes([0x43, len(body)]) + body


def tables(tp):
    """PID -> section bytes for one transponder: PAT (0), NIT (16), SDT (17) and the PMTs."""
    onid = NETWORK["id"]
    pat = struct.pack(">HH", 0, 0xE000 | 16) + b"".join(struct.pack(">HH", s["sid"], 0xE000 | s["pmt"]) for s in tp["services"])
    result = {0: section(0x00, tp["tsid"], pat)}
    sdt = struct.pack(">HB", onid, 0xFF)
    for s in tp["services"]:
        prov, name = s["provider"].encode("latin-1"), s["name"].encode("latin-1")
        desc = bytes([0x48, 3 + len(prov) + len(name), s["type"], len(prov)]) + prov + bytes([len(name)]) + name
        sdt += struct.pack(">HBH", s["sid"], 0xFC, (s.get("running", 4) << 13) | len(desc)) + desc
        es = b""
        for stype, pid in s["streams"]:
            info = b"\x0a\x04deu\x00" if stype == 0x03 else b""
            es += struct.pack(">BHH", stype, 0xE000 | pid, 0xF000 | len(info)) + info
        result[s["pmt"]] = section(0x02, s["sid"], struct.pack(">HH", 0xFFFF, 0xF000) + es)
    result[17] = section(0x42, tp["tsid"], sdt, 0xF0)
    name = NETWORK["name"].encode("latin-1")
    loop = b"".join(struct.pack(">HHH", t["tsid"], onid, 0xF000 | 13) + delivery_descriptor(t) for t in TRANSPONDERS)
    nit = struct.pack(">H", 0xF000 | (2 + len(name))) + bytes([0x40, len(name)]) + name + struct.pack(">H", 0xF000 | len(loop)) + loop
    result[16] = section(0x40, onid, nit, 0xF0)
    return result


def pes(frame_no):
    pts = frame_no * FRAME_TICKS
    stamp = bytes([0x21 | ((pts >> 29) & 0x0E), (pts >> 22) & 0xFF, 0x01 | ((pts >> 14) & 0xFE), (pts >> 7) & 0xFF, 0x01 | ((pts << 1) & 0xFE)])
    return b"\x00\x00\x01\xc0" + struct.pack(">H", 8 + len(SILENT_MP2)) + b"\x84\x80\x05" + stamp + SILENT_MP2


def packetize(pid, payload, counters, is_section):
    """TS packets for one section (pointer field, 0xFF filled) or one PES (adaptation stuffing)."""
    if is_section:
        payload = b"\x00" + payload
    out = []
    for i in range(0, len(payload), 184):
        chunk, cc = payload[i:i + 184], counters.get(pid, 0)
        counters[pid] = (cc + 1) & 0x0F
        head = bytes([0x47, (0x40 if i == 0 else 0) | (pid >> 8), pid & 0xFF])
        if len(chunk) == 184 or is_section:
            out.append(head + bytes([0x10 | cc]) + chunk + b"\xff" * (184 - len(chunk)))
        else:
            gap = 184 - len(chunk)
            adaptation = bytes([gap - 1]) + (b"\x00" + b"\xff" * (gap - 2) if gap > 1 else b"")
            out.append(head + bytes([0x30 | cc]) + adaptation + chunk)
    return out


# ---- tuner and sessions ------------------------------------------------------------------------

class Session:
    def __init__(self, stream_id, transport, client):
        self.id = "%016X" % random.getrandbits(64)
        self.stream_id, self.transport, self.client = stream_id, transport, client
        self.tuning, self.pids, self.playing, self.tuned_at = {}, set(), False, 0
        self.seen, self.seq, self.counters, self.next_psi, self.frames, self.sent = time.time(), 0, {}, 0, 0, 0

    def tune(self, query):
        q = dict(parse_qsl(query))
        if "pids" in q:
            self.pids = {"all"} if q["pids"] == "all" else {int(p) for p in q["pids"].split(",") if p.isdigit()}
        tuning = {k: q[k] for k in ("src", "freq", "pol", "msys", "mtype", "fec", "sr", "ro", "plts") if k in q}
        if tuning and tuning != self.tuning:
            if "freq" not in tuning or "msys" not in tuning:
                raise ValueError("freq and msys are required")
            self.tuning, self.tuned_at, self.frames = tuning, time.time(), 0

    def signal(self):
        """(level 0..255, lock, quality 0..15, transponder or None) as the tuner sees it now."""
        t = self.tuning
        for tp in TRANSPONDERS:
            distance = abs(float(t.get("freq", 0)) - tp["freq"])
            if (distance <= 4 and int(t.get("src", 1)) == tp["src"] and t.get("pol") == tp["pol"]
                    and t.get("msys") == tp["msys"] and int(float(t.get("sr", 0))) == tp["sr"]
                    and t.get("mtype", tp["mtype"]) == tp["mtype"] and t.get("fec", tp["fec"]) == tp["fec"]):
                locked = time.time() - self.tuned_at >= LOCK_DELAY
                return int(240 - 20 * distance), int(locked), int(15 - 3 * distance) if locked else 0, tp if locked else None
        return 0, 0, 0, None

    def sdp_media(self):
        level, lock, quality, _ = self.signal()
        t = self.tuning
        tuner = "1,%d,%d,%d,%.2f,%s,%s,%s,%s,%s,%s,%s" % (level, lock, quality, float(t.get("freq", 0)), t.get("pol", ""),
                                                        t.get("msys", ""), t.get("mtype", ""), t.get("plts", ""),
                                                        t.get("ro", ""), t.get("sr", ""), t.get("fec", ""))
        pids = "all" if "all" in self.pids else ",".join(str(p) for p in sorted(self.pids))
        conn = "%s/%s" % (self.transport["destination"], self.transport["ttl"]) if self.transport["multicast"] else "0.0.0.0"
        return ("m=video 0 RTP/AVP 33\r\nc=IN IP4 %s\r\na=control:stream=%d\r\n"
                "a=fmtp:33 ver=1.0;src=%s;tuner=%s;pids=%s\r\na=%s\r\n") % (
            conn, self.stream_id, t.get("src", "1"), tuner, pids, "sendonly" if self.playing else "inactive")


class Server:
    def __init__(self, ip, http_port, uuid, name):
        self.ip, self.http_port, self.uuid, self.name = ip, http_port, uuid, name
        self.sessions, self.lock, self.next_stream = {}, threading.RLock(), 1
        self.tables = {tp["tsid"]: tables(tp) for tp in TRANSPONDERS}
        self.rtp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.rtp.bind((ip, 0))
        self.rtp.setsockopt(socket.IPPROTO_IP, socket.IP_MULTICAST_IF, socket.inet_aton(ip))

    # RTSP ---------------------------------------------------------------------------------------
    def handle_rtsp(self, method, url, headers, client):
        parts = urlsplit(url)
        stream_id = int(parts.path.split("stream=")[1]) if "stream=" in parts.path else None
        sid = headers.get("session", "").split(";")[0].strip()
        with self.lock:
            session = self.sessions.get(sid) if sid else None
            if sid and session is None:
                return "454 Session Not Found", {}, ""
            if session:
                session.seen = time.time()
            extra = {"Session": "%s;timeout=%d" % (session.id, SESSION_TIMEOUT)} if session else {}
            if method == "OPTIONS":
                extra["Public"] = "OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN"
                return "200 OK", extra, ""
            if method == "DESCRIBE":
                shown = [s for s in self.sessions.values() if stream_id in (None, s.stream_id)]
                if not shown:
                    return "404 Not Found", extra, ""
                sdp = ("v=0\r\no=- %d 1 IN IP4 %s\r\ns=SatIPServer:1 2\r\nt=0 0\r\n" % (self.next_stream, self.ip)
                       + "".join(s.sdp_media() for s in shown))
                extra.update({"Content-Type": "application/sdp", "Content-Base": "rtsp://%s/" % self.ip})
                return "200 OK", extra, sdp
            if method == "SETUP":
                transport = self.parse_transport(headers.get("transport", ""), client)
                if transport is None:
                    return "461 Unsupported Transport", extra, ""
                if session is None:
                    session = Session(self.next_stream, transport, client)
                    self.next_stream += 1
                session.transport = transport
                try:
                    session.tune(parts.query)
                except ValueError:
                    return "400 Bad Request", extra, ""
                self.sessions[session.id] = session
                log("SETUP stream=%d %s -> %s" % (session.stream_id, parts.query, self.describe_transport(transport)))
                return "200 OK", {"Session": "%s;timeout=%d" % (session.id, SESSION_TIMEOUT),
                                  "com.ses.streamID": str(session.stream_id),
                                  "Transport": headers.get("transport", "")}, ""
            if session is None or stream_id not in (None, session.stream_id):
                return "454 Session Not Found", extra, ""
            if method == "PLAY":
                try:
                    session.tune(parts.query)
                except ValueError:
                    return "400 Bad Request", extra, ""
                session.playing = True
                log("PLAY stream=%d %s" % (session.stream_id, parts.query or "(no change)"))
                extra["RTP-Info"] = "url=rtsp://%s/stream=%d;seq=%d" % (self.ip, session.stream_id, session.seq)
                return "200 OK", extra, ""
            if method == "TEARDOWN":
                del self.sessions[session.id]
                log("TEARDOWN stream=%d after %d RTP packets" % (session.stream_id, session.sent))
                return "200 OK", extra, ""
        return "405 Method Not Allowed", extra, ""

    @staticmethod
    def parse_transport(value, client):
        fields = dict((f.split("=", 1) + [""])[:2] for f in value.split(";"))
        ports = (fields.get("client_port") or fields.get("port") or "").split("-")[0]
        if not ports.isdigit():
            return None
        if "multicast" in fields:
            return dict(multicast=True, destination=fields.get("destination", "239.0.0.1"), port=int(ports),
                        ttl=int(fields.get("ttl") or 1))
        return dict(multicast=False, destination=client, port=int(ports), ttl=0)

    @staticmethod
    def describe_transport(t):
        return "%s %s:%d" % ("multicast" if t["multicast"] else "unicast", t["destination"], t["port"])

    # RTP ----------------------------------------------------------------------------------------
    def stream_loop(self):
        while True:
            time.sleep(0.02)
            now = time.time()
            with self.lock:
                for sid, s in list(self.sessions.items()):
                    if now - s.seen > SESSION_TIMEOUT:
                        log("session of stream=%d timed out" % s.stream_id)
                        del self.sessions[sid]
                    elif s.playing:
                        self.send_due(s, now)

    def send_due(self, s, now):
        tp = s.signal()[3]
        if tp is None:
            return
        wanted = lambda pid: "all" in s.pids or pid in s.pids
        packets = []
        if now >= s.next_psi:
            s.next_psi = now + PSI_PERIOD
            for pid, data in self.tables[tp["tsid"]].items():
                if wanted(pid):
                    packets += packetize(pid, data, s.counters, True)
        audio = [pid for sv in tp["services"] for stype, pid in sv["streams"] if stype == 0x03 and wanted(pid)]
        while audio and s.tuned_at + s.frames * FRAME_TIME <= now:
            for pid in audio:
                packets += packetize(pid, pes(s.frames), s.counters, False)
            s.frames += 1
        t = s.transport
        for i in range(0, len(packets), 7):
            header = struct.pack(">BBHII", 0x80, 33, s.seq, int(now * 90000) & 0xFFFFFFFF, s.stream_id)
            if t["multicast"]:
                self.rtp.setsockopt(socket.IPPROTO_IP, socket.IP_MULTICAST_TTL, t["ttl"])
            self.rtp.sendto(header + b"".join(packets[i:i + 7]), (t["destination"], t["port"]))
            s.seq, s.sent = (s.seq + 1) & 0xFFFF, s.sent + 1

    # UPnP ---------------------------------------------------------------------------------------
    def description(self):
        return ('<?xml version="1.0" encoding="UTF-8"?>\n<root xmlns="urn:schemas-upnp-org:device-1-0" configId="1">'
                "<specVersion><major>1</major><minor>1</minor></specVersion><device>"
                "<deviceType>urn:ses-com:device:SatIPServer:1</deviceType><friendlyName>%s</friendlyName>"
                "<manufacturer>Solbevo tests</manufacturer><modelName>SAT&gt;IP stand-in</modelName>"
                "<modelNumber>1</modelNumber><UDN>%s</UDN>"
                '<satip:X_SATIPCAP xmlns:satip="urn:ses-com:satip">DVBS2-2</satip:X_SATIPCAP>'
                "</device></root>" % (self.name, self.uuid))

    def ssdp_targets(self):
        return {"upnp:rootdevice": self.uuid + "::upnp:rootdevice", self.uuid: self.uuid,
                "urn:ses-com:device:SatIPServer:1": self.uuid + "::urn:ses-com:device:SatIPServer:1"}

    def ssdp_headers(self):
        return ("CACHE-CONTROL: max-age=1800\r\nLOCATION: http://%s:%d/desc.xml\r\n"
                "SERVER: Linux/1.0 UPnP/1.1 satip-server.py/1.0\r\nBOOTID.UPNP.ORG: 1\r\n"
                "CONFIGID.UPNP.ORG: 1\r\nDEVICEID.SES.COM: 1\r\n" % (self.ip, self.http_port))

    def notify(self, nts):
        sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        sock.bind((self.ip, 0))
        sock.setsockopt(socket.IPPROTO_IP, socket.IP_MULTICAST_IF, socket.inet_aton(self.ip))
        for nt, usn in self.ssdp_targets().items():
            msg = "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: %s\r\nNTS: %s\r\nUSN: %s\r\n%s\r\n" % (
                nt, nts, usn, self.ssdp_headers() if nts == "ssdp:alive" else "")
            sock.sendto(msg.encode(), ("239.255.255.250", 1900))
        sock.close()

    def ssdp_loop(self):
        sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        sock.bind(("", 1900))
        sock.setsockopt(socket.IPPROTO_IP, socket.IP_ADD_MEMBERSHIP,
                        socket.inet_aton("239.255.255.250") + socket.inet_aton(self.ip))
        reply = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        reply.bind((self.ip, 0))
        while True:
            data, sender = sock.recvfrom(2048)
            lines = data.decode("latin-1").split("\r\n")
            if not lines[0].startswith("M-SEARCH"):
                continue
            st = next((l.split(":", 1)[1].strip() for l in lines if l.lower().startswith("st:")), "")
            for target, usn in self.ssdp_targets().items():
                if st in ("ssdp:all", target):
                    msg = "HTTP/1.1 200 OK\r\n%sEXT:\r\nST: %s\r\nUSN: %s\r\n\r\n" % (self.ssdp_headers(), target, usn)
                    reply.sendto(msg.encode(), sender)

    def notify_loop(self):
        while True:
            self.notify("ssdp:alive")
            time.sleep(60)


def main():
    parser = argparse.ArgumentParser(description="SAT>IP server stand-in (run inside netns-run)")
    parser.add_argument("--ip", default="10.77.0.1", help="address to serve on (default 10.77.0.1)")
    parser.add_argument("--http-port", type=int, default=8875)
    parser.add_argument("--uuid", default="uuid:5a7e1100-0000-4000-8000-000000000001")
    parser.add_argument("--name", default="SAT-IP Test Server")
    args = parser.parse_args()
    server = Server(args.ip, args.http_port, args.uuid, args.name)

    class Rtsp(StreamRequestHandler):
        def handle(self):
            while True:
                line = self.rfile.readline().decode("latin-1").strip()
                if not line:
                    return
                headers = {}
                while True:
                    h = self.rfile.readline().decode("latin-1").strip()
                    if not h:
                        break
                    k, _, v = h.partition(":")
                    headers[k.strip().lower()] = v.strip()
                method, url = line.split()[:2]
                status, extra, body = server.handle_rtsp(method, url, headers, self.client_address[0])
                out = "RTSP/1.0 %s\r\nCSeq: %s\r\n" % (status, headers.get("cseq", "0"))
                out += "".join("%s: %s\r\n" % kv for kv in extra.items())
                if body:
                    out += "Content-Length: %d\r\n" % len(body)
                self.wfile.write((out + "\r\n" + body).encode("latin-1"))
                if headers.get("connection", "").lower() == "close":
                    return

    class Http(BaseHTTPRequestHandler):
        def do_GET(self):
            data = server.description().encode()
            self.send_response(200 if self.path == "/desc.xml" else 404)
            self.send_header("Content-Type", 'text/xml; charset="utf-8"')
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def log_message(self, *args):
            pass

    ThreadingTCPServer.allow_reuse_address = True
    ThreadingTCPServer.daemon_threads = True
    rtsp = ThreadingTCPServer((args.ip, 554), Rtsp)
    http = ThreadingHTTPServer((args.ip, args.http_port), Http)
    for target in (rtsp.serve_forever, http.serve_forever, server.ssdp_loop, server.stream_loop, server.notify_loop):
        threading.Thread(target=target, daemon=True).start()

    def stop(*_):
        server.notify("ssdp:byebye")
        sys.exit(0)
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    log("%s (%s) on %s: RTSP 554, description http://%s:%d/desc.xml" % (args.name, args.uuid, args.ip, args.ip, args.http_port))
    while True:
        time.sleep(3600)


if __name__ == "__main__":
    main()
