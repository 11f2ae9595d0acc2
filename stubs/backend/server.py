#!/usr/bin/env python3
"""Stand-in for the app's four servers (main API, move permit, shopping permit, call server) for local runs and tests.

The app sends each request here with the original host as the first path segment
(https://c19.example:3000/api/x -> http://127.0.0.1:PORT/c19.example/api/x). State is kept in memory, content
comes from seed.json, OTPs are printed to stdout. Usage: python3 server.py [--port N] (default 8090, 0 = any free port)
"""
import argparse, base64, copy, json, os, re, secrets, struct, threading, zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

SEED = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'seed.json'), encoding='utf-8'))
HOSTS = {'c19.example': 'c19', 'move.example': 'move', 'shopping.example': 'shop', 'comms.example': 'comms',
         'api.ipify.org': 'ip', 'www.myexternalip.com': 'ip'}
LOCK = threading.Lock()
USERS = {'c19': {}, 'move': {}, 'shop': {}}   # server -> user id -> user JSON
TOKENS = {'c19': {}, 'move': {}, 'shop': {}}  # server -> bearer token -> user id
PASSWORDS = {}                                # (server, user id) -> password of a move/shopping account
OTPS = {}                                     # phone digits or e-mail -> {code, exp, sent: [times]}
DATA = {}                                     # collection name -> stored records
PATIENTS = {}                                 # seeded patient id -> quarantine and lab data
OTP_LIMIT, OTP_WINDOW = 3, 600                # 3 unused codes within 10 minutes block the number


def coll(name):
    return DATA.setdefault(name, [])


def utcnow():
    return datetime.now(timezone.utc)


def iso(t=None):
    return (t or utcnow()).isoformat(timespec='milliseconds').replace('+00:00', 'Z')


def new_id():
    return secrets.token_hex(12)


def digits(s):
    return re.sub(r'\D', '', s or '')


def num(s, default):
    try:
        return int(s)
    except (TypeError, ValueError):
        return default


class Reply(Exception):
    def __init__(self, code, body):
        self.code, self.body = code, body


def ok(data=None, msg='Success'):
    return {'status': True, 'msg': msg, 'data': {} if data is None else data}


def fail(msg, data=None):
    return {'status': False, 'msg': msg, 'data': {} if data is None else data}


def tr(v, lang):
    return (v.get(lang) or v['en']) if isinstance(v, dict) and 'en' in v else v


def loc(x, lang):
    """Replaces every {en, ar} value with its text in lang."""
    if isinstance(x, list):
        return [loc(i, lang) for i in x]
    if isinstance(x, dict):
        return tr(x, lang) if 'en' in x else {k: loc(v, lang) for k, v in x.items()}
    return x


def find(items, _id):
    return next((i for i in items if i.get('_id') == _id), None)


def page(items, q, size=10):
    size = num(q.get('size'), size)
    return items[num(q.get('page'), 0) * size:][:size]


def filtered(items, q, lang, *fields):
    """The list filters the app sends: text (searched in fields) and createdAt (a lower bound, ISO or dd/MM/yyyy); newest first."""
    text, since = (q.get('text') or '').lower(), q.get('createdAt') or ''
    since = re.sub(r'^(\d\d)/(\d\d)/(\d{4})$', r'\3-\2-\1', since)  # the app's filter sends dd/MM/yyyy
    out = [i for i in items if not text or any(text in tr(i.get(f, ''), lang).lower() for f in fields)]
    if re.match(r'\d{4}-\d\d-\d\d', since):
        out = [i for i in out if i['createdAt'] >= since]
    return sorted(out, key=lambda i: i['createdAt'], reverse=True)


def dig(d, path):
    for p in path.split('.'):
        d = d.get(p) if isinstance(d, dict) else None
    return d


def taken(u, docs):
    """True when another verified account already holds one of these document numbers ({dotted path: number})."""
    return any(v and o is not u and o['phoneVerified'] and dig(o['userDetail'], k) == v for k, v in docs.items() for o in USERS['c19'].values())


# ---------------------------------------------------------------- QR code: version 2, level L, byte mode, mask 0
def qr_matrix(text):
    data = text.encode()[:32]  # the ids encoded here have 24 characters
    n, ecn, size = 34, 10, 25
    bits = ('0100' + format(len(data), '08b') + ''.join(format(b, '08b') for b in data) + '0000')[:n * 8]
    bits += '0' * (-len(bits) % 8)
    cw = ([int(bits[i:i + 8], 2) for i in range(0, len(bits), 8)] + [0xEC, 0x11] * n)[:n]
    exp, log, x = [0] * 512, [0] * 256, 1
    for i in range(255):
        exp[i] = exp[i + 255] = x
        log[x] = i
        x = (x << 1) ^ (0x11D if x & 0x80 else 0)
    mul = lambda a, b: exp[log[a] + log[b]] if a and b else 0
    gen = [1]
    for i in range(ecn):
        gen = [(gen[j] if j < len(gen) else 0) ^ (mul(gen[j - 1], exp[i]) if j else 0) for j in range(len(gen) + 1)]
    rem = cw + [0] * ecn
    for i in range(n):
        for j in range(1, ecn + 1):
            rem[i + j] ^= mul(gen[j], rem[i])
    stream = ''.join(format(b, '08b') for b in cw + rem[n:])
    m = [[0] * size for _ in range(size)]
    func = [[False] * size for _ in range(size)]

    def put(x, y, v):
        m[y][x], func[y][x] = int(v), True

    for cx, cy in ((3, 3), (size - 4, 3), (3, size - 4)):  # finder patterns with their separators
        for dy in range(-4, 5):
            for dx in range(-4, 5):
                if 0 <= cx + dx < size and 0 <= cy + dy < size:
                    put(cx + dx, cy + dy, max(abs(dx), abs(dy)) not in (2, 4))
    for i in range(8, size - 8):  # timing patterns
        put(i, 6, i % 2 == 0)
        put(6, i, i % 2 == 0)
    for dy in range(-2, 3):  # alignment pattern
        for dx in range(-2, 3):
            put(18 + dx, 18 + dy, max(abs(dx), abs(dy)) != 1)
    rem10 = 8  # format: level L (01), mask 0, BCH(15,5)
    for _ in range(10):
        rem10 = (rem10 << 1) ^ ((rem10 >> 9) * 0x537)
    fmt = (8 << 10 | rem10) ^ 0x5412
    for i in range(15):
        b = (fmt >> i) & 1
        put(8, i if i < 6 else i + 1 if i < 8 else size - 15 + i, b)
        put(size - 1 - i if i < 8 else 7 if i == 8 else 14 - i, 8, b)
    put(8, size - 8, 1)
    k, right = 0, size - 1
    while right >= 1:
        if right == 6:
            right = 5
        for vert in range(size):
            for x in (right, right - 1):
                y = size - 1 - vert if ((right + 1) & 2) == 0 else vert
                if not func[y][x]:
                    m[y][x] = (k < len(stream) and stream[k] == '1') ^ ((x + y) % 2 == 0)
                    k += 1
        right -= 2
    return m


