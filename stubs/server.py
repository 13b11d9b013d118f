#!/usr/bin/env python3
"""Stand-in for the company's server (stubs/): serves the routes of shared/API.md under /api on
127.0.0.1 for the app and its tests; data lives in memory.

Usage: python3 stubs/server.py [port] [--version-code N] [--version-name X.Y.Z] [--absent]
The port defaults to 8080; 0 picks a free one. The first line on stdout is
"listening 127.0.0.1:<port>". Seed accounts: jan/jan123 (employee), admin/admin123 (admin).
"""
import argparse, base64, datetime, io, json, re, secrets, textwrap, threading, traceback
import unicodedata, uuid, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from types import SimpleNamespace
from urllib.parse import parse_qs, urlsplit

LOCK = threading.Lock()
LIMIT = 110 * 1024 * 1024
EVENT_TYPES = ("start", "break", "resume", "end")
JSON = "application/json; charset=utf-8"
STALE = "Dane pochodzą z poprzedniej kopii serwera. Synchronizuj ponownie."
S = {}  # the whole server state, read and written only while holding LOCK

class Fail(Exception):
    """An error answer: an HTTP status and a Polish message."""
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status

def new_id(): return str(uuid.uuid4())

def seed(version_code, version_name, absent=False):
    today = datetime.date.today()
    day = lambda n: (today + datetime.timedelta(days=n)).isoformat()
    ms = lambda n: int(datetime.datetime.fromisoformat(day(n) + "T16:00").timestamp() * 1000)
    # Account ids stay the same across restarts, as a real server's do.
    user = lambda login, password, name, role: {
        "id": str(uuid.uuid5(uuid.NAMESPACE_URL, "firmotakt:" + login)), "login": login, "password": password, "name": name, "role": role}
    job = lambda title, address, status, visits: {
        "id": new_id(), "title": title, "address": address, "status": status, "visits": visits}
    absence = lambda kind, source, status, start, end, ended=None: {
        "id": new_id(), "kind": kind, "source": source, "status": status,
        "from_day": day(start), "to_day": day(end), "ended_at": ended}
    jan = user("jan", "jan123", "Jan Kowalski", "employee")
    admin = user("admin", "admin123", "Anna Nowak", "admin")
    visit = {"id": new_id(), "result": "fixed", "note": "Wymieniono siłownik.", "at": ms(-3), "photos": []}
    S.update(users={jan["id"]: jan, admin["id"]: admin}, tokens={}, generation=secrets.token_hex(8),
             events={}, points={}, sync_jobs={}, device={}, notices={}, issues={}, job_photos={},
             inspections={}, deleted=set(), inspection_photos={},
             version={"versionCode": version_code, "version": version_name})
    S["jobs"] = {jan["id"]: [job("Naprawa bramy", "ul. Marszałkowska 12, Warszawa", "open", []),
                             job("Wymiana zamka w drzwiach", "ul. Puławska 45, Warszawa", "rejected", []),
                             job("Przegląd domofonu", "ul. Grójecka 8, Warszawa", "done", [visit])]}
    # None is ongoing today. The L4 one is a sick leave, which the app treats as ongoing until
    # ended_at whatever its to_day, so it carries an ended_at in the past.
    S["absences"] = {jan["id"]: [absence("vacation", "app", "accepted", -40, -33),
                                 absence("sick", "app", "pending", 10, 12),
                                 absence("other", "app", "rejected", -20, -19),
                                 absence("sick", "l4", "accepted", -60, -55, ms(-55))]}
    if absent:  # --absent: an accepted vacation that goes on today
        S["absences"][jan["id"]].append(absence("vacation", "app", "accepted", -1, 2))

def obj(raw):
    """The request body as a JSON object; an empty body counts as {}."""
    try:
        data = json.loads(raw) if raw.strip() else {}
    except ValueError:
        data = None
    if not isinstance(data, dict):
        raise Fail(400, "Nieprawidłowy format danych (JSON).")
    return data

def text(body, key):
    """A text field of the body; missing or null counts as ""."""
    value = "" if body.get(key) is None else body[key]
    if not isinstance(value, str):
        raise Fail(400, f"Pole {key} musi być tekstem.")
    return value

def decode(data):
    """Base64 text as bytes; empty when it is not valid base64."""
    try:
        return base64.b64decode(data, validate=True)
    except ValueError:
        return b""

