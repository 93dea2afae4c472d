#!/usr/bin/env python3
"""Stand-in for the VelneVo app's backend, for running and testing the app on this machine.

It keeps everything in memory (users, tokens, devices, settings, relayed Bluetooth data,
diagnostic logs, the offered update) and serves HTTPS on 127.0.0.1 with a certificate made
at start.  It is written from what the app's Kotlin code sends and reads.

    python3 stubs/backend.py [--port N] [--dir DIR]

prints one line `READY https://localhost:PORT DIR/truststore.p12` once it is listening.
"""
import argparse, json, math, os, re, secrets, ssl, struct, subprocess, sys, tempfile, threading, traceback
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
UNIT_M = {"mm": 0.001, "cm": 0.01, "m": 1.0, "in": 0.0254, "ft": 0.3048}  # metres per display unit
LENGTH_KEYS = ("emptyDistance", "fullDistance", "length", "width")       # stored in metres
BOOL_KEYS = ("high_alarm_enabled", "low_alarm_enabled", "spirit_level", "broadcast")
NOT_SENSOR_KEYS = ("address", "display_unit", "email_alerts")           # saved, never "sent"
SHAPES = [
    {"shapeType": 1, "name": "Rectangular", "dims": ["length", "width"]},
    {"shapeType": 2, "name": "Vertical cylinder (width = diameter)", "dims": ["width"]},
    {"shapeType": 3, "name": "Horizontal cylinder (width = diameter)", "dims": ["length", "width"]},
]
LIMITS = {"upperLimit": [0, 100], "lowerLimit": [0, 100], "flow": [0, 1000]}
LEVEL_SERVICE = "00001123-1212-efde-1523-785feabcd123"
DIS_NAMES = {"2a29": "manufacturer", "2a24": "model", "2a25": "serial",
             "2a27": "hardware", "2a26": "firmware", "2a28": "software"}
ADV_SHIFTS = {"15ff": [(0, "15ff"), (2, "15ff+2")], "ffff": [(0, "ffff"), (2, "ffff+2")],
              "beef": [(2, "beef"), (0, "beef-base")]}
DEFAULT_SETTINGS = {  # a new device's sensor settings; lengths in metres, limits in % of full
    "address": "", "shapeType": 1, "display_unit": "m", "length": None, "width": None,
    "emptyDistance": None, "fullDistance": None, "liquid_density": 1.0,
    "high_alarm_enabled": False, "low_alarm_enabled": False, "upperLimit": 90, "lowerLimit": 10,
    "broadcast": False, "spirit_level": False,
    "email_alerts": {"enabled": False, "on_high": True, "on_low": True, "recipients": []}}
STALE_AFTER = timedelta(minutes=10)
CLOUD_DOWN = "The EPT sensor cloud can't be reached from this stand-in backend"

class ApiError(Exception):
    def __init__(self, status, detail):
        super().__init__(detail)
        self.status, self.detail = status, detail

def now():
    return datetime.now(timezone.utc)

def iso(t):
    return t.isoformat(timespec="seconds").replace("+00:00", "Z")

def norm_mac(value):
    mac = re.sub(r"[\s:.\-]", "", str(value or "")).lower()
    if not re.fullmatch(r"[0-9a-f]{12}", mac):
        raise ApiError(400, "A MAC has 12 hex digits")
    return mac

def pretty_mac(mac):
    return ":".join(mac[i:i + 2] for i in range(0, 12, 2)).upper()

def is_ble(d):
    return d["connection_mode"] == "ble_relay" or d["add_method"] == "bluetooth"

def number(key, v):
    """A float from a JSON number or numeric text; None stays None."""
    if v is None:
        return None
    try:
        if isinstance(v, (int, float, str)) and not isinstance(v, bool) and math.isfinite(float(v)):
            return float(v)
    except ValueError:
        pass
    raise ApiError(400, f"{key} must be a number")

def check_choice(types, dtype, mode):
    if dtype not in types:
        raise ApiError(400, f"This vendor makes {' and '.join(types)} sensors, not {dtype}")
    if mode not in ("cloud", "ble_relay"):
        raise ApiError(400, "connection_mode must be cloud or ble_relay")

# ---- Bluetooth frames, laid out as in the app's LevelDecode.kt --------------------------

def u16(b, o):
    return b[o] | b[o + 1] << 8