def qr_png_base64(text, scale=4, border=4):
    m = qr_matrix(text)
    w, rows = len(m) + 2 * border, []
    for y in range(-border, len(m) + border):
        line = bytes(0 if 0 <= y < len(m) and 0 <= x < len(m) and m[y][x] else 255
                     for x in range(-border, len(m) + border) for _ in range(scale))
        rows += [b'\0' + line] * scale
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    png = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w * scale, w * scale, 8, 0, 0, 0, 0))
           + chunk(b'IDAT', zlib.compress(b''.join(rows))) + chunk(b'IEND', b''))
    return base64.b64encode(png).decode()


# ---------------------------------------------------------------- requests, sessions, users
ROUTES = []


def route(method, servers, pattern):
    rx = re.compile('^' + re.sub(r'<(\w+)>', r'(?P<\1>[^/]+)', re.escape(pattern)) + '$')

    def wrap(fn):
        ROUTES.extend((method, s, rx, fn) for s in servers.split())
        return fn
    return wrap


class Req:
    def __init__(self, server, method, path, query, headers, body, ip):
        self.server, self.method, self.path, self.ip = server, method, path, ip
        self.q = {k: v[0] for k, v in parse_qs(query, keep_blank_values=True).items()}
        self.lang = self.q.get('lang') if self.q.get('lang') in ('en', 'ar') else 'en'
        auth = headers.get('Authorization') or ''
        self.token = auth[7:].strip() if auth.lower().startswith('bearer ') else ''
        ctype = headers.get('Content-Type') or ''
        self.body, self.form, self.files = {}, {}, []
        if 'multipart/form-data' in ctype:
            self.parse_multipart(body, ctype)
        elif body:
            try:
                self.body = json.loads(body)
            except ValueError:
                raise Reply(400, fail('Malformed JSON body'))

    def parse_multipart(self, body, ctype):
        b = re.search(r'boundary="?([^";]+)"?', ctype)
        for part in body.split(b'--' + b.group(1).encode())[1:] if b else []:
            head, _, content = part.partition(b'\r\n\r\n')
            head, content = head.decode('utf-8', 'replace'), content[:-2] if content.endswith(b'\r\n') else content
            name, fname = re.search(r'[; ]name="([^"]*)"', head), re.search(r'filename="([^"]*)"', head)
            if fname and name:
                self.files.append({'field': name.group(1), 'filename': fname.group(1), 'size': len(content), 'content': content})
            elif name:
                self.form[name.group(1)] = content.decode('utf-8', 'replace')


def me(r, uid=None):
    """The user of the bearer token on this request's server (401 if none); uid, when the app names one, must be theirs."""
    u = USERS[r.server].get(TOKENS[r.server].get(r.token))
    if not u:
        raise Reply(401, fail('Unauthorized: sign in again'))
    if uid and uid != u['_id']:
        raise Reply(403, fail('This account cannot act for another user'))
    return u


def login_token(server, user):
    token = secrets.token_hex(24)
    TOKENS[server][token] = user['_id']
    return token


def touch(u):
    u['updatedAt'] = iso()
    return u


def user_by(server, **kw):
    return next((u for u in USERS[server].values() if all(
        digits(u.get(k)) == digits(v) if k == 'phone' else u.get(k) == v for k, v in kw.items())), None)


def set_path(d, key, value):
    *parents, last = key.split('.')
    for p in parents:
        d[p] = d[p] if isinstance(d.get(p), dict) else {}
        d = d[p]
    d[last] = value


def store_file(r, owner, f):
    rec = dict(f, _id=new_id(), server=r.server, owner=owner, createdAt=iso())
    coll('files').append(rec)
    return 'uploads/%s-%s' % (rec['_id'], f['filename'])


FILE_FIELDS = {'emiratesIDFrontImage': 'emiratesIDInfo.frontImage', 'emiratesIDBackImage': 'emiratesIDInfo.backImage',
               'passportNumberFrontImage': 'passportInfo.frontImage', 'entryPermitFrontImage': 'entryPermitInfo.frontImage'}


def apply_details(r, u, fields, files=()):
    """Writes text fields (dotted names are nested objects) and uploaded documents into the user and userDetail."""
    d = u['userDetail'] = u.get('userDetail') or {}
    nat = {k[12:]: v for k, v in fields.items() if k.startswith('nationality.')}
    for k, v in fields.items():
        if k in ('fullName', 'name', 'login'):
            d['fullName'] = u['login'] = v
        elif k in ('email', 'userEmail'):
            u['userEmail' if r.server == 'c19' else 'email'] = v
        elif k in ('firstName', 'lastName'):
            u[k] = v
        elif k not in ('_id', 'phone', 'role', 'password', 'confirmPassword') and not k.startswith('nationality.'):
            set_path(d, k, v)
    for f in files:
        path = store_file(r, u['_id'], f)
        if f['field'] in FILE_FIELDS:
            set_path(d, FILE_FIELDS[f['field']], path)
    c = nat and next((c for c in SEED['countries'] if nat.get('countryId') in (None, c['_id'])
                      and nat.get('countryCode') in (None, c['country_code']['iso2'])), None)
    if nat:
        d['nationality'] = [dict({'_id': new_id()}, **dict(c and {'countryId': c['_id'], 'countryCode': c['country_code']['iso2'],
                                                             'countryName': c['country']['en']} or {}, **nat))]
    return touch(u)