def required_id(body):
    if not isinstance(body.get("id"), str) or not body["id"]:
        raise Fail(400, "Brak identyfikatora.")
    return body["id"]

def public(user):
    return {k: user[k] for k in ("id", "name", "login", "role")}

def authenticate(headers):
    header = headers.get("Authorization", "")
    uid = S["tokens"].get(header[7:] if header.startswith("Bearer ") else "")
    if not uid:
        raise Fail(401, "Sesja wygasła. Zaloguj się ponownie.")
    return S["users"][uid]

# --- account -------------------------------------------------------------------------------------
def login(c):
    body = obj(c.raw)
    for user in S["users"].values():
        if user["login"] == body.get("login") and user["password"] == body.get("password"):
            token = secrets.token_hex(32)
            S["tokens"][token] = user["id"]
            return {"token": token, "user": public(user)}
    raise Fail(401, "Nieprawidłowy login lub hasło.")

def me(c): return public(c.user)
def app_version(c): return dict(S["version"])

# --- sync ----------------------------------------------------------------------------------------
def check_items(items, events):
    if not isinstance(items, list):
        raise Fail(400, "Nieprawidłowe dane synchronizacji.")
    for item in items:
        ok = (isinstance(item, dict) and isinstance(item.get("id"), str) and item["id"] != ""
              and type(item.get("at")) is int)
        if not ok or events and item.get("type") not in EVENT_TYPES:
            raise Fail(400, "Nieprawidłowe zdarzenie pracy." if events else "Nieprawidłowy punkt GPS.")
    return items

def hold(store, uid, items):
    """Keeps items by id (a resent id is not duplicated) and answers the ids now held."""
    held = store.setdefault(uid, {})
    for item in items:
        held.setdefault(item["id"], item)
    return list(dict.fromkeys(item["id"] for item in items))

def user_events(uid):
    return sorted(S["events"].get(uid, {}).values(), key=lambda e: (e["at"], e["id"]))

def check_generation(body):
    if body.get("generation") != S["generation"]:
        raise Fail(409, STALE)

def apply_batch(uid, body, events, points):
    check_generation(body)
    return {"eventIds": hold(S["events"], uid, events), "pointIds": hold(S["points"], uid, points),
            "events": user_events(uid)}

def read_batch(c):
    body = obj(c.raw)
    return body, check_items(body.get("events", []), True), check_items(body.get("points", []), False)

def sync(c): return apply_batch(c.user["id"], *read_batch(c))

def sync_job_create(c):
    body, events, points = read_batch(c)
    try:
        job = {"status": "done", "result": apply_batch(c.user["id"], body, events, points)}
    except Fail as failure:
        job = {"status": "failed", "error": str(failure), "errorStatus": failure.status}
    job_id = secrets.token_hex(32)
    S["sync_jobs"][job_id] = (c.user["id"], job)
    return {"jobId": job_id}

def sync_job_get(c, job_id):
    owner, job = S["sync_jobs"].get(job_id, (None, None))
    if owner != c.user["id"]:
        raise Fail(404, "Nie znaleziono przesyłki.")
    return job

def sync_reconcile(c):
    body = obj(c.raw)
    events = check_items(body.get("events"), True)
    check_generation(body)
    return {"eventIds": hold(S["events"], c.user["id"], events)}

def sync_status(c): return {"generation": S["generation"]}

def device_status(c):
    S["device"][c.user["id"]] = obj(c.raw)
    return {"ok": True}

def sync_notice(c):
    body = obj(c.raw)
    S["notices"].setdefault(required_id(body), dict(body, userId=c.user["id"]))
    return {"ok": True}

def backup_upload(c):
    if c.user["role"] != "admin":
        raise Fail(403, "Brak uprawnień.")
    try:
        archive = zipfile.ZipFile(io.BytesIO(c.raw))
    except zipfile.BadZipFile:
        raise Fail(400, "Plik nie jest kopią ZIP.")
    try:
        events = json.loads(archive.read("events.json")) if "events.json" in archive.namelist() else []
    except (ValueError, zipfile.BadZipFile):
        raise Fail(400, "Nieprawidłowy plik events.json w kopii.")
    check_items(events, True)
    employee = next(u["id"] for u in S["users"].values() if u["role"] == "employee")
    restored = {}
    for event in events:
        owner = event.get("userId")
        owner = owner if isinstance(owner, str) and owner in S["users"] else employee
        restored.setdefault(owner, {})[event["id"]] = {k: v for k, v in event.items() if k != "userId"}
    S["events"], S["generation"] = restored, secrets.token_hex(8)
    return {"restored": sum(map(len, restored.values())), "generation": S["generation"]}