def s16(b, o):
    v = u16(b, o)
    return v - 0x10000 if v >= 0x8000 else v

def mfg_payloads(rec):
    """Payloads of the manufacturer-specific (type 0xFF) AD structures of an advert record."""
    out, i = [], 0
    while i < len(rec):
        n = rec[i]
        if n == 0 or i + 1 + n > len(rec):
            break
        if rec[i + 1] == 0xFF:
            out.append(rec[i + 2:i + 1 + n])
        i += n + 1
    return out

def decode_adv(rec, mac):
    """The level frame for `mac` (12 lower hex) in an advert record, or None."""
    for m in mfg_payloads(rec):
        for sh, layout in ADV_SHIFTS.get(m[:2].hex(), []):
            if len(m) < sh + 20 or m[sh + 2:sh + 8][::-1].hex() != mac:
                continue
            return {"layout": layout, "model": {1: "LPG2412_BCAST", 2: "LPG2608_BCAST_4G"}.get(m[sh + 8]),
                    "distance_m": u16(m, sh + 10) / 1000, "pitch": s16(m, sh + 12), "roll": s16(m, sh + 14),
                    "temperature_c": s16(m, sh + 16) / 10, "battery_mv": u16(m, sh + 18)}
    return None

def decode_adv_any(raw, mac, mfg):
    """Try raw as a whole record, then as one manufacturer payload, then the per-company map."""
    def record(p):
        return bytes([len(p) + 1, 0xFF]) + p if len(p) < 255 else b""
    tries = [raw, record(raw)]
    for key, hexv in mfg.items():  # Android's map: company id -> payload after the id
        cid = int(str(key), 16)
        tries.append(record(bytes([cid & 0xFF, cid >> 8 & 0xFF]) + bytes.fromhex(str(hexv))))
    return next((f for f in (decode_adv(r, mac) for r in tries) if f), None)

def decode_notify(v):
    """GATT notify frame: <int32 distance_mm><int16 pitch><int16 roll><int16 battery_raw>."""
    if len(v) < 10:
        return None
    dist, pitch, roll, batt = struct.unpack_from("<ihhh", v)
    return {"distance_m": dist / 1000, "pitch": pitch, "roll": roll, "battery_raw": batt}

def short_uuid(u):
    u = str(u or "").lower()
    m = re.fullmatch(r"0000([0-9a-f]{4})-0000-1000-8000-00805f9b34fb", u)
    return m.group(1) if m else u.removeprefix("0x")

def volumes(s, ratio):
    """Litres in the tank and in total, from the shape dims; {} when they are not set."""
    length, width, height = s["length"], s["width"], s["emptyDistance"] - s["fullDistance"]
    shape, f = int(s["shapeType"]), ratio / 100
    if shape == 1 and length and width:
        total, frac = length * width * height, f
    elif shape == 2 and width:
        total, frac = math.pi * (width / 2) ** 2 * height, f
    elif shape == 3 and length and width:  # lying cylinder: area of the wetted circle segment
        r = width / 2
        h = min(max(f * width, 0.0), width)
        seg = r * r * math.acos((r - h) / r) - (r - h) * math.sqrt(max(2 * r * h - h * h, 0.0))
        total, frac = math.pi * r * r * length, seg / (math.pi * r * r)
    else:
        return {}
    return {"capacity": round(total * frac * 1000, 1), "totalCapacity": round(total * 1000, 1)}

# ---- The in-memory backend ---------------------------------------------------------------