def otp_reply(key, shown, user, msg='A verification code has been sent'):
    """Creates and prints a fresh OTP for a phone (digits) or e-mail, unless too many unused codes were sent lately."""
    rec, t = OTPS.setdefault(key, {'sent': []}), utcnow().timestamp()
    rec['sent'] = [s for s in rec['sent'] if t - s < OTP_WINDOW]
    exists = {'userExists': user is not None}
    if len(rec['sent']) >= OTP_LIMIT:
        wait = int(OTP_WINDOW - (t - rec['sent'][0])) + 1
        return {'status': True, 'msg': 'Too many codes. Try again in %d seconds.' % wait, 'blockTime': wait, 'data': exists}
    rec.update(code='%06d' % secrets.randbelow(10 ** 6), exp=t + 300)
    rec['sent'].append(t)
    print('OTP for %s: %s' % (shown, rec['code']), flush=True)
    return {'status': True, 'msg': msg, 'blockTime': 0, 'data': exists}


def check_otp(key, code):
    rec = OTPS.get(key) or {}
    if rec.get('code') != (code or '').strip() or rec['exp'] < utcnow().timestamp():
        return False
    del rec['code']
    rec['sent'] = []  # a used code lifts the limit on new ones
    return True


# ---------------------------------------------------------------- main API: accounts
@route('POST', 'c19', 'auth/sign-up/v2')
def sign_up(r):
    b = r.body
    phone, name = b.get('phone') or '', (b.get('fullName') or '').strip()
    refuse = lambda msg, **kw: dict({'status': False, 'msg': msg, 'blockTime': 0}, **kw)
    if len(digits(phone)) < 6 or not name:
        return refuse('Full name and a valid phone number are required')
    u = user_by('c19', phone=phone)
    if u and u['phoneVerified']:
        return refuse('This number is already registered. Please log in.')
    docs = {'emiratesIDInfo.emiratesID': b.get('emiratesID'), 'passportInfo.passportNumber': b.get('passportNumber')}
    if taken(u, docs):
        return refuse('This document is already linked to another account', duplicateRecord=True)
    if not u:
        u = {'_id': new_id(), 'role': 'user', 'phone': phone.lstrip('+'), 'phoneVerified': False, 'verifiedUser': False, 'isPatient': False,
             'activeWearableDevice': [], 'wearableDevices': [], 'travelRequest': [], 'firstName': '', 'lastName': '',
             'passangerTestState': 'none', 'createdAt': iso()}
        USERS['c19'][u['_id']] = u
    u.update(login=name, userEmail=b.get('email') or '', userDetail={})
    fields = dict(docs, fullName=name, **{'nationality.countryId': b.get('countryId'), 'nationality.countryName': b.get('countryName')},
                  **{k: b.get(k) for k in ('gender', 'birthDate', 'language', 'userVisaType')})
    apply_details(r, u, {k: v for k, v in fields.items() if v})
    coll('devices').append(dict(b.get('device') or {}, _id=new_id(), userId=u['_id'], udid=r.q.get('q', ''),
                                clientIP=b.get('clientIP', ''), signature=b.get('signature', ''), createdAt=iso()))
    return otp_reply(digits(phone), phone, u)


@route('POST', 'c19', 'auth/sign-in')
@route('GET', 'c19', 'auth/resend-otp')
def sign_in(r):
    phone, email = r.body.get('phone') or r.q.get('phone') or '', r.body.get('email') or ''
    u = user_by('c19', phone=phone) if digits(phone) else user_by('c19', userEmail=email) if email else None
    if not u:  # LoginActivity sends an unknown number on to sign-up
        return {'status': r.method == 'POST', 'msg': 'No account uses this number. Please sign up.', 'blockTime': 0,
                'data': {'userExists': False}}
    return otp_reply(digits(u['phone']), u['phone'], u)


@route('GET', 'c19', 'auth/verify-phone')
@route('PUT', 'c19', 'auth/verifyEmail')
def verify(r):
    email = (r.body.get('email') or '').strip()
    u = user_by('c19', userEmail=email) if r.method == 'PUT' and email else user_by('c19', phone=r.q.get('phone')) if r.method == 'GET' else None
    if not u or not check_otp(email.lower() if r.method == 'PUT' else digits(u['phone']), r.body.get('otp') or r.q.get('otp')):
        return {'status': False, 'token': '', 'msg': 'The code is wrong or has expired'}
    if r.method == 'GET':
        touch(u).update(phoneVerified=True, verifiedUser=True)
    return {'status': True, 'token': login_token('c19', u), 'userInfo': u, 'msg': 'Verified'}


@route('PUT', 'c19', 'auth/sendEmailOTP')
def send_email_otp(r):
    email = (r.body.get('email') or '').strip()
    u = user_by('c19', userEmail=email) if email else None
    if not u:
        return {'status': False, 'msg': 'No account uses this e-mail address', 'blockTime': 0, 'data': {'userExists': False}}
    return otp_reply(email.lower(), email, u, 'A verification code has been sent to your e-mail')


@route('POST', 'c19', 'auth/mobile-ticket')
def mobile_ticket(r):
    coll('tickets').append(dict(r.body, _id=new_id(), createdAt=iso()))
    return {'status': True, 'msg': 'Your request has been received'}


@route('GET', 'c19', 'auth/get-nonce')
def get_nonce(r):
    return ok(secrets.token_urlsafe(24))


@route('GET', 'c19', 'appVersion')
def app_version(r):
    items = [v for v in SEED['appVersions'] if v['app'] == r.q.get('app') and v['appPlatform'] == r.q.get('appPlatform', 'android')]
    return ok({'appVersion': items, 'total': len(items)})


@route('GET', 'c19', 'users/getUserById')
def get_user(r):
    u = me(r, r.q.get('userId'))
    return ok({'_id': u['_id'], 'travelRequest': u['travelRequest']} if r.q.get('fields') == 'travelRequest' else u)