# --- absences, issues, jobs, notifications -------------------------------------------------------
def absences(c): return {"absences": S["absences"].get(c.user["id"], [])}

def absence_end(c, absence_id):
    body = obj(c.raw)
    absence = next((a for a in S["absences"].get(c.user["id"], []) if a["id"] == absence_id), None)
    if absence is None:
        raise Fail(404, "Nie znaleziono nieobecności.")
    if absence["source"] == "l4":
        raise Fail(403, "L4 może zmienić tylko administrator.")
    if type(body.get("at")) is not int:
        raise Fail(400, "Nieprawidłowy czas zakończenia.")
    absence["ended_at"] = body["at"]
    return {"ok": True}

def issues(c):
    body = obj(c.raw)
    if len(text(body, "description").strip()) < 3:
        raise Fail(400, "Opisz problem (co najmniej 3 znaki).")
    S["issues"].setdefault(required_id(body), dict(body, userId=c.user["id"]))
    return {"id": body["id"]}

def find_job(c, job_id):
    job = next((j for j in S["jobs"].get(c.user["id"], []) if j["id"] == job_id), None)
    if job is None:
        raise Fail(404, "Nie znaleziono zadania.")
    return job

def jobs(c): return {"jobs": S["jobs"].get(c.user["id"], [])}

def job_photo(c, job_id):
    find_job(c, job_id)
    body = obj(c.raw)
    photo_id = required_id(body)
    match = re.fullmatch(r"data:image/(?:jpeg|png);base64,(.+)", text(body, "data"), re.S)
    data = decode(match.group(1)) if match else b""
    if not data:
        raise Fail(400, "Nieprawidłowe zdjęcie.")
    S["job_photos"][(job_id, photo_id)] = {"visitId": body.get("visitId"), "data": data}
    return {"id": photo_id}

def job_visit(c, job_id):
    job = find_job(c, job_id)
    body = obj(c.raw)
    visit_id = required_id(body)
    if any(v["id"] == visit_id for v in job["visits"]):
        return {"id": visit_id}
    if body.get("result") not in ("fixed", "not_fixed"):
        raise Fail(400, "Nieprawidłowy wynik wizyty.")
    photos = body.get("photos", [])
    if not isinstance(photos, list) or not all(isinstance(p, str) for p in photos):
        raise Fail(400, "Nieprawidłowa lista zdjęć.")
    for photo_id in photos:
        if (job_id, photo_id) not in S["job_photos"]:
            raise Fail(400, f"Brak zdjęcia {photo_id}. Wyślij je ponownie.")
    job["visits"].append({"id": visit_id, "result": body["result"], "note": text(body, "note"),
                          "at": body.get("at"), "photos": photos})
    if body["result"] == "fixed":
        job["status"] = "done"
    return {"id": visit_id}

def request_notifications(c):
    uid = c.user["id"]
    items = [{"id": "job-" + j["id"], "kind": "job", "message": "Zadanie: " + j["title"]}
             for j in S["jobs"].get(uid, []) if j["status"] in ("open", "rejected")]
    labels = {"accepted": "zaakceptowana", "rejected": "odrzucona"}
    items += [{"id": f"absence-{a['id']}-{a['status']}", "kind": "message",
               "message": f"Nieobecność {a['from_day']}–{a['to_day']}: {labels[a['status']]}"}
              for a in S["absences"].get(uid, []) if a["status"] in labels]
    return {"notifications": items}

# --- inspections ---------------------------------------------------------------------------------
def fold(line):
    """ASCII text for the standard Helvetica font: Polish letters lose their marks."""
    line = line.replace("ł", "l").replace("Ł", "L")
    line = "".join(ch for ch in unicodedata.normalize("NFKD", line) if not unicodedata.combining(ch))
    return "".join(ch if " " <= ch <= "~" else "?" if ch > "~" else " " for ch in line)