class Backend:
    def __init__(self, data, base_url):
        self.lock = threading.Lock()
        self.users = {u["username"]: u for u in data["users"]}
        self.vendors = data["vendors"]
        self.tokens = {}                      # token -> username
        self.devices, self.next_id = {}, 1    # id -> device (private keys start with "_")
        self.diags = []
        up = data["update"]
        self.apk_file = up["file"]
        self.update = {"version_code": up["version_code"], "version_name": up["version_name"],
                       "apk_url": f"{base_url}/updates/{up['file']}", "notes": up.get("notes", "")}
        self.default_apk_url = self.update["apk_url"]

    ROUTES = [  # method, path, handler, needs a token
        ("POST", r"/api/auth/login", "login", False),
        ("POST", r"/api/test/expire", "expire", True),
        ("POST", r"/api/test/ota", "set_ota", False),
        ("GET", r"/api/ota/check", "ota", False),
        ("GET", r"/devices/vendors", "vendor_list", True),
        ("GET", r"/api/devices", "list_devices", True),
        ("POST", r"/api/devices", "add_device", True),
        ("GET", r"/api/devices/(\d+)", "get_device", True),
        ("PATCH", r"/api/devices/(\d+)", "patch_device", True),
        ("DELETE", r"/api/devices/(\d+)", "delete_device", True),
        ("GET", r"/api/devices/(\d+)/live", "get_live", True),
        ("POST", r"/api/devices/(\d+)/relay", "relay", True),
        ("GET", r"/api/devices/(\d+)/settings", "get_settings", True),
        ("PUT", r"/api/devices/(\d+)/settings", "put_settings", True),
        ("POST", r"/api/ble/diagnostics", "add_diag", True),
        ("GET", r"/api/ble/diagnostics", "list_diags", True),
    ]

    def dispatch(self, method, path, body, auth):
        found = [r for r in self.ROUTES if re.fullmatch(r[1], path)]
        if not found:
            raise ApiError(404, "Not found")
        route = next((r for r in found if r[0] == method), None)
        if route is None:
            raise ApiError(405, "Method not allowed")
        _, pattern, name, needs_token = route
        user = None
        if needs_token:
            token = auth[7:].strip() if auth.lower().startswith("bearer ") else ""
            user = self.tokens.get(token)
            if user is None:
                raise ApiError(401, "Not authenticated")
        args = [int(a) for a in re.fullmatch(pattern, path).groups()]
        result = getattr(self, name)(user, body, *args)
        return result if isinstance(result, tuple) else (200, result)

    # -- session, update offer, vendors
    def login(self, _, body):
        u = self.users.get(str(body.get("username", "")))
        if u is None or not secrets.compare_digest(str(body.get("password", "")), u["password"]):
            raise ApiError(401, "Incorrect username or password")
        token = secrets.token_hex(24)
        self.tokens[token] = u["username"]
        return {"access_token": token, "username": u["username"], "role": u["role"]}

    def expire(self, user, body):
        self.tokens.clear()
        return {"ok": True}

    def ota(self, user, body):
        return self.update

    def set_ota(self, user, body):
        code = body.get("version_code")
        if isinstance(code, bool) or not isinstance(code, int):
            raise ApiError(400, "version_code must be an integer")
        self.update = {"version_code": code, "version_name": str(body.get("version_name", "")),
                       "apk_url": str(body.get("apk_url") or self.default_apk_url),
                       "notes": str(body.get("notes", ""))}
        return self.update

    def vendor_list(self, user, body):
        return self.vendors

    # -- devices
    def own(self, user, did):
        d = self.devices.get(did)
        if d is None or d["_owner"] != user:
            raise ApiError(404, "Device not found")
        return d

    def check_mac_free(self, user, mac, skip_id=None):
        if any(d["_owner"] == user and d["mac"] == mac and d["id"] != skip_id for d in self.devices.values()):
            raise ApiError(409, "A device with this MAC already exists")

    def device_view(self, d):
        out = {k: v for k, v in d.items() if not k.startswith("_")}
        out["mac_display"] = pretty_mac(d["mac"])
        out["refresh_seconds"] = 30 if is_ble(d) else 300
        live, frame = self.live(d), d.get("_frame")
        out["live"] = {"status": live["status"], "ratio": live.get("ratio"), "flow": None,
                       "flowUnit": "L/min" if d["device_type"] == "Flow" else "",
                       "last_reading_at": frame["at"] if frame else None}
        return out

    def list_devices(self, user, body):
        return [self.device_view(d) for d in self.devices.values() if d["_owner"] == user]

    def add_device(self, user, body):
        vendor = next((v for v in self.vendors if v["product_code"] == body.get("product_code")), None)
        mac = norm_mac(body.get("mac"))
        self.check_mac_free(user, mac)
        if vendor is None:
            raise ApiError(400, "Unknown vendor")
        types, dtype = vendor["device_types"], body.get("device_type")
        if not dtype:
            if len(types) > 1:
                raise ApiError(400, "This vendor makes several sensor types. Choose Liquid or Flow.")
            dtype = types[0]
        mode = body.get("connection_mode") or "cloud"
        check_choice(types, dtype, mode)
        d = {"id": self.next_id, "name": str(body.get("name") or "").strip() or pretty_mac(mac),
             "mac": mac, "product_code": vendor["product_code"], "device_type": dtype,
             "device_model": "", "location": "", "notes": "",
             "add_method": str(body.get("add_method") or "cloud"), "connection_mode": mode,
             "created_at": iso(now()), "ble": {}, "_owner": user}
        d["_settings"] = json.loads(json.dumps(DEFAULT_SETTINGS))  # a deep copy
        if dtype == "Flow":
            d["_settings"]["flow_range"] = None
        self.devices[d["id"]] = d
        self.next_id += 1
        return 201, self.device_view(d)

    def get_device(self, user, body, did):
        return self.device_view(self.own(user, did))

    def patch_device(self, user, body, did):
        d = self.own(user, did)
        new = {k: str(body[k] or "").strip() for k in ("name", "device_model", "location", "notes") if k in body}
        new.update({k: str(body[k]).strip() for k in ("device_type", "connection_mode", "add_method") if body.get(k)})
        if "name" in new and not new["name"]:
            raise ApiError(400, "Name is required")
        if "mac" in body:
            new["mac"] = norm_mac(body["mac"])
            self.check_mac_free(user, new["mac"], skip_id=did)
        types = next(v["device_types"] for v in self.vendors if v["product_code"] == d["product_code"])
        check_choice(types, new.get("device_type", d["device_type"]), new.get("connection_mode", d["connection_mode"]))
        d.update(new)
        return self.device_view(d)

    def delete_device(self, user, body, did):
        self.own(user, did)
        del self.devices[did]
        return {"ok": True}

    # -- live values
    def live(self, d):
        t = now()
        if not is_ble(d):
            return {"source": "cloud", "status": "never", "has_values": False, "fetched_at": iso(t)}
        s, frame, heard = d["_settings"], d.get("_frame"), d.get("_heard_at")
        empty, full = s["emptyDistance"], s["fullDistance"]
        stale = heard is None or t - heard > STALE_AFTER
        out = {"source": "ble", "stale": stale, "online": not stale,
               "status": "never" if heard is None else "offline" if stale else "online",
               "needs_settings": empty is None or full is None, "has_values": False,
               "volumeUnit": "L", "distanceUnit": "m", "alertType": 0,
               "upperLimit": s["upperLimit"], "lowerLimit": s["lowerLimit"], "fetched_at": iso(t)}
        if heard:
            out["last_heard_at"] = out["heartbeatTime"] = iso(heard)
        if frame:
            out.update(distance=frame["distance_m"], temperature=frame.get("temperature_c"),
                       battery_mv=frame.get("battery_mv"))
        if frame and not out["needs_settings"]:
            ratio = min(max(100 * (empty - frame["distance_m"]) / (empty - full), 0.0), 100.0)
            out.update(has_values=True, ratio=round(ratio, 1),
                       depth=round(max(empty - frame["distance_m"], 0.0), 3), **volumes(s, ratio))
            if s["high_alarm_enabled"] and ratio >= s["upperLimit"]:
                out["alertType"] = 2   # "High level alarm" in the app's alertText
            elif s["low_alarm_enabled"] and ratio <= s["lowerLimit"]:
                out["alertType"] = 1   # "Low level alarm"
        return out

    def get_live(self, user, body, did):
        return self.live(self.own(user, did))

    def relay(self, user, body, did):
        d = self.own(user, did)
        ble, at, source, dec = d["ble"], now(), body.get("source"), body.get("decoded") or {}
        if source not in ("ble_adv", "ble_gatt"):
            raise ApiError(400, "source must be ble_adv or ble_gatt")
        try:
            raw = bytes.fromhex(str(body.get("raw_hex") or ""))
            frame = decode_adv_any(raw, d["mac"], dec.get("manufacturer_data") or {}) if source == "ble_adv" else None
        except ValueError:
            raise ApiError(400, "raw_hex and manufacturer_data must be hex") from None
        if source == "ble_adv":
            ble["last_adv"] = {"raw_hex": raw.hex(), "rssi": body.get("rssi"),
                               "observed_at": body.get("observed_at"), "name": dec.get("name") or ""}
            ble["adv_count"] = ble.get("adv_count", 0) + 1
            d["_heard_at"] = at
            if frame:
                d["_frame"] = dict(frame, at=iso(at))
            return {"ok": True, "decoded": frame}
        char, stored, level = short_uuid(body.get("characteristic")), None, decode_notify(raw)
        if char == "2a19" and len(raw) == 1 and raw[0] <= 100:  # battery level, percent
            ble["battery"], stored = raw[0], "battery"
        elif char in DIS_NAMES:  # device information strings
            text = "".join(c for c in raw.decode("utf-8", "replace") if " " <= c < "\x7f").strip()
            ble.setdefault("device_info", {})[DIS_NAMES[char]], stored = text, "device_info"
        elif str(body.get("service") or "").lower() == LEVEL_SERVICE and level:
            ble["level"], stored = dict(level, at=iso(at)), "level"
            d["_frame"] = dict(d.get("_frame") or {}, **ble["level"])
        return {"ok": True, "stored": stored}

    # -- sensor settings
    def settings_view(self, d):
        s = d["_settings"]
        values = json.loads(json.dumps(s))
        values["name"] = d["name"]
        for k in LENGTH_KEYS:  # metres -> the display unit the screen edits in
            if values[k] is not None:
                values[k] = round(values[k] / UNIT_M[s["display_unit"]], 4)
        sections = ["flow", "alarms", "additional"] if d["device_type"] == "Flow" else \
            ["tank", "alarms", "liquid", "additional"]
        return {"values": values, "options": {"shapes": SHAPES, "limits": LIMITS}, "sections": sections,
                "connection_mode": "ble_relay" if is_ble(d) else d["connection_mode"],
                "online": self.live(d)["online"] if is_ble(d) else None,
                "last_control": d.get("_last_control")}

    def get_settings(self, user, body, did):
        return self.settings_view(self.own(user, did))

    def put_settings(self, user, body, did):
        d = self.own(user, did)
        old = d["_settings"]
        new = json.loads(json.dumps(old))
        unit = body.get("display_unit") or old["display_unit"]
        if unit not in UNIT_M:
            raise ApiError(400, f"display_unit must be one of {', '.join(UNIT_M)}")
        new["display_unit"] = unit
        name = str(body["name"] or "").strip() if "name" in body else d["name"]
        if not name:
            raise ApiError(400, "Name is required")
        for k, v in body.items():
            if k not in old or k in ("display_unit", "email_alerts"):
                continue
            if k in BOOL_KEYS:
                new[k] = v is True or v == "true"
            elif k == "address":
                new[k] = str(v or "").strip()
            elif k in LENGTH_KEYS:
                v = number(k, v)
                if v is not None and v < 0 and not (k == "width" and v == -1):
                    raise ApiError(400, f"{k} cannot be negative")
                new[k] = None if v is None or v < 0 else round(v * UNIT_M[unit], 6)
            else:
                new[k] = number(k, v)
        if new["shapeType"] not in [s["shapeType"] for s in SHAPES]:
            raise ApiError(400, "Unknown tank shape")
        new["shapeType"] = int(new["shapeType"])
        if None not in (new["emptyDistance"], new["fullDistance"]) and new["fullDistance"] >= new["emptyDistance"]:
            raise ApiError(400, "The full distance must be less than the empty distance")
        for k in ("upperLimit", "lowerLimit"):
            lo, hi = LIMITS[k]
            if new[k] is None or not lo <= new[k] <= hi:
                raise ApiError(400, f"{k} must be between {lo} and {hi} %")
        if new["lowerLimit"] >= new["upperLimit"]:
            raise ApiError(400, "The low alarm level must be below the high alarm level")
        if new["liquid_density"] is not None and new["liquid_density"] <= 0:
            raise ApiError(400, "liquid_density must be above 0")
        if new.get("flow_range") is not None and not LIMITS["flow"][0] <= new["flow_range"] <= LIMITS["flow"][1]:
            raise ApiError(400, "flow_range must be between %s and %s" % tuple(LIMITS["flow"]))
        if "email_alerts" in body:
            ea = body["email_alerts"] or {}
            if not isinstance(ea, dict) or not isinstance(ea.get("recipients") or [], list):
                raise ApiError(400, "email_alerts must be {enabled, on_high, on_low, recipients: [...]}")
            recipients = [str(r).strip() for r in ea.get("recipients") or [] if str(r).strip()]
            bad = [r for r in recipients if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", r)]
            if bad:
                raise ApiError(400, f"Not an email address: {bad[0]}")
            new["email_alerts"] = {"enabled": ea.get("enabled") is True, "on_high": ea.get("on_high") is not False,
                                   "on_low": ea.get("on_low") is not False, "recipients": recipients}
        changed = [k for k in new if k not in NOT_SENSOR_KEYS and new[k] != old[k]]
        d["_settings"], d["name"] = new, name
        save = {}
        if changed:
            save["sensor"] = {"ok": True, "sent": changed, "error": None} if is_ble(d) else \
                {"ok": False, "sent": [], "error": CLOUD_DOWN}
            d["_last_control"] = {"ok": save["sensor"]["ok"], "at": iso(now()), "error": save["sensor"]["error"]}
        return dict(self.settings_view(d), save=save)

    # -- Bluetooth diagnostic logs
    def add_diag(self, user, body):
        text = body.get("text")
        if not isinstance(text, str):
            raise ApiError(400, "text is required")
        entry = {"id": len(self.diags) + 1, "mac": body.get("mac"), "device_id": body.get("device_id"),
                 "size": len(text), "text": text, "_owner": user,
                 "app_version": body.get("app_version"), "phone": body.get("phone")}
        self.diags.append(entry)
        return 201, {"id": entry["id"], "size": entry["size"]}

    def list_diags(self, user, body):
        return [{k: e[k] for k in ("id", "mac", "device_id", "size", "text")} for e in self.diags if e["_owner"] == user]

# ---- HTTP(S) plumbing --------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    backend = None  # set in main()

    def handle_call(self):
        method = self.command
        size = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(size) if size else b""
        path = self.path.split("?")[0]
        b = self.backend
        if method == "GET" and path == f"/updates/{b.apk_file}":
            with open(os.path.join(HERE, "update.apk"), "rb") as f:
                return self.send(200, f.read(), "application/vnd.android.package-archive")
        try:
            try:
                body = json.loads(raw) if raw.strip() else {}
            except ValueError:
                body = None
            if not isinstance(body, dict):
                raise ApiError(400, "The body must be a JSON object")
            with b.lock:
                status, out = b.dispatch(method, path, body, self.headers.get("Authorization", ""))
        except ApiError as e:
            status, out = e.status, {"detail": e.detail}
        except Exception as e:  # a bug or a body of an unexpected shape: answer instead of hanging up
            traceback.print_exc()
            status, out = 500, {"detail": f"Internal error: {e!r}"}
        self.send(status, json.dumps(out).encode(), "application/json")

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = handle_call

    def send(self, status, data, ctype):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_request(self, code="-", size="-"):
        sys.stderr.write(f"{self.command} {self.path} {code}\n")

    def log_message(self, fmt, *args):
        sys.stderr.write(fmt % args + "\n")

class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):  # e.g. a client that rejects the certificate
        sys.stderr.write(f"connection error from {client_address[0]}: {sys.exc_info()[1]}\n")