@route('PUT', 'c19', 'users/v2')
@route('PUT', 'move shop', 'users')
def update_user(r):
    return ok(apply_details(r, me(r, r.q.get('userId')), {k: v for k, v in r.body.items() if isinstance(v, str)}), 'Profile updated')


@route('POST', 'c19', 'users/details/<id>')
def user_details(r, id):
    u = me(r, id)
    if taken(u, {k: r.form.get(k) for k in ('emiratesIDInfo.emiratesID', 'passportInfo.passportNumber', 'entryPermitInfo.enteryPermitNo')}):
        return fail('This document is already linked to another account', {'duplicateRecord': True})
    apply_details(r, u, r.form, r.files)
    return ok({'status': True, 'token': r.token, 'userInfo': u, 'user': u, 'duplicateRecord': False}, 'Documents saved')


@route('GET', 'c19', 'users/healthCard')
def health_cards(r):
    u = me(r, r.q.get('userId'))
    d, lab = u['userDetail'], PATIENTS.get(u['_id'], {})
    result = lab.get('testResult', '')
    info = {'name': u['login'], 'gender': d.get('gender', ''), 'birthDate': d.get('birthDate', ''),
            'emiratesID': dig(d, 'emiratesIDInfo.emiratesID') or '', 'passportNumber': dig(d, 'passportInfo.passportNumber') or '',
            'testResult': result, 'testResultDate': lab.get('testResultDate', ''), 'labEpisodeNumber': lab.get('labEpisodeNumber', ''),
            'immigrationClearanceTime': '', 'colorCode': {'': '9E9E9E', 'detected': 'E53935'}.get(result.lower(), '43A047')}
    return ok({'healthCards': [{'dataObject': info, 'qr': qr_png_base64(u['_id'])}]})


@route('PUT', 'c19', 'users/setGeoFencing')
def set_geofence(r):
    u = me(r, r.q.get('userId'))
    p = u.setdefault('patientInfo', {'isSecurityApproval': False, 'isDHATreatedApproval': False})
    p.update(radius=num(r.body.get('radius'), 0), geoFencing=r.body.get('geoFencing') or [],
             centroid=[{'type': 'Point', 'coordinates': r.body.get('centroid') or []}])
    return ok(touch(u), 'Geofence saved')


@route('POST', 'c19', 'users/register-device')
@route('POST', 'c19', 'users/register-werab-device')
@route('PUT', 'c19', 'users/permission/devicePermissions')
@route('POST', 'move shop', 'users/register-device')
def register_device(r):
    u = me(r, r.q.get('userId'))
    rec = dict(r.body, _id=new_id(), createdAt=iso())
    if r.path.endswith('werab-device'):
        u['wearableDevices'] = [w for w in u['wearableDevices'] if w.get('deviceID') != rec.get('deviceID')] + [rec]
        u['activeWearableDevice'] = [rec]
        touch(u)
    else:
        coll(r.server + r.path).append(dict(rec, userId=u['_id']))
    return ok({}, 'Saved')


@route('GET', 'c19', 'patient/quarantine-patient')
def quarantine(r):
    u = me(r, r.q.get('_id'))
    p = PATIENTS.get(u['_id'])
    if not u['isPatient'] or not p:
        return fail('No quarantine record for this user')
    start = datetime.fromisoformat(p['checkinTime'].replace('Z', '+00:00'))
    end = start + timedelta(days=p['quarantinePeriod'])
    return ok({'quarantine_period': p['quarantinePeriod'], 'qurantineDayDiff': (utcnow() - start).days,
               'qurantineDays': (end - utcnow()).days, 'lastQuarantineDate': iso(start), 'endQuarantineDate': iso(end)})


@route('POST', 'c19', 'userTracking')
@route('POST', 'c19', 'patientGeofenceLogs')
@route('POST', 'c19', 'paramedic-support/patient-sos/<patientId>')
def log_entry(r, patientId=None):
    u = me(r)
    coll(r.path.split('/')[0]).append(dict(r.body, _id=new_id(), patientId=patientId or r.body.get('patientId'), byUser=u['_id'], createdAt=iso()))
    return ok({'status': True, 'token': '', 'msg': 'Saved'}, 'Saved')


# ---------------------------------------------------------------- main API: family, help, travel
@route('POST', 'c19', 'users/addPatientFamily')
@route('GET', 'c19', 'users/getPatientFamily')
def patient_family(r):
    u = me(r, r.q.get('userId'))
    if r.method == 'POST':
        coll('family').append(dict(r.body, userId=u['_id'], createdAt=iso(), updatedAt=iso()))
    mine = [f for f in coll('family') if f['userId'] == u['_id']]
    return {'status': True, 'msg': 'Success', 'data': page(mine, r.q) if r.q.get('size') else mine}


@route('POST', 'c19', 'inquiries')
@route('POST', 'c19', 'reported-cases')
def inquiry(r):
    u = me(r)
    rec = dict(r.body, _id=new_id(), byUser=u['_id'], followUpStatus=r.body.get('followUpStatus') or 'pending', createdAt=iso())
    coll(r.path).append(rec)
    return ok({'total': sum(i['byUser'] == u['_id'] for i in coll(r.path)), 'inquiries': rec}, 'Your query has been submitted')


@route('GET', 'c19', 'inquiries')
def inquiries(r):
    u = me(r, r.q.get('userId'))
    mine = [i for i in coll('inquiries') if i['byUser'] == u['_id']]
    # The app's InquiryResponse.inquiries is one object: the latest inquiry, with total = how many.
    return ok({'total': len(mine), 'inquiries': mine[-1] if mine else {}})


def as_date(v):
    """A day as the forms send it (2026-12-20 or 20-12-2026), stored as a date in its ISO form; other text as it is."""
    m = re.fullmatch(r'(\d{4})-(\d\d)-(\d\d)|(\d\d)-(\d\d)-(\d{4})', v or '')
    return '%s-%s-%sT00:00:00.000Z' % (m.group(1, 2, 3) if m.group(1) else m.group(6, 5, 4)) if m else v