def make_pdf(lines):
    """A one-page PDF 1.4: the first line as a heading, the rest below it."""
    rows = []
    for line in lines:
        rows += textwrap.wrap(fold(line), 90) or [""]
    esc = lambda s: s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    stream = (f"BT /F1 16 Tf 50 790 Td ({esc(rows[0])}) Tj /F1 11 Tf 16 TL T* T* "
              + " ".join(f"({esc(r)}) Tj T*" for r in rows[1:46]) + " ET")
    objects = ["<< /Type /Catalog /Pages 2 0 R >>",
               "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
               "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] "
               "/Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
               "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
               f"<< /Length {len(stream)} >>\nstream\n{stream}\nendstream"]
    out, offsets = bytearray(b"%PDF-1.4\n"), []
    for number, body in enumerate(objects, 1):
        offsets.append(len(out))
        out += f"{number} 0 obj\n{body}\nendobj\n".encode("ascii")
    xref = len(out)
    out += f"xref\n0 {len(objects) + 1}\n0000000000 65535 f \n".encode("ascii")
    out += "".join(f"{offset:010d} 00000 n \n" for offset in offsets).encode("ascii")
    out += f"trailer\n<< /Size {len(objects) + 1} /Root 1 0 R >>\nstartxref\n{xref}\n%%EOF".encode("ascii")
    return bytes(out)

def find_inspection(inspection_id):
    inspection = S["inspections"].get(inspection_id)
    if inspection is None:
        raise Fail(404, "Nie znaleziono przeglądu.")
    return inspection

def inspections(c):
    deleted = c.query.get("deleted") == ["1"]
    return {"inspections": [i for i in S["inspections"].values() if (i["id"] in S["deleted"]) == deleted]}

def inspection_create(c):
    body = obj(c.raw)
    title = text(body, "title").strip()
    if not title:
        raise Fail(400, "Podaj tytuł przeglądu.")
    inspection = {"id": new_id(), "title": title, "address": text(body, "address").strip(),
                  "notes": "", "photos": []}
    S["inspections"][inspection["id"]] = inspection
    return inspection

def inspection_get(c, inspection_id): return find_inspection(inspection_id)

def inspection_update(c, inspection_id):
    inspection, body = find_inspection(inspection_id), obj(c.raw)
    changes = {key: text(body, key) for key in ("title", "address", "notes") if key in body}
    if "title" in changes and not changes["title"].strip():
        raise Fail(400, "Podaj tytuł przeglądu.")
    inspection.update(changes)
    return inspection

def inspection_delete(c, inspection_id):
    S["deleted"].add(find_inspection(inspection_id)["id"])
    return {"ok": True}

def inspection_photo_add(c, inspection_id):
    inspection, body = find_inspection(inspection_id), obj(c.raw)
    data = decode(text(body, "data"))
    mime = ("image/jpeg" if data.startswith(b"\xff\xd8") else
            "image/png" if data.startswith(b"\x89PNG") else None)
    if mime is None:
        raise Fail(400, "Zdjęcie musi być w formacie JPEG lub PNG.")
    photo_id = new_id()
    S["inspection_photos"][photo_id] = (inspection_id, data, mime)
    inspection["photos"].append(photo_id)
    return {"id": photo_id}

def inspection_photo_get(c, inspection_id, photo_id):
    find_inspection(inspection_id)
    owner, data, mime = S["inspection_photos"].get(photo_id, (None, None, None))
    if owner != inspection_id:
        raise Fail(404, "Nie znaleziono zdjęcia.")
    return data, mime

def inspection_pdf(c, inspection_id, second_id):
    if second_id != inspection_id:
        raise Fail(404, "Nie znaleziono dokumentu.")
    i = find_inspection(inspection_id)
    lines = ["Protokół przeglądu", "Tytuł: " + i["title"], "Adres: " + i["address"], "", "Uwagi:"]
    lines += (i["notes"] or "brak").splitlines() + ["", f"Liczba zdjęć: {len(i['photos'])}"]
    return make_pdf(lines), "application/pdf"

FORMS = {"protokol": ["Protokół przeglądu", "Tytuł", "Adres", "Data", "Uwagi", "Podpis"],
         "mieszkanie": ["Protokół przeglądu mieszkania", "Adres mieszkania", "Instalacja elektryczna",
                        "Instalacja wodna", "Okna i drzwi", "Uwagi", "Podpis"]}