def make_certificate(folder):
    cert, key, store = (os.path.join(folder, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                    "-subj", "/CN=localhost", "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1",
                    "-keyout", key, "-out", cert], check=True, capture_output=True)
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-storetype", "PKCS12", "-keystore", store,
                    "-storepass", "changeit", "-alias", "velnevo-backend", "-file", cert],
                   check=True, capture_output=True)
    return cert, key, store

def main():
    ap = argparse.ArgumentParser(description="Stand-in backend for the VelneVo app (HTTPS on 127.0.0.1)")
    ap.add_argument("--port", type=int, default=0, help="port to listen on; 0 picks a free one")
    ap.add_argument("--dir", help="where to write cert.pem, key.pem and truststore.p12 (default: a temp dir)")
    args = ap.parse_args()
    folder = os.path.abspath(args.dir or tempfile.mkdtemp(prefix="velnevo-backend-"))
    os.makedirs(folder, exist_ok=True)
    try:
        cert, key, store = make_certificate(folder)
    except subprocess.CalledProcessError as e:
        sys.exit(f"making the certificate failed: {' '.join(e.cmd[:2])}: {e.stderr.decode(errors='replace')}")
    server = Server(("127.0.0.1", args.port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    # The handshake happens in each request's thread, so a silent client can't block accept().
    server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    base = f"https://localhost:{server.server_address[1]}"
    with open(os.path.join(HERE, "backend-data.json")) as f:
        Handler.backend = Backend(json.load(f), base)
    print(f"READY {base} {store}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