@route('PUT', 'c19', 'users/travelRequest')
def travel_request(r):
    u = me(r, r.q.get('userId'))
    rid = r.form.get('_id')
    t = find(u['travelRequest'], rid) if rid else None
    if rid and not t:
        return fail('No travel request with this id')
    if not t:
        t = {'_id': new_id(), 'requestStatus': 'inProgress', 'firstName': u['firstName'] or u['login'],
             'surname': u['lastName'], 'familyMembers': [], 'createdAt': iso()}
        u['travelRequest'].append(t)
    t.update({k: v == 'true' if k == 'isTransitPassenger' else as_date(v) if k == 'arrivalDate' else v
              for k, v in r.form.items() if k != '_id'})
    t.update({f['field']: store_file(r, u['_id'], f) for f in r.files})
    touch(u)
    return ok({'travelRequest': t}, 'Travel request saved')


@route('GET', 'c19', 'users/getPendingTravelRequest')
def pending_travel(r):
    u = me(r, r.q.get('userId'))
    t = next((t for t in reversed(u['travelRequest']) if t.get('requestStatus') in ('inProgress', 'pending')), None)
    return ok({'travelRequest': t}) if t else fail('No pending travel request')


@route('PUT', 'c19', 'users/updateTravelRequestStatus')
def travel_status(r):
    u = me(r, r.q.get('userId'))
    t = find(u['travelRequest'], r.body.get('travelRequestId') or r.body.get('_id'))
    if not t:
        return fail('No travel request with this id')
    t.update({k: v for k, v in r.body.items() if k not in ('_id', 'travelRequestId')})
    return ok(touch(u), 'Travel request updated')


@route('PUT', 'c19', 'users/addFamilyMemberTravelingAlong')
@route('DELETE', 'c19', 'users/delete/FamilyMemberTravelingAlong')
def travel_family(r):
    u = me(r, r.q.get('userId'))
    t = find(u['travelRequest'], r.q.get('travelRequestId'))
    members = t and t.setdefault('familyMembers', [])
    if not t or r.method == 'DELETE' and not find(members, r.q.get('familyMemberId')):
        return fail('No such travel request or family member')
    if r.method == 'PUT':
        members.append(dict(r.body, _id=new_id(), DOB=as_date(r.body.get('DOB') or '')))
    else:
        members.remove(find(members, r.q.get('familyMemberId')))
    touch(u)
    return ok({'travelRequest': t}, 'Family members updated')


@route('PUT', 'c19', 'users/updateProfile')
def update_profile(r):
    u, b = me(r, r.q.get('userId')), r.body
    if isinstance(b.get('address'), dict):
        u['address'] = b['address']
    fields = {'firstName': b.get('firstName'), 'lastName': b.get('lastName'), 'gender': b.get('gender'),
              'birthDate': b.get('birthDate') or b.get('DOB'), 'emiratesIDInfo.emiratesID': b.get('emiratesID'),
              'passportInfo.passportNumber': b.get('passportNumber')}
    return ok(apply_details(r, u, {k: v for k, v in fields.items() if v}), 'Profile updated')


# ---------------------------------------------------------------- main API: content
@route('GET', 'c19', 'announcements')
def announcements(r):
    items = filtered(SEED['announcements'], r.q, r.lang, 'title', 'message')
    return ok({'announcement': [dict(loc(a, r.lang), lang=r.lang) for a in page(items, r.q)], 'total': len(items)})


@route('GET', 'c19', 'announcements/<id>')
def announcement(r, id):
    a = find(SEED['announcements'], id)
    if not a:
        raise Reply(404, fail('Announcement not found'))
    return dict(loc(a, r.lang), lang=r.lang)


@route('GET', 'c19', 'press-release')
@route('GET', 'c19', 'globalUpdates')
def article_list(r):
    key = 'pressRelease' if r.path == 'press-release' else 'globalUpdates'
    items = filtered(SEED[key], r.q, r.lang, 'title', 'detail')
    out = []
    for a in page(items, r.q):
        c = find(SEED['categories'], a['category'])
        out.append(dict(loc(a, r.lang), lan=r.lang, category=c and tr(c['title'], r.lang),
                        categoryId=c and {'title': tr(c['title'], r.lang), 'banner': c['banner']}))
    return ok({'total': len(items), key: out, 'lang': r.lang})


@route('GET', 'c19', 'press-release/<id>')
@route('GET', 'c19', 'globalUpdates/<id>')
def article_detail(r, id):
    a = find(SEED['pressRelease'] + SEED['globalUpdates'], id)
    if not a:
        raise Reply(404, fail('Article not found'))
    return dict(a, categoryId=a['category'], lan=r.lang)


@route('GET', 'c19', 'education')
def education(r):
    items = [e for e in SEED['education'] if not r.q.get('category') or e['category'] == r.q['category']]
    items = filtered(items, r.q, r.lang, 'title', 'detail')
    return ok({'education': [dict(loc(e, r.lang), lan=r.lang) for e in page(items, r.q, 3)], 'total': len(items)})


@route('GET', 'c19', 'contacts')
def contacts(r):
    items = [c for c in SEED['contacts'] if not r.q.get('type') or c['type'] == r.q['type']]
    return ok({'total': len(items), 'contacts': loc(page(items, r.q, 100), r.lang)})


@route('GET', 'c19', 'places')
def places(r):
    items = [p for p in SEED['places'] if all(p[k].startswith(r.q.get(k) or '') for k in ('status', 'reportedOn', 'closeOn', 'openOn'))]
    return ok({'total': len(items), 'places': loc(page(items, r.q), r.lang)})


@route('GET', 'c19', 'places/<id>')
@route('GET', 'c19', 'countries/<id>')
@route('GET', 'c19', 'sources/<id>')
def by_id(r, id):
    x = find({'places': SEED['places'], 'countries': SEED['countries'], 'sources': sources()}[r.path.split('/')[0]], id)
    return ok(loc(x, r.lang) if r.path.startswith('places') else x) if x else fail('Not found')


@route('GET', 'c19', 'places/all/countries')
def all_countries(r):
    return SEED['countries']