def inspection_form(c, name):
    """A blank form: the title, then labelled empty lines."""
    title, *labels = FORMS[name]
    lines = [title] + [line for label in labels for line in ("", label + ": " + "." * 50)]
    return make_pdf(lines), "application/pdf"

def inspection_export(c, inspection_id): return dict(find_inspection(inspection_id))

ID = r"([^/]+)"
ROUTES = [
    ("POST", "/login", login), ("GET", "/app-version", app_version), ("GET", "/me", me),
    ("GET", "/sync-status", sync_status), ("POST", "/sync-jobs", sync_job_create),
    ("GET", "/sync-jobs/" + ID, sync_job_get), ("POST", "/sync", sync),
    ("POST", "/sync-reconcile", sync_reconcile), ("POST", "/device-status", device_status),
    ("POST", "/notices/sync-issue", sync_notice), ("POST", "/backups/upload", backup_upload),
    ("GET", "/absences", absences), ("POST", f"/absences/{ID}/end", absence_end),
    ("POST", "/issues", issues), ("GET", "/jobs", jobs),
    ("POST", f"/jobs/{ID}/photos", job_photo), ("POST", f"/jobs/{ID}/visits", job_visit),
    ("GET", "/request-notifications", request_notifications),
    ("GET", "/inspections", inspections), ("POST", "/inspections", inspection_create),
    ("GET", r"/inspections/catalog/(protokol|mieszkanie)\.pdf", inspection_form),
    ("GET", "/inspections/" + ID, inspection_get), ("POST", "/inspections/" + ID, inspection_update),
    ("POST", f"/inspections/{ID}/delete", inspection_delete),
    ("POST", f"/inspections/{ID}/photo", inspection_photo_add),
    ("GET", f"/inspections/{ID}/photo/{ID}", inspection_photo_get),
    ("GET", f"/inspections/{ID}/pdf/{ID}", inspection_pdf),
    ("GET", f"/inspections/{ID}/export", inspection_export),
]
PUBLIC = (login, app_version)

class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):  # quiet: no access log
        pass

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():  # Network.uploadBackup
            data = bytearray()
            while (size := int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)) > 0:
                data += self.rfile.read(size)
                self.rfile.readline()
                if len(data) > LIMIT:
                    raise Fail(413, "Za duże żądanie.")
            while self.rfile.readline().strip():
                pass
            return bytes(data)
        length = int(self.headers.get("Content-Length") or 0)
        if length > LIMIT:
            raise Fail(413, "Za duże żądanie.")
        return self.rfile.read(length)

    def answer(self, status, data, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def dispatch(self):
        try:
            raw = self.read_body()
            url = urlsplit(self.path)
            path = url.path[4:] if url.path.startswith("/api/") else ""
            for method, pattern, handler in ROUTES:
                match = method == self.command and re.fullmatch(pattern, path)
                if match:
                    with LOCK:
                        user = None if handler in PUBLIC else authenticate(self.headers)
                        context = SimpleNamespace(user=user, raw=raw, query=parse_qs(url.query))
                        result = handler(context, *match.groups())
                        if isinstance(result, dict):
                            result = json.dumps(result, ensure_ascii=False).encode(), JSON
                    return self.answer(200, *result)
            raise Fail(404, "Nie znaleziono.")
        except Fail as failure:
            status, message = failure.status, str(failure)
        except ValueError:
            status, message = 400, "Nieprawidłowe żądanie."
        except Exception:
            traceback.print_exc()
            status, message = 500, "Błąd serwera."
        self.answer(status, json.dumps({"error": message}, ensure_ascii=False).encode(), JSON)

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = dispatch

def main():
    parser = argparse.ArgumentParser(description="Stand-in for the company's server (stubs/).")
    parser.add_argument("port", nargs="?", type=int, default=8080)
    parser.add_argument("--version-code", type=int, default=50)
    parser.add_argument("--version-name", default="0.3.49")
    parser.add_argument("--absent", action="store_true", help="jan is on a vacation that goes on today")
    args = parser.parse_args()
    seed(args.version_code, args.version_name, args.absent)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"listening 127.0.0.1:{server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        server.server_close()

if __name__ == "__main__":
    main()