def country_stats(countries):
    out = []
    for c in countries:
        arts = [a for a in SEED['pressRelease'] if c['_id'] in a['countries']]
        prio = sorted({a['priority'] for a in arts})
        if arts:
            out.append({'_id': c['_id'], 'count': len(arts), 'countryInfo': c,
                        'priority': [{'priority': p, 'count': sum(a['priority'] == p for a in arts)} for p in prio]})
    return ok({'countries': out})


@route('GET', 'c19', 'articles/stats/countries')
def stats_countries(r):
    return country_stats(SEED['countries'])


@route('GET', 'c19', 'articles/stats/continents/<id>')
def stats_continent(r, id):
    return country_stats([c for c in SEED['countries'] if c['continent'] == id.upper()])


def sources():
    return [dict(s, count=sum(a['source'] == s['_id'] for a in SEED['pressRelease'])) for s in SEED['sources']]


@route('GET', 'c19', 'sources')
def source_list(r):
    return ok({'sources': sources()})


@route('GET', 'c19', 'articles/stats/sources')
def stats_sources(r):
    return ok({'sources': [{'_id': s['_id'], 'count': s['count'], 'source': s} for s in sources()]})


@route('GET', 'c19', 'splashs')
def splashs(r):
    active = r.q.get('active', 'true') != 'false'
    return ok({'splashs': [loc({k: v for k, v in s.items() if k != 'active'}, r.lang) for s in SEED['splashs'] if s['active'] == active]})


def series(key, q):
    """The latest daily records up to toDate, as many as the fromDate..toDate window has days."""
    to = (q.get('toDate') or '9999-12-31')[:10]
    try:
        days = (datetime.fromisoformat(to) - datetime.fromisoformat((q.get('fromDate') or '')[:10])).days + 1
    except ValueError:
        days = 7
    return [s for s in SEED[key] if s['day'] <= to][-max(days, 1):]


def world(records):
    out, total = [], dict(SEED['worldTotalsBefore'])
    for s in SEED['worldStats']:
        total = {k: total[k] + s[k] for k in total}
        if s in records:
            out.append({'_id': {'day': s['day'] + 'T00:00:00.000Z'}, 'confirmedCases': s['confirmedCases'], 'deaths': s['deaths'],
                        'totalConfirmedCases': str(total['confirmedCases']), 'totalDeaths': str(total['deaths'])})
    return ok({'worldStats': out})


@route('GET', 'c19', 'worldStats')
def world_now(r):
    return world(SEED['worldStats'][-1:])


@route('GET', 'c19', 'worldStats/worldStatsByTimeSeries/{time}/{filter}')
def world_series(r):
    return world(series('worldStats', r.q))


@route('GET', 'c19', 'stats/statsBySeries/{time}/{filter}')
def uae_series(r):
    fields = ('deceased', 'infected', 'quarantine', 'recovered', 'vaccinated', 'total')
    recs = series('uaeStats', r.q)
    last = recs[-1]['day'] if recs else '9999'
    upto = [s for s in SEED['uaeStats'] if s['day'] <= last]
    stat = lambda day, v: dict(v, _id={'day': day + 'T00:00:00.000Z'})
    return ok({'uaeStats': [stat(s['day'], {k: s[k] for k in fields}) for s in recs],
               'totalUaeStats': [stat(upto[-1]['day'] if upto else '', {k: sum(s[k] for s in upto) for k in fields})]})


@route('GET', 'c19', 'places/emiratesInfo/<lang>')
def emirates_info(r, lang):
    return ok(loc(SEED['travelPoints'], lang))


# ---------------------------------------------------------------- chat and calls
@route('GET', 'c19', 'chat')
def chat_list(r):
    me(r)
    msgs = sorted((m for m in coll('chat') if m['patientId'] == r.q.get('patientId')), key=lambda m: m['createdAt'], reverse=True)
    return ok({'chatData': page(msgs, r.q, 20), 'total': len(msgs)})


@route('POST', 'c19', 'chat')
def chat_post(r):
    u, b = me(r), r.body
    m = {'_id': new_id(), 'createdAt': iso(), 'updatedAt': iso(), 'isRead': 'false', 'status': 'sent', 'message': b['message'],
         'senderId': b.get('senderId') or u['_id'], 'receiverId': b['receiverId'], 'patientId': b.get('patientId') or u['_id']}
    coll('chat').append(m)
    return ok({'chatData': m}, 'Message sent')


@route('GET', 'c19', 'chat/findUnread/chat')
def chat_unread(r):
    u = me(r, r.q.get('userId'))
    unread = [m['senderId'] for m in coll('chat') if m['receiverId'] == u['_id'] and m['isRead'] != 'true']
    return ok({'chatData': [{'_id': s, 'unread': unread.count(s)} for s in sorted(set(unread))]})


@route('POST', 'c19', 'chat/markRead/chat')
def chat_mark_read(r):
    u, b = me(r), r.body
    for m in coll('chat'):
        if m['receiverId'] == (b.get('userId') or u['_id']) and m['patientId'] == b.get('patientId', m['patientId']):
            m.update(isRead='true', status='read', updatedAt=iso())
    r.q['patientId'] = b.get('patientId')  # answered with the chat, as GET chat answers
    return chat_list(r)


@route('POST', 'c19', 'notifications/callNotification')
def call_notification(r):
    u, b = me(r), r.body
    if 'roomID' not in b:  # a CallLog
        coll('callLogs').append(dict(b, _id=new_id(), byUser=u['_id'], createdAt=iso()))
        return ok({}, 'Call log saved')
    session = dict(b, token=b.get('token') or secrets.token_hex(16))
    rooms = coll('rooms')
    rooms[:] = [x for x in rooms if x['roomID'] != b['roomID']]
    if session.get('notificationType') not in ('CALL_END', 'CALL_REJECT'):
        rooms.append({'roomID': b['roomID'], 'token': session['token'], 'participants': [u['_id']]})
    coll('calls').append(dict(session, byUser=u['_id'], createdAt=iso()))
    return ok(session, 'Call notification sent')


@route('GET', 'comms', 'room-size')
def room_size(r):
    x = next((x for x in coll('rooms') if (x['roomID'], x['token']) == (r.q.get('room'), r.q.get('token'))), None)
    return {'participants': len(x['participants']) if x else 0}


@route('GET', 'ip', '')
@route('GET', 'ip', 'json')
def public_ip(r):
    return {'ip': r.ip}


# ---------------------------------------------------------------- move and shopping servers: accounts
@route('POST', 'move shop', 'auth/sign-up')
def permit_sign_up(r):
    b = r.body
    phone, email, password = b.get('phone') or '', b.get('email') or '', b.get('password') or ''
    if len(digits(phone)) < 6 or not password or password != b.get('confirmPassword'):
        raise Reply(400, fail('A valid phone and matching passwords are required'))
    u = user_by(r.server, phone=phone) or email and user_by(r.server, email=email)
    if u and PASSWORDS[r.server, u['_id']] != password:
        raise Reply(401, fail('Wrong password'))
    if not u:  # the app signs up again while onboarding is unfinished: that is a login
        u = {'_id': new_id(), 'login': b.get('fullName') or '', 'email': email, 'role': b.get('role') or 'user', 'phone': phone,
             'phoneVerified': True, 'isPatient': False, 'userDetail': {'fullName': b.get('fullName') or '', 'userVisaType': ''},
             'createdAt': iso(), 'updatedAt': iso(), **({'vehicleInfo': []} if r.server == 'move' else {})}
        USERS[r.server][u['_id']], PASSWORDS[r.server, u['_id']] = u, password
    return {'token': login_token(r.server, u), 'userInfo': u}


@route('GET', 'move shop', 'users/<id>')
def permit_user(r, id):
    return ok(me(r, id))


@route('POST', 'move shop', 'users/details/<id>')
def permit_details(r, id):
    u = apply_details(r, me(r, id), r.form, r.files)
    return ok({'token': r.token, 'userInfo': u, 'user': u}, 'Documents saved')


# ---------------------------------------------------------------- move server
def lookup(key, r):
    return loc([i for i in SEED['move'][key] if r.q.get('deprecated') != 'false' or not i.get('deprecated')], r.lang)


@route('GET', 'move', 'moveRequests/config/updates')
def move_config(r):
    return ok({'occupation': ok(lookup('occupations', r)), 'moveReason': ok(lookup('moveReasons', r)),
               'plateSourc': ok(lookup('plateSources', r)), 'areas': ok(lookup('areas', r)), 'transportation': ok(lookup('transportation', r))})


@route('GET', 'move', 'move-reason')
@route('GET', 'move', 'areas')
@route('GET', 'move', 'plate-source')
@route('GET', 'move', 'transportation')
@route('GET', 'move', 'occupation')
def move_lookup(r):
    key = {'move-reason': 'moveReasons', 'plate-source': 'plateSources', 'occupation': 'occupations'}.get(r.path, r.path)
    items = lookup(key, r)
    return ok({'data' if key == 'occupations' else 'records': items, 'total': len(items)})


@route('GET', 'move', 'country')
def move_country(r):
    code = (r.q.get('code') or '').upper()
    items = [{'_id': c['_id'], 'title': tr(c['country'], r.lang), 'code': c['country_code']['iso2'], 'phoneCode': c['calling_code'][0]}
             for c in SEED['countries'] if code in ('', c['country_code']['iso2'])]
    return ok({'records': items, 'total': len(items)})


@route('POST', 'move', 'users/vehicle')
@route('PUT', 'move', 'users/vehicle/<vehicleId>')
@route('DELETE', 'move', 'users/vehicle')
def vehicle(r, vehicleId=None):
    u = me(r, r.q.get('userId'))
    v = r.method != 'POST' and find(u['vehicleInfo'], vehicleId or r.q.get('vehicleId'))
    if r.method != 'POST' and not v:
        return fail('No vehicle with this id')
    if r.method == 'DELETE':
        u['vehicleInfo'].remove(v)
        return ok(touch(u), 'Vehicle deleted')
    b = {k: str(r.body.get(k) or '') for k in ('emirate', 'emirateId', 'plateCode', 'plateNumber', 'make', 'makeId', 'model',
                                               'modelId', 'colorsId', 'colors', 'type', 'typeId')}
    if any(o is not v and (o['plateCode'], o['plateNumber']) == (b['plateCode'], b['plateNumber']) for o in u['vehicleInfo']):
        return fail('This vehicle is already added')
    if v:
        v.update(b, updatedAt=iso())
    else:
        u['vehicleInfo'].append(dict(b, _id=new_id(), createdAt=iso(), updatedAt=iso()))
    return ok(touch(u), 'Vehicle saved')


def move_request_view(m, lang):
    """Reason and areas are stored as ids and shown by the app as text: send their titles."""
    title = lambda key, _id: tr((find(SEED['move'][key], _id) or {}).get('title', _id), lang)
    return dict(m, moveReasonId=title('moveReasons', m['moveReasonId']), origin=title('areas', m['origin']),
                destination=title('areas', m['destination']))


@route('POST', 'move', 'moveRequests')
@route('GET', 'move', 'moveRequests')
def move_requests(r):
    u, b = me(r, r.q.get('userId')), r.body
    if r.method == 'POST':
        missing = [k for k in ('transportationId', 'moveReasonId', 'origin', 'destination', 'date', 'fromTime', 'toTime') if not b.get(k)]
        if missing or b['toTime'] <= b['fromTime']:
            return fail('Missing: ' + ', '.join(missing) if missing else 'The end time must be after the start time')
        m = {k: b.get(k) or '' for k in ('transportationId', 'vehicleId', 'moveReasonId', 'userName', 'adminComments', 'userComments',
                                         'origin', 'destination', 'date', 'fromTime', 'toTime', 'plateSource', 'plateNumber',
                                         'plateCode', 'originAddress', 'destinationAddress', 'transportation')}
        m.update(_id=new_id(), userId=u['_id'], status='PENDING', createdAt=iso(), updatedAt=iso(),
                 originCoordinates={'type': 'Point', 'coordinates': b.get('originCoords') or []},
                 destinationCoordinates={'type': 'Point', 'coordinates': b.get('destinationCoords') or []})
        coll('moveRequests').append(m)
    mine = [move_request_view(m, r.lang) for m in reversed(coll('moveRequests')) if m['userId'] == u['_id']
            and all(r.method == 'POST' or not r.q.get(k) or m[k] == r.q[k] for k in ('vehicleId', 'transportationId'))]
    return ok({'moveRequests': mine, 'total': len(mine)}, 'Your request has been submitted' if r.method == 'POST' else 'Success')


# ---------------------------------------------------------------- shopping server
def mall_view(m, lang):
    return dict(loc(m, lang), id=m['_id'])


def permit_view(p, lang):
    return dict(p, timeslot=loc(find(find(SEED['malls'], p['mallPlacesId'])['timeslots'], p['mallPlacesTimeslotId']), lang))


@route('GET', 'shop', 'mall-places')
def malls(r):
    return ok({'records': [mall_view(m, r.lang) for m in SEED['malls']], 'total': len(SEED['malls'])})


@route('POST', 'shop', 'shoppping-requests')
def shopping_request(r):
    u, b = me(r), r.body
    mall = find(SEED['malls'], b.get('mallPlacesId'))
    slot = mall and find(mall['timeslots'], b.get('mallPlacesTimeslotId'))
    day = (b.get('shoppingDate') or '')[:10]
    if not slot or not re.match(r'\d{4}-\d\d-\d\d$', day) or day < iso()[:10]:
        return fail('Choose a mall, a time slot and a date from today on')
    same = [p for p in coll('shopRequests') if p['mallPlacesTimeslotId'] == slot['_id'] and p['shoppingDate'][:10] == day]
    if len(same) >= num(slot['capacity'], 0) or any(p['userId'] == u['_id'] for p in same):
        return fail('This time slot is full or already booked by you')
    p = {'_id': new_id(), 'userId': u['_id'], 'mallPlacesId': mall['_id'], 'mallPlacesTimeslotId': slot['_id'],
         'shoppingDate': b['shoppingDate'], 'requestStatus': 'accepted', 'createdAt': iso(), 'updatedAt': iso()}
    p['qrCode'] = qr_png_base64(p['_id'])
    coll('shopRequests').append(p)
    return ok({'shoppingRequests': permit_view(p, r.lang), 'total': sum(x['userId'] == u['_id'] for x in coll('shopRequests'))},
              'Your shopping permit has been issued')


@route('GET', 'shop', 'shoppping-requests/malls/<userId>')
def shopping_malls(r, userId):
    u = me(r, userId)
    items = [mall_view(m, r.lang) for m in SEED['malls'] if any(p['userId'] == u['_id'] and p['mallPlacesId'] == m['_id']
                                                              for p in coll('shopRequests'))]
    return ok({'records': items, 'total': len(items)})


@route('GET', 'shop', 'shoppping-requests/list-by-mall/<userId>/<mallId>')
def shopping_by_mall(r, userId, mallId):
    u, latest = me(r, userId), r.q.get('latest') != 'false'
    items = [permit_view(p, r.lang) for p in coll('shopRequests') if p['userId'] == u['_id'] and p['mallPlacesId'] == mallId
             and (p['shoppingDate'][:10] >= iso()[:10]) == latest]
    return ok({'records': sorted(items, key=lambda p: p['shoppingDate'], reverse=not latest)})


@route('PUT', 'shop', 'users/mall/<mallId>')
def shopping_edit(r, mallId):
    u, b = me(r, r.q.get('userId')), r.body
    mine = [p for p in coll('shopRequests') if p['userId'] == u['_id'] and p['mallPlacesId'] == mallId and b.get('_id') in (None, p['_id'])]
    for p in mine:
        p.update({k: b[k] for k in ('shoppingDate', 'requestStatus') if b.get(k)}, updatedAt=iso())
    return ok({'records': [permit_view(p, r.lang) for p in mine], 'total': len(mine)}, 'Permit updated')


@route('DELETE', 'shop', 'shoppping-requests/<permitId>')
def shopping_delete(r, permitId):
    u = me(r)
    p = find(coll('shopRequests'), permitId)
    if not p or p['userId'] != u['_id']:
        return fail('No shopping permit with this id')
    coll('shopRequests').remove(p)
    return ok({'records': [permit_view(x, r.lang) for x in coll('shopRequests') if x['userId'] == u['_id']]}, 'Permit deleted')


# ---------------------------------------------------------------- HTTP
class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def handle_any(self):
        parts = urlsplit(self.path)
        host, _, path = unquote(parts.path).lstrip('/').partition('/')
        server, body = HOSTS.get(host), self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if server in ('c19', 'move', 'shop'):
            path = path[4:] if path.startswith('api/') else '\0'
        code, out, path = 404, fail('Not found'), path.strip('/')
        try:
            for method, srv, rx, fn in ROUTES:
                m = rx.match(path)
                if (srv, method) == (server, self.command) and m:
                    r = Req(server, method, path, parts.query, self.headers, body, self.client_address[0])
                    with LOCK:
                        code, out = 200, fn(r, **m.groupdict())
                    break
        except Reply as e:
            code, out = e.code, e.body
        if server == 'shop' and 'msg' in out:
            out['message'] = out['msg']  # the shopping module's own BasicResponse reads "message"
        data = json.dumps(out, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = handle_any


def main():
    ap = argparse.ArgumentParser(description='Stand-in for the app servers')
    ap.add_argument('--port', type=int, default=8090)
    start = utcnow()
    for p in SEED['patients']:
        u, checkin = copy.deepcopy(p['user']), iso(start - timedelta(days=p['checkinDaysAgo']))
        u['createdAt'] = u['updatedAt'] = iso(start)
        u['patientInfo']['checkinTime'] = checkin
        USERS['c19'][u['_id']] = u
        PATIENTS[u['_id']] = dict(checkinTime=checkin, testResultDate=checkin,
                                  **{k: p[k] for k in ('quarantinePeriod', 'testResult', 'labEpisodeNumber')})
    httpd = ThreadingHTTPServer(('127.0.0.1', ap.parse_args().port), Handler)
    print('stub backend listening on http://127.0.0.1:%d' % httpd.server_address[1], flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
