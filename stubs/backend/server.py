#!/usr/bin/env python3
"""Stand-in for the app's four servers (main API, move permit, shopping permit, call server) for local runs
and tests.

The app rewrites every request to this server with the original host as the first path segment
(https://c19.example:3000/api/x -> http://127.0.0.1:PORT/c19.example/api/x), see ApiManger and README.
State lives in memory; content lists come from seed.json beside this file. OTPs are printed to stdout.
Standard library only.  Usage: python3 server.py [--port N]   (default 8090, --port 0 picks a free port)
"""
import argparse, base64, copy, json, os, re, secrets, struct, sys, threading, zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

SEED = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'seed.json'), encoding='utf-8'))
HOSTS = {'c19.example': 'c19', 'move.example': 'move', 'shopping.example': 'shop', 'comms.example': 'comms',
         'api.ipify.org': 'ip', 'www.myexternalip.com': 'ip'}
LOCK = threading.Lock()
USERS = {'c19': {}, 'move': {}, 'shop': {}}   # server -> user id -> user JSON
TOKENS = {'c19': {}, 'move': {}, 'shop': {}}  # server -> bearer token -> user id
OTPS = {}                                     # phone digits or e-mail -> {code, exp, sent: [times]}
DATA = {}                                     # collection name -> list of stored records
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
    return (v.get(lang) or v.get('en', '')) if isinstance(v, dict) and 'en' in v else v


def loc(x, lang, keep=()):
    """Turns every {en, ar} value into the text of lang, except under the keys in keep."""
    if isinstance(x, list):
        return [loc(i, lang, keep) for i in x]
    if isinstance(x, dict):
        if 'en' in x and 'ar' in x:
            return tr(x, lang)
        return {k: (v if k in keep else loc(v, lang, keep)) for k, v in x.items()}
    return x


def find(items, _id):
    return next((i for i in items if i.get('_id') == _id), None)


def page(items, q, size=10):
    size = num(q.get('size'), size)
    start = num(q.get('page'), 0) * size
    return items[start:start + size]


def filtered(items, q, lang, *fields):
    """Applies the list filters the app sends: text (in the given fields) and createdAt (ISO lower bound)."""
    text = (q.get('text') or '').lower()
    since = q.get('createdAt') or ''
    out = [i for i in items if not text or any(text in str(tr(i.get(f, ''), lang)).lower() for f in fields)]
    if re.match(r'\d{4}-\d\d-\d\d', since):
        out = [i for i in out if i.get('createdAt', '') >= since]
    return sorted(out, key=lambda i: i.get('createdAt', ''), reverse=True)


# ---------------------------------------------------------------- QR code (byte mode, level L, versions 1-5)
def qr_matrix(text):
    data = text.encode()
    for ver, total, ecn in ((1, 26, 7), (2, 44, 10), (3, 70, 15), (4, 100, 20), (5, 134, 26)):
        if len(data) + 2 <= total - ecn:
            break
    n = total - ecn
    bits = '0100' + format(len(data), '08b') + ''.join(format(b, '08b') for b in data) + '0000'
    bits = bits[:n * 8]
    bits += '0' * (-len(bits) % 8)
    cw = [int(bits[i:i + 8], 2) for i in range(0, len(bits), 8)]
    cw += [0xEC, 0x11] * n
    cw = cw[:n]
    exp, log, x = [0] * 512, [0] * 256, 1
    for i in range(255):
        exp[i], log[x] = x, i
        x = (x << 1) ^ (0x11D if x & 0x80 else 0)
    for i in range(255, 512):
        exp[i] = exp[i - 255]
    mul = lambda a, b: exp[log[a] + log[b]] if a and b else 0
    gen = [1]
    for i in range(ecn):
        gen = [(gen[j] if j < len(gen) else 0) ^ (mul(gen[j - 1], exp[i]) if j else 0) for j in range(len(gen) + 1)]
    rem = cw + [0] * ecn
    for i in range(n):
        c = rem[i]
        for j in range(1, ecn + 1):
            rem[i + j] ^= mul(gen[j], c)
    stream = ''.join(format(b, '08b') for b in cw + rem[n:])
    size = 17 + 4 * ver
    m = [[0] * size for _ in range(size)]
    func = [[False] * size for _ in range(size)]

    def put(x, y, v):
        m[y][x], func[y][x] = int(v), True

    for cx, cy in ((3, 3), (size - 4, 3), (3, size - 4)):
        for dy in range(-4, 5):
            for dx in range(-4, 5):
                if 0 <= cx + dx < size and 0 <= cy + dy < size:
                    d = max(abs(dx), abs(dy))
                    put(cx + dx, cy + dy, d not in (2, 4))
    for i in range(size):
        if not func[6][i]:
            put(i, 6, i % 2 == 0)
        if not func[i][6]:
            put(6, i, i % 2 == 0)
    if ver > 1:
        p = size - 7
        for dy in range(-2, 3):
            for dx in range(-2, 3):
                put(p + dx, p + dy, max(abs(dx), abs(dy)) != 1)
    fmt = 1 << 3  # level L, mask 0
    rem10 = fmt
    for _ in range(10):
        rem10 = (rem10 << 1) ^ ((rem10 >> 9) * 0x537)
    fbits = (fmt << 10 | rem10) ^ 0x5412
    bit = lambda i: (fbits >> i) & 1
    for i in range(6):
        put(8, i, bit(i))
    put(8, 7, bit(6)), put(8, 8, bit(7)), put(7, 8, bit(8))
    for i in range(9, 15):
        put(14 - i, 8, bit(i))
    for i in range(8):
        put(size - 1 - i, 8, bit(i))
    for i in range(8, 15):
        put(8, size - 15 + i, bit(i))
    put(8, size - 8, 1)
    k, right = 0, size - 1
    while right >= 1:
        if right == 6:
            right = 5
        for vert in range(size):
            for j in range(2):
                x = right - j
                y = size - 1 - vert if ((right + 1) & 2) == 0 else vert
                if not func[y][x]:
                    v = int(stream[k]) if k < len(stream) else 0
                    k += 1
                    m[y][x] = v ^ ((x + y) % 2 == 0)
        right -= 2
    return m


def qr_png_base64(text, scale=4, border=4):
    m = qr_matrix(text)
    size = (len(m) + 2 * border) * scale
    rows = []
    for y in range(-border, len(m) + border):
        line = bytes(0 if 0 <= y < len(m) and 0 <= x < len(m) and m[y][x] else 255
                     for x in range(-border, len(m) + border) for _ in range(scale))
        rows += [b'\0' + line] * scale
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    png = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 0, 0, 0, 0))
           + chunk(b'IDAT', zlib.compress(b''.join(rows))) + chunk(b'IEND', b''))
    return base64.b64encode(png).decode()


# ---------------------------------------------------------------- routing
ROUTES = []


def route(method, servers, pattern):
    rx = re.compile('^' + re.sub(r'<(\w+)>', r'(?P<\1>[^/]+)', re.escape(pattern)) + '$')

    def wrap(fn):
        for s in servers.split():
            ROUTES.append((method, s, rx, fn))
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
            self.form, self.files = parse_multipart(body, ctype)
        elif body:
            try:
                self.body = json.loads(body)
            except ValueError:
                raise Reply(400, fail('Malformed JSON body'))


def parse_multipart(body, ctype):
    form, files = {}, []
    b = re.search(r'boundary="?([^";]+)"?', ctype)
    if not b:
        return form, files
    for part in body.split(b'--' + b.group(1).encode())[1:]:
        if part.startswith(b'--'):
            break
        head, _, content = part.partition(b'\r\n\r\n')
        head = head.decode('utf-8', 'replace')
        name, fname = re.search(r'[; ]name="([^"]*)"', head), re.search(r'filename="([^"]*)"', head)
        content = content[:-2] if content.endswith(b'\r\n') else content
        if not name:
            continue
        if fname:
            ctype_m = re.search(r'(?im)^content-type:\s*(\S+)', head)
            files.append({'field': name.group(1), 'filename': fname.group(1), 'size': len(content),
                          'contentType': ctype_m.group(1) if ctype_m else '', 'content': content})
        else:
            form[name.group(1)] = content.decode('utf-8', 'replace')
    return form, files


def me(r, server=None):
    """The user the bearer token belongs to, on this request's server; 401 otherwise."""
    server = server or r.server
    uid = TOKENS[server].get(r.token)
    if not uid or uid not in USERS[server]:
        raise Reply(401, fail('Unauthorized: sign in again'))
    return USERS[server][uid]


def me_as(r, uid):
    """Like me(), and the id the app names in the request must be that user's."""
    u = me(r)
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


def set_path(d, key, value):
    *parents, last = key.split('.')
    for p in parents:
        if not isinstance(d.get(p), dict):
            d[p] = {}
        d = d[p]
    d[last] = value


def store_file(r, owner, f):
    rec = dict(f, _id=new_id(), server=r.server, owner=owner, createdAt=iso())
    coll('files').append(rec)
    return 'uploads/%s-%s' % (rec['_id'], f['filename'])


FILE_FIELDS = {'emiratesIDFrontImage': 'emiratesIDInfo.frontImage', 'emiratesIDBackImage': 'emiratesIDInfo.backImage',
               'passportNumberFrontImage': 'passportInfo.frontImage', 'entryPermitFrontImage': 'entryPermitInfo.frontImage'}


def apply_details(r, u, fields, files=()):
    """Writes text fields (dotted names are nested objects) and uploaded documents into user.userDetail."""
    d = u.get('userDetail') or {}
    u['userDetail'] = d
    nat = {}
    for k, v in fields.items():
        if k.startswith('nationality.'):
            nat[k[12:]] = v
        elif k in ('fullName', 'name', 'login'):
            d['fullName'] = u['login'] = v
        elif k in ('email', 'userEmail'):
            u['userEmail' if r.server == 'c19' else 'email'] = v
        elif k in ('firstName', 'lastName', 'passangerTestState'):
            u[k] = v
        elif k not in ('_id', 'phone', 'role', 'password', 'confirmPassword'):
            set_path(d, k, v)
    for f in files:
        path = store_file(r, u['_id'], f)
        if f['field'] in FILE_FIELDS:
            set_path(d, FILE_FIELDS[f['field']], path)
    if nat:
        c = find(SEED['countries'], nat.get('countryId')) or next(
            (c for c in SEED['countries'] if c['country_code']['iso2'] == nat.get('countryCode')), None)
        if c:
            nat.setdefault('countryId', c['_id'])
            nat.setdefault('countryCode', c['country_code']['iso2'])
            nat.setdefault('countryName', c['country']['en'])
        d['nationality'] = [dict({'_id': new_id()}, **nat)]
    return touch(u)


def send_otp(key):
    """Creates a fresh OTP for a phone (digits) or e-mail and prints it; returns seconds to wait when blocked."""
    rec = OTPS.setdefault(key, {'sent': []})
    t = utcnow().timestamp()
    rec['sent'] = [s for s in rec['sent'] if t - s < OTP_WINDOW]
    if len(rec['sent']) >= OTP_LIMIT:
        return int(OTP_WINDOW - (t - rec['sent'][0])) + 1
    rec.update(code='%06d' % secrets.randbelow(10 ** 6), exp=t + 300)
    rec['sent'].append(t)
    return 0


def otp_reply(key, shown, user=None, msg='A verification code has been sent'):
    wait = send_otp(key)
    if wait:
        return {'status': True, 'msg': 'Too many codes were requested for this number. Try again in %d seconds.'
                % wait, 'blockTime': wait, 'data': {'userExists': user is not None}}
    print('OTP for %s: %s' % (shown, OTPS[key]['code']), flush=True)
    return {'status': True, 'msg': msg, 'blockTime': 0, 'data': {'userExists': user is not None}}


def check_otp(key, code):
    rec = OTPS.get(key)
    if not rec or 'code' not in rec or rec['exp'] < utcnow().timestamp() or rec['code'] != (code or '').strip():
        return False
    del rec['code']
    rec['sent'] = []  # a used code lifts the limit on new ones
    return True


def user_by(server, **kw):
    for u in USERS[server].values():
        if all((digits(u.get(k)) == digits(v) if k == 'phone' else u.get(k) == v) for k, v in kw.items() if v):
            return u
    return None


# ---------------------------------------------------------------- main API: accounts
@route('POST', 'c19', 'auth/sign-up/v2')
def sign_up(r):
    b = r.body
    phone, name = b.get('phone') or '', (b.get('fullName') or '').strip()
    if len(digits(phone)) < 6 or not name:
        return {'status': False, 'msg': 'Full name and a valid phone number are required', 'blockTime': 0}
    u = user_by('c19', phone=phone)
    if u and u['phoneVerified']:
        return {'status': False, 'msg': 'This number is already registered. Please log in.', 'blockTime': 0}
    d = b.get('device') or {}
    for key, val in (('emiratesIDInfo.emiratesID', b.get('emiratesID')), ('passportInfo.passportNumber', b.get('passportNumber'))):
        owner = val and next((o for o in USERS['c19'].values() if o is not u and o['phoneVerified'] and dig(o.get('userDetail'), key) == val), None)
        if owner:
            return {'status': False, 'msg': 'This document is already linked to another account', 'blockTime': 0,
                    'duplicateRecord': True}
    if not u:
        u = {'_id': new_id(), 'role': 'user', 'phone': phone, 'phoneVerified': False, 'verifiedUser': False,
             'isPatient': False, 'activeWearableDevice': [], 'wearableDevices': [], 'travelRequest': [],
             'firstName': '', 'lastName': '', 'passangerTestState': 'none', 'createdAt': iso()}
        USERS['c19'][u['_id']] = u
    u.update(login=name, userEmail=b.get('email') or '', userDetail={})
    apply_details(r, u, dict({k: b.get(k) or '' for k in ('gender', 'birthDate', 'language', 'userVisaType')}, fullName=name))
    fields = {'emiratesIDInfo.emiratesID': b.get('emiratesID'), 'passportInfo.passportNumber': b.get('passportNumber'),
              'nationality.countryId': b.get('countryId'), 'nationality.countryName': b.get('countryName')}
    apply_details(r, u, {k: v for k, v in fields.items() if v})
    coll('devices').append(dict(d, _id=new_id(), userId=u['_id'], udid=r.q.get('q', ''), clientIP=b.get('clientIP', ''),
                                signature=b.get('signature', ''), createdAt=iso()))
    return otp_reply(digits(phone), phone, u)


def dig(d, path):
    for p in path.split('.'):
        d = d.get(p) if isinstance(d, dict) else None
    return d


@route('POST', 'c19', 'auth/sign-in')
def sign_in(r):
    phone, email = r.body.get('phone') or '', r.body.get('email') or ''
    u = user_by('c19', phone=phone) if digits(phone) else user_by('c19', userEmail=email) if email else None
    if not u:
        return {'status': True, 'msg': 'No account uses this number. Please sign up.', 'blockTime': 0,
                'data': {'userExists': False}}
    return otp_reply(digits(u['phone']), u['phone'], u)


@route('GET', 'c19', 'auth/resend-otp')
def resend_otp(r):
    u = user_by('c19', phone=r.q.get('phone'))
    if not u:
        return {'status': False, 'msg': 'No account uses this number', 'blockTime': 0, 'data': {'userExists': False}}
    return otp_reply(digits(u['phone']), u['phone'], u)


@route('GET', 'c19', 'auth/verify-phone')
def verify_phone(r):
    u = user_by('c19', phone=r.q.get('phone'))
    if not u or not check_otp(digits(u['phone']), r.q.get('otp')):
        return {'status': False, 'token': '', 'msg': 'The code is wrong or has expired'}
    touch(u).update(phoneVerified=True, verifiedUser=True)
    return {'status': True, 'token': login_token('c19', u), 'userInfo': u, 'msg': 'Phone number verified'}


@route('PUT', 'c19', 'auth/sendEmailOTP')
def send_email_otp(r):
    email = (r.body.get('email') or '').strip()
    u = user_by('c19', userEmail=email) if email else None
    if not u:
        return {'status': False, 'msg': 'No account uses this e-mail address', 'blockTime': 0, 'data': {'userExists': False}}
    return otp_reply(email.lower(), email, u, 'A verification code has been sent to your e-mail')


@route('PUT', 'c19', 'auth/verifyEmail')
def verify_email(r):
    email = (r.body.get('email') or '').strip()
    u = user_by('c19', userEmail=email) if email else None
    if not u or not check_otp(email.lower(), r.body.get('otp')):
        return {'status': False, 'token': '', 'msg': 'The code is wrong or has expired'}
    return {'status': True, 'token': login_token('c19', u), 'userInfo': u, 'msg': 'E-mail verified'}


@route('POST', 'c19', 'auth/mobile-ticket')
def mobile_ticket(r):
    coll('tickets').append(dict(r.body, _id=new_id(), createdAt=iso()))
    return {'status': True, 'msg': 'Your request has been received. Our team will contact you.'}


@route('GET', 'c19', 'auth/get-nonce')
def get_nonce(r):
    return ok(secrets.token_urlsafe(24))


@route('GET', 'c19', 'appVersion')
def app_version(r):
    items = [v for v in SEED['appVersions'] if v['app'] == r.q.get('app') and v['appPlatform'] == r.q.get('appPlatform', 'android')]
    return ok({'appVersion': items, 'total': len(items)})


@route('GET', 'c19', 'users/getUserById')
def get_user(r):
    u = me_as(r, r.q.get('userId'))
    if r.q.get('fields') == 'travelRequest':
        return ok({'_id': u['_id'], 'travelRequest': u['travelRequest']})
    return ok(u)


@route('PUT', 'c19', 'users/v2')
def update_user(r):
    u = me_as(r, r.q.get('userId'))
    return ok(apply_details(r, u, {k: v for k, v in r.body.items() if isinstance(v, str)}), 'Profile updated')


@route('POST', 'c19', 'users/details/<id>')
def user_details(r, id):
    u = me_as(r, id)
    for key in ('emiratesIDInfo.emiratesID', 'passportInfo.passportNumber', 'entryPermitInfo.enteryPermitNo'):
        val = r.form.get(key)
        if val and any(o is not u and dig(o.get('userDetail'), key) == val for o in USERS['c19'].values()):
            return fail('This document is already linked to another account', {'duplicateRecord': True})
    apply_details(r, u, r.form, r.files)
    return ok({'status': True, 'token': r.token, 'userInfo': u, 'user': u, 'duplicateRecord': False}, 'Documents saved')


@route('GET', 'c19', 'users/healthCard')
def health_cards(r):
    u = me_as(r, r.q.get('userId'))
    d, lab = u.get('userDetail') or {}, PATIENTS.get(u['_id'], {})
    result = lab.get('testResult', '')
    info = {'name': u.get('login', ''), 'gender': d.get('gender', ''), 'birthDate': d.get('birthDate', ''),
            'emiratesID': (d.get('emiratesIDInfo') or {}).get('emiratesID', ''),
            'passportNumber': (d.get('passportInfo') or {}).get('passportNumber', ''),
            'testResult': result, 'testResultDate': lab.get('testResultDate', ''), 'labEpisodeNumber': lab.get('labEpisodeNumber', ''),
            'immigrationClearanceTime': '', 'colorCode': {'': '9E9E9E', 'detected': 'E53935'}.get(result.lower(), '43A047')}
    return ok({'healthCards': [{'dataObject': info, 'qr': qr_png_base64(u['_id'])}]})


@route('PUT', 'c19', 'users/setGeoFencing')
def set_geofence(r):
    u = me_as(r, r.q.get('userId'))
    p = u.setdefault('patientInfo', {'isSecurityApproval': False, 'isDHATreatedApproval': False})
    p['radius'] = num(r.body.get('radius'), 0)
    p['centroid'] = [{'type': 'Point', 'coordinates': r.body.get('centroid') or []}]
    p['geoFencing'] = r.body.get('geoFencing') or []
    return ok(touch(u), 'Geofence saved')


@route('PUT', 'c19', 'users/permission/devicePermissions')
def device_permissions(r):
    u = me_as(r, r.q.get('userId'))
    coll('permissions').append(dict(r.body, userId=u['_id'], createdAt=iso()))
    return ok({}, 'Permissions saved')


@route('POST', 'c19', 'users/register-device')
@route('POST', 'c19', 'users/register-werab-device')
def register_device(r):
    u = me_as(r, r.q.get('userId'))
    dev = dict(r.body, _id=new_id(), createdAt=iso())
    if r.path.endswith('werab-device'):
        u['wearableDevices'] = [w for w in u['wearableDevices'] if w.get('deviceID') != dev.get('deviceID')] + [dev]
        u['activeWearableDevice'] = [dev]
        touch(u)
    else:
        coll('devices').append(dict(dev, userId=u['_id']))
    return ok({}, 'Device registered')


@route('GET', 'c19', 'patient/quarantine-patient')
def quarantine(r):
    u = me_as(r, r.q.get('_id'))
    p = PATIENTS.get(u['_id'])
    if not u.get('isPatient') or not p:
        return fail('No quarantine record for this user')
    start = datetime.fromisoformat(p['checkinTime'].replace('Z', '+00:00'))
    end = start + timedelta(days=p['quarantinePeriod'])
    return ok({'quarantine_period': p['quarantinePeriod'], 'qurantineDayDiff': (utcnow() - start).days,
               'qurantineDays': (end - utcnow()).days, 'lastQuarantineDate': iso(start), 'endQuarantineDate': iso(end)})


def log_entry(name, msg):
    def handler(r, **kw):
        u = me(r)
        coll(name).append(dict(r.body, **kw, _id=new_id(), byUser=u['_id'], createdAt=iso()))
        return ok({'status': True, 'token': '', 'msg': msg}, msg)
    return handler


route('POST', 'c19', 'userTracking')(log_entry('tracking', 'Location saved'))
route('POST', 'c19', 'patientGeofenceLogs')(log_entry('geofenceLogs', 'Geofence log saved'))
route('POST', 'c19', 'paramedic-support/patient-sos/<patientId>')(log_entry('sos', 'Help is on the way'))


# ---------------------------------------------------------------- main API: family, help, travel
@route('POST', 'c19', 'users/addPatientFamily')
@route('GET', 'c19', 'users/getPatientFamily')
def patient_family(r):
    u = me_as(r, r.q.get('userId'))
    if r.method == 'POST':
        if not r.body.get('name') or not r.body.get('phone'):
            return {'status': False, 'msg': 'Name and phone are required', 'data': []}
        coll('family').append(dict(r.body, userId=u['_id'], createdAt=iso(), updatedAt=iso()))
    mine = [f for f in coll('family') if f['userId'] == u['_id']]
    return {'status': True, 'msg': 'Success', 'data': page(mine, r.q, 100) if r.q.get('size') else mine}


@route('POST', 'c19', 'inquiries')
@route('POST', 'c19', 'reported-cases')
def inquiry(r):
    u = me(r)
    name = 'inquiries' if r.path == 'inquiries' else 'cases'
    rec = dict(r.body, _id=new_id(), byUser=u['_id'], followUpStatus=r.body.get('followUpStatus') or 'pending', createdAt=iso())
    coll(name).append(rec)
    return ok({'total': sum(1 for i in coll(name) if i['byUser'] == u['_id']), 'inquiries': rec}, 'Your query has been submitted')


@route('GET', 'c19', 'inquiries')
def inquiries(r):
    u = me_as(r, r.q.get('userId'))
    mine = [i for i in coll('inquiries') if i['byUser'] == u['_id']]
    # InquiryResponse.inquiries is one object in the app's model: the latest inquiry, with total = count.
    return ok({'total': len(mine), 'inquiries': mine[-1] if mine else {}})


@route('PUT', 'c19', 'users/travelRequest')
def travel_request(r):
    u = me_as(r, r.q.get('userId'))
    rid = r.form.get('_id') or ''
    t = find(u['travelRequest'], rid) if rid else None
    if rid and not t:
        return fail('No travel request with this id')
    if not t:
        t = {'_id': new_id(), 'requestStatus': 'inProgress', 'firstName': u.get('firstName') or u['login'],
             'surname': u.get('lastName', ''), 'familyMembers': [], 'createdAt': iso()}
        u['travelRequest'].append(t)
    for k, v in r.form.items():
        if k != '_id':
            t[k] = v == 'true' if k == 'isTransitPassenger' else v
    for f in r.files:
        t[f['field']] = store_file(r, u['_id'], f)
    touch(u)
    return ok({'travelRequest': t}, 'Travel request saved')


@route('GET', 'c19', 'users/getPendingTravelRequest')
def pending_travel(r):
    u = me_as(r, r.q.get('userId'))
    t = next((t for t in reversed(u['travelRequest']) if t.get('requestStatus') in ('inProgress', 'pending')), None)
    return ok({'travelRequest': t}) if t else fail('No pending travel request')


@route('PUT', 'c19', 'users/updateTravelRequestStatus')
def travel_status(r):
    u = me_as(r, r.q.get('userId'))
    t = find(u['travelRequest'], r.body.get('travelRequestId') or r.body.get('_id'))
    if not t:
        return fail('No travel request with this id')
    t.update({k: v for k, v in r.body.items() if k not in ('_id', 'travelRequestId')})
    return ok(touch(u), 'Travel request updated')


@route('PUT', 'c19', 'users/addFamilyMemberTravelingAlong')
@route('DELETE', 'c19', 'users/delete/FamilyMemberTravelingAlong')
def travel_family(r):
    u = me_as(r, r.q.get('userId'))
    t = find(u['travelRequest'], r.q.get('travelRequestId'))
    if not t:
        return fail('No travel request with this id')
    members = t.setdefault('familyMembers', [])
    if r.method == 'PUT':
        members.append(dict(r.body, _id=new_id()))
    else:
        before = len(members)
        t['familyMembers'] = [m for m in members if m['_id'] != r.q.get('familyMemberId')]
        if len(t['familyMembers']) == before:
            return fail('No family member with this id')
    touch(u)
    return ok({'travelRequest': t}, 'Family members updated')


@route('PUT', 'c19', 'users/updateProfile')
def update_profile(r):
    u = me_as(r, r.q.get('userId'))
    b = r.body
    u.update({k: b[k] for k in ('firstName', 'lastName') if b.get(k)})
    if isinstance(b.get('address'), dict):
        u['address'] = b['address']
    fields = {'gender': b.get('gender'), 'birthDate': b.get('birthDate') or b.get('DOB'),
              'emiratesIDInfo.emiratesID': b.get('emiratesID'), 'passportInfo.passportNumber': b.get('passportNumber')}
    return ok(apply_details(r, u, {k: v for k, v in fields.items() if v}), 'Profile updated')


# ---------------------------------------------------------------- main API: content
@route('GET', 'c19', 'announcements')
def announcements(r):
    items = filtered(SEED['announcements'], r.q, r.lang, 'title', 'message')
    out = [dict(loc(a, r.lang), lang=r.lang) for a in page(items, r.q)]
    return ok({'announcement': out, 'total': len(items)})


@route('GET', 'c19', 'announcements/<id>')
def announcement(r, id):
    a = find(SEED['announcements'], id)
    if not a:
        raise Reply(404, fail('Announcement not found'))
    return dict(loc(a, r.lang), lang=r.lang)


def article(a, lang):
    out = loc(a, lang)
    c = find(SEED['categories'], a.get('category'))
    out.update(lan=lang, categoryId={'title': tr(c['title'], lang), 'banner': c['banner']} if c else None)
    return out


@route('GET', 'c19', 'press-release')
@route('GET', 'c19', 'globalUpdates')
def article_list(r):
    key = 'pressReleases' if r.path == 'press-release' else 'globalUpdates'
    items = filtered(SEED[key], r.q, r.lang, 'title', 'detail')
    return ok({'total': len(items), 'pressRelease' if key == 'pressReleases' else 'globalUpdates':
               [article(a, r.lang) for a in page(items, r.q)], 'lang': r.lang})


@route('GET', 'c19', 'press-release/<id>')
@route('GET', 'c19', 'globalUpdates/<id>')
def article_detail(r, id):
    a = find(SEED['pressReleases'] + SEED['globalUpdates'], id)
    if not a:
        raise Reply(404, fail('Article not found'))
    return dict(a, categoryId=a.get('category', ''), lan=r.lang)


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
    items = [p for p in SEED['places'] if all(not r.q.get(k) or p[k].startswith(r.q[k]) for k in
                                             ('status', 'reportedOn', 'closeOn', 'openOn'))]
    return ok({'total': len(items), 'places': loc(page(items, r.q), r.lang)})


@route('GET', 'c19', 'places/<id>')
def place(r, id):
    p = find(SEED['places'], id)
    return ok(loc(p, r.lang)) if p else fail('Place not found')


@route('GET', 'c19', 'places/all/countries')
def all_countries(r):
    return SEED['countries']


@route('GET', 'c19', 'countries/<id>')
def country(r, id):
    c = find(SEED['countries'], id)
    return ok(c) if c else fail('Country not found')


def country_stats(countries):
    out = []
    for c in countries:
        arts = [a for a in SEED['pressReleases'] if c['_id'] in a.get('countries', [])]
        prio = {}
        for a in arts:
            prio[a['priority']] = prio.get(a['priority'], 0) + 1
        out.append({'_id': c['_id'], 'count': len(arts), 'countryInfo': c,
                    'priority': [{'priority': k, 'count': v} for k, v in prio.items()]})
    return ok({'countries': [s for s in out if s['count']]})


@route('GET', 'c19', 'articles/stats/countries')
def stats_countries(r):
    return country_stats(SEED['countries'])


@route('GET', 'c19', 'articles/stats/continents/<id>')
def stats_continent(r, id):
    return country_stats([c for c in SEED['countries'] if c['continent'] == id.upper()])


def sources_with_counts():
    return [dict(s, count=sum(1 for a in SEED['pressReleases'] if a.get('source') == s['_id'])) for s in SEED['sources']]


@route('GET', 'c19', 'sources')
def sources(r):
    return ok({'sources': sources_with_counts()})


@route('GET', 'c19', 'sources/<id>')
def source(r, id):
    s = find(sources_with_counts(), id)
    return ok(s) if s else fail('Source not found')


@route('GET', 'c19', 'articles/stats/sources')
def stats_sources(r):
    return ok({'sources': [{'_id': s['_id'], 'count': s['count'], 'source': s} for s in sources_with_counts()]})


@route('GET', 'c19', 'splashs')
def splashs(r):
    active = r.q.get('active', 'true') != 'false'
    return ok({'splashs': [loc({k: v for k, v in s.items() if k != 'active'}, r.lang)
                           for s in SEED['splashs'] if s['active'] == active]})


def series(key, q):
    """The most recent daily records up to toDate, as many as the fromDate..toDate window has days."""
    to, frm = q.get('toDate') or '9999-12-31', q.get('fromDate') or ''
    try:
        days = (datetime.fromisoformat(to[:10]) - datetime.fromisoformat(frm[:10])).days + 1
    except ValueError:
        days = 7
    return [s for s in SEED[key] if s['day'] <= to[:10]][-max(days, 1):]


def world(records):
    out, before = [], SEED['worldTotalsBefore']
    total_c, total_d = before['confirmedCases'], before['deaths']
    for s in SEED['worldStats']:
        total_c, total_d = total_c + s['confirmedCases'], total_d + s['deaths']
        if s in records:
            out.append({'_id': {'day': s['day'] + 'T00:00:00.000Z'}, 'confirmedCases': s['confirmedCases'],
                        'totalConfirmedCases': str(total_c), 'deaths': s['deaths'], 'totalDeaths': str(total_d)})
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
    stat = lambda s: dict({k: s[k] for k in fields}, _id={'day': s['day'] + 'T00:00:00.000Z'})
    recs = series('uaeStats', r.q)
    upto = [s for s in SEED['uaeStats'] if not recs or s['day'] <= recs[-1]['day']]
    total = dict({k: sum(s[k] for s in upto) for k in fields}, _id={'day': upto[-1]['day'] + 'T00:00:00.000Z' if upto else ''})
    return ok({'uaeStats': [stat(s) for s in recs], 'totalUaeStats': [total]})


@route('GET', 'c19', 'places/emiratesInfo/<lang>')
def emirates_info(r, lang):
    return ok(loc(SEED['travelPoints'], lang if lang in ('en', 'ar') else 'en'))


# ---------------------------------------------------------------- chat and calls
@route('GET', 'c19', 'chat')
def chat_list(r):
    me(r)
    msgs = [m for m in coll('chat') if m['patientId'] == r.q.get('patientId')]
    newest = sorted(msgs, key=lambda m: m['createdAt'], reverse=True)
    return ok({'chatData': page(newest, r.q, 20), 'total': len(msgs)})


@route('POST', 'c19', 'chat')
def chat_post(r):
    u = me(r)
    b = r.body
    if not (b.get('message') or '').strip() or not b.get('receiverId'):
        return fail('A message and a receiver are required')
    m = {'_id': new_id(), 'createdAt': iso(), 'updatedAt': iso(), 'isRead': 'false', 'status': 'sent',
         'message': b['message'], 'senderId': b.get('senderId') or u['_id'], 'receiverId': b['receiverId'],
         'patientId': b.get('patientId') or u['_id']}
    coll('chat').append(m)
    return ok({'chatData': m}, 'Message sent')


@route('GET', 'c19', 'chat/findUnread/chat')
def chat_unread(r):
    u = me_as(r, r.q.get('userId'))
    counts = {}
    for m in coll('chat'):
        if m['receiverId'] == u['_id'] and m['isRead'] != 'true':
            counts[m['senderId']] = counts.get(m['senderId'], 0) + 1
    return ok({'chatData': [{'_id': k, 'unread': v} for k, v in counts.items()]})


@route('POST', 'c19', 'chat/markRead/chat')
def chat_mark_read(r):
    u = me(r)
    b = r.body
    mine = [m for m in coll('chat') if m['receiverId'] == (b.get('receiverId') or u['_id'])
            and (not b.get('senderId') or m['senderId'] == b['senderId'])
            and (not b.get('patientId') or m['patientId'] == b['patientId'])]
    for m in mine:
        m.update(isRead='true', status='read', updatedAt=iso())
    return ok({'chatData': mine, 'total': len(mine)}, 'Messages marked as read')


@route('POST', 'c19', 'notifications/callNotification')
def call_notification(r):
    u = me(r)
    b = r.body
    if 'roomID' not in b:  # a CallLog
        coll('callLogs').append(dict(b, _id=new_id(), byUser=u['_id'], createdAt=iso()))
        return ok({}, 'Call log saved')
    if not b['roomID'] or not (b.get('receiverInfo') or {}).get('userId'):
        return fail('A room and a receiver are required')
    session = dict(b, token=b.get('token') or secrets.token_hex(16))
    room = coll('rooms')
    if session.get('notificationType', 'CALL_START') in ('CALL_END', 'CALL_REJECT'):
        room[:] = [x for x in room if x['roomID'] != b['roomID']]
    elif not any(x['roomID'] == b['roomID'] for x in room):
        room.append({'roomID': b['roomID'], 'token': session['token'], 'participants': {u['_id']}})
    coll('calls').append(dict(session, byUser=u['_id'], createdAt=iso()))
    return ok(session, 'Call notification sent')


@route('GET', 'comms', 'room-size')
def room_size(r):
    x = next((x for x in coll('rooms') if x['roomID'] == r.q.get('room') and x['token'] == r.q.get('token')), None)
    return {'participants': len(x['participants']) if x else 0}


@route('GET', 'ip', '')
@route('GET', 'ip', 'json')
def public_ip(r):
    return {'ip': r.ip}


# ---------------------------------------------------------------- move and shopping servers: accounts
def permit_user_view(u):
    return {k: v for k, v in u.items() if k != 'password'}


@route('POST', 'move shop', 'auth/sign-up')
def permit_sign_up(r):
    b = r.body
    phone, email = b.get('phone') or '', b.get('email') or ''
    if len(digits(phone)) < 6 or b.get('password') != b.get('confirmPassword'):
        raise Reply(400, fail('A valid phone and matching passwords are required'))
    u = user_by(r.server, phone=phone) or (user_by(r.server, email=email) if email else None)
    if not u:
        u = {'_id': new_id(), 'login': b.get('fullName') or '', 'email': email, 'role': b.get('role') or 'user',
             'phone': phone, 'phoneVerified': True, 'isPatient': False,
             'userDetail': {'fullName': b.get('fullName') or '', 'userVisaType': ''}, 'createdAt': iso(), 'updatedAt': iso()}
        if r.server == 'move':
            u['vehicleInfo'] = []
        USERS[r.server][u['_id']] = u
    elif b.get('password') != u.get('password', b.get('password')):
        raise Reply(401, fail('Wrong password'))
    u['password'] = b.get('password')
    return {'token': login_token(r.server, u), 'userInfo': permit_user_view(u)}


@route('GET', 'move shop', 'users/<id>')
def permit_user(r, id):
    return ok(permit_user_view(me_as(r, id)))


@route('PUT', 'move shop', 'users')
def permit_update(r):
    u = me_as(r, r.q.get('userId'))
    return ok(permit_user_view(apply_details(r, u, {k: v for k, v in r.body.items() if isinstance(v, str)})), 'Profile updated')


@route('POST', 'move shop', 'users/details/<id>')
def permit_details(r, id):
    u = apply_details(r, me_as(r, id), r.form, r.files)
    view = permit_user_view(u)
    return ok({'token': r.token, 'userInfo': view, 'user': view}, 'Documents saved')


@route('POST', 'move shop', 'users/register-device')
def permit_device(r):
    u = me_as(r, r.q.get('userId'))
    coll(r.server + 'Devices').append(dict(r.body, _id=new_id(), userId=u['_id'], createdAt=iso()))
    return ok({}, 'Device registered')


# ---------------------------------------------------------------- move server
def lookup(key, r):
    items = [i for i in SEED['move'][key] if r.q.get('deprecated') != 'false' or not i.get('deprecated')]
    return loc(items, r.lang)


@route('GET', 'move', 'moveRequests/config/updates')
def move_config(r):
    keys = (('occupation', 'occupations'), ('moveReason', 'moveReasons'), ('plateSourc', 'plateSources'),
            ('areas', 'areas'), ('transportation', 'transportation'))
    return ok({name: ok(lookup(key, r)) for name, key in keys})


@route('GET', 'move', 'move-reason')
@route('GET', 'move', 'areas')
@route('GET', 'move', 'plate-source')
@route('GET', 'move', 'transportation')
def move_lookup(r):
    items = lookup({'move-reason': 'moveReasons', 'areas': 'areas', 'plate-source': 'plateSources'}.get(r.path, r.path), r)
    return ok({'records': items, 'total': len(items)})


@route('GET', 'move', 'occupation')
def move_occupations(r):
    items = lookup('occupations', r)
    return ok({'data': items, 'total': len(items)})


@route('GET', 'move', 'country')
def move_country(r):
    code = (r.q.get('code') or '').upper()
    items = [{'_id': c['_id'], 'title': tr(c['country'], r.lang), 'code': c['country_code']['iso2'],
              'phoneCode': c['calling_code'][0]} for c in SEED['countries'] if not code or c['country_code']['iso2'] == code]
    return ok({'records': items, 'total': len(items)})


VEHICLE_KEYS = ('emirate', 'emirateId', 'plateCode', 'plateNumber', 'make', 'makeId', 'model', 'modelId',
                'colorsId', 'colors', 'type', 'typeId')


@route('POST', 'move', 'users/vehicle')
@route('PUT', 'move', 'users/vehicle/<vehicleId>')
@route('DELETE', 'move', 'users/vehicle')
def vehicle(r, vehicleId=None):
    u = me_as(r, r.q.get('userId'))
    vid = vehicleId or r.q.get('vehicleId')
    v = find(u['vehicleInfo'], vid) if r.method != 'POST' else None
    if r.method != 'POST' and not v:
        return fail('No vehicle with this id')
    if r.method == 'DELETE':
        u['vehicleInfo'].remove(v)
        return ok(permit_user_view(touch(u)), 'Vehicle deleted')
    b = {k: str(r.body.get(k) or '') for k in VEHICLE_KEYS}
    if not b['plateCode'] or not b['plateNumber']:
        return fail('Plate code and number are required')
    if any(o is not v and (o['emirate'], o['plateCode'], o['plateNumber']) == (b['emirate'], b['plateCode'], b['plateNumber'])
           for o in u['vehicleInfo']):
        return fail('This vehicle is already added')
    if v:
        v.update(b, updatedAt=iso())
    else:
        u['vehicleInfo'].append(dict(b, _id=new_id(), createdAt=iso(), updatedAt=iso()))
    return ok(permit_user_view(touch(u)), 'Vehicle saved')


def move_request_view(m, lang):
    title = lambda key, _id: tr((find(SEED['move'][key], _id) or {}).get('title', _id), lang)
    return dict(m, moveReasonId=title('moveReasons', m['moveReasonId']),
                origin=title('areas', m['origin']), destination=title('areas', m['destination']))


@route('POST', 'move', 'moveRequests')
def move_request(r):
    u = me(r)
    b = r.body
    missing = [k for k in ('transportationId', 'moveReasonId', 'origin', 'destination', 'date', 'fromTime', 'toTime') if not b.get(k)]
    if missing:
        return fail('Missing: ' + ', '.join(missing))
    if b['toTime'] <= b['fromTime']:
        return fail('The end time must be after the start time')
    if b.get('vehicleId') and not find(u['vehicleInfo'], b['vehicleId']):
        return fail('No vehicle with this id')
    coords = lambda c: {'type': 'Point', 'coordinates': c or []}
    m = {k: b.get(k) or '' for k in ('transportationId', 'vehicleId', 'moveReasonId', 'userName', 'adminComments', 'userComments',
                                     'origin', 'destination', 'date', 'fromTime', 'toTime', 'plateSource', 'plateNumber',
                                     'plateCode', 'originAddress', 'destinationAddress', 'transportation')}
    m.update(_id=new_id(), userId=u['_id'], status='PENDING', originCoordinates=coords(b.get('originCoords')),
             destinationCoordinates=coords(b.get('destinationCoords')), createdAt=iso(), updatedAt=iso())
    coll('moveRequests').append(m)
    mine = [move_request_view(x, r.lang) for x in coll('moveRequests') if x['userId'] == u['_id']]
    return ok({'moveRequests': mine, 'total': len(mine)}, 'Your request has been submitted')


@route('GET', 'move', 'moveRequests')
def move_requests(r):
    u = me_as(r, r.q.get('userId'))
    mine = [move_request_view(m, r.lang) for m in reversed(coll('moveRequests')) if m['userId'] == u['_id']
            and all(not r.q.get(k) or m[k] == r.q[k] for k in ('vehicleId', 'transportationId'))]
    return ok({'moveRequests': mine, 'total': len(mine)})


# ---------------------------------------------------------------- shopping server
def mall_view(m, lang):
    out = loc(m, lang)
    out['id'] = m['_id']
    return out


def slot_of(mall, slot_id):
    return find(mall['timeslots'], slot_id) if mall else None


def permit_view(p, lang):
    mall = find(SEED['malls'], p['mallPlacesId'])
    return dict(p, timeslot=loc(slot_of(mall, p['mallPlacesTimeslotId']) or {}, lang))


@route('GET', 'shop', 'mall-places')
def malls(r):
    return ok({'records': [mall_view(m, r.lang) for m in SEED['malls']], 'total': len(SEED['malls'])})


@route('POST', 'shop', 'shoppping-requests')
def shopping_request(r):
    u = me(r)
    b = r.body
    mall = find(SEED['malls'], b.get('mallPlacesId'))
    slot = slot_of(mall, b.get('mallPlacesTimeslotId'))
    day = (b.get('shoppingDate') or '')[:10]
    if not slot or not re.match(r'\d{4}-\d\d-\d\d$', day):
        return fail('Choose a mall, a time slot and a date')
    if day < iso()[:10]:
        return fail('The shopping date has passed')
    same = [p for p in coll('shopRequests') if p['mallPlacesTimeslotId'] == slot['_id'] and p['shoppingDate'][:10] == day
            and p['requestStatus'] == 'accepted']
    if any(p['userId'] == u['_id'] for p in same):
        return fail('You already have a permit for this time slot')
    if len(same) >= num(slot.get('capacity'), 0):
        return fail('This time slot is full. Please choose another one.')
    p = {'_id': new_id(), 'userId': u['_id'], 'mallPlacesId': mall['_id'], 'mallPlacesTimeslotId': slot['_id'],
         'shoppingDate': b['shoppingDate'], 'requestStatus': 'accepted', 'createdAt': iso(), 'updatedAt': iso()}
    p['qrCode'] = qr_png_base64(p['_id'])
    coll('shopRequests').append(p)
    return ok({'shoppingRequests': permit_view(p, r.lang), 'total': sum(1 for x in coll('shopRequests') if x['userId'] == u['_id'])},
              'Your shopping permit has been issued')


@route('GET', 'shop', 'shoppping-requests/malls/<userId>')
def shopping_malls(r, userId):
    u = me_as(r, userId)
    ids = {p['mallPlacesId'] for p in coll('shopRequests') if p['userId'] == u['_id']}
    items = [mall_view(m, r.lang) for m in SEED['malls'] if m['_id'] in ids]
    return ok({'records': items, 'total': len(items)})


@route('GET', 'shop', 'shoppping-requests/list-by-mall/<userId>/<mallId>')
def shopping_by_mall(r, userId, mallId):
    u = me_as(r, userId)
    today, latest = iso()[:10], r.q.get('latest') != 'false'
    items = [permit_view(p, r.lang) for p in coll('shopRequests') if p['userId'] == u['_id'] and p['mallPlacesId'] == mallId
             and (p['shoppingDate'][:10] >= today) == latest]
    return ok({'records': sorted(items, key=lambda p: p['shoppingDate'], reverse=not latest)})


@route('PUT', 'shop', 'users/mall/<mallId>')
def shopping_edit(r, mallId):
    u = me_as(r, r.q.get('userId'))
    mine = [p for p in coll('shopRequests') if p['userId'] == u['_id'] and p['mallPlacesId'] == mallId
            and (not r.body.get('_id') or p['_id'] == r.body['_id'])]
    if not mine:
        return fail('No shopping permit at this mall')
    mall = find(SEED['malls'], mallId)
    if r.body.get('mallPlacesTimeslotId') and not slot_of(mall, r.body['mallPlacesTimeslotId']):
        return fail('No such time slot at this mall')
    for p in mine:
        p.update({k: r.body[k] for k in ('shoppingDate', 'mallPlacesTimeslotId', 'requestStatus') if r.body.get(k)}, updatedAt=iso())
    return ok({'records': [permit_view(p, r.lang) for p in mine], 'total': len(mine)}, 'Permit updated')


@route('DELETE', 'shop', 'shoppping-requests/<permitId>')
def shopping_delete(r, permitId):
    u = me(r)
    p = find(coll('shopRequests'), permitId)
    if not p or p['userId'] != u['_id']:
        return fail('No shopping permit with this id')
    coll('shopRequests').remove(p)
    return ok({'records': [permit_view(x, r.lang) for x in coll('shopRequests') if x['userId'] == u['_id']]}, 'Permit deleted')


# ---------------------------------------------------------------- HTTP plumbing
class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def handle_any(self):
        parts = urlsplit(self.path)
        segs = unquote(parts.path).lstrip('/').split('/', 1)
        server, path = HOSTS.get(segs[0]), segs[1] if len(segs) > 1 else ''
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        code, out = 404, fail('Not found')
        if server in ('c19', 'move', 'shop'):
            path = path[4:] if path.startswith('api/') else '\0'
        path = path.strip('/')
        try:
            for method, srv, rx, fn in ROUTES:
                m = rx.match(path)
                if srv == server and method == self.command and m:
                    r = Req(server, method, path, parts.query, self.headers, body, self.client_address[0])
                    with LOCK:
                        code, out = 200, fn(r, **m.groupdict())
                    break
        except Reply as e:
            code, out = e.code, e.body
        if server == 'shop' and isinstance(out, dict) and 'msg' in out:
            out['message'] = out['msg']  # shopping's own BasicResponse reads "message"
        data = json.dumps(out, ensure_ascii=False, default=list).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = handle_any


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument('--port', type=int, default=8090)
    port = ap.parse_args().port
    start = utcnow()
    for p in SEED['patients']:
        u = copy.deepcopy(p['user'])
        u['createdAt'] = u['updatedAt'] = iso(start)
        checkin = iso(start - timedelta(days=p['checkinDaysAgo']))
        u['patientInfo']['checkinTime'] = checkin
        USERS['c19'][u['_id']] = u
        PATIENTS[u['_id']] = {'checkinTime': checkin, 'quarantinePeriod': p['quarantinePeriod'], 'testResult': p['testResult'],
                              'testResultDate': checkin, 'labEpisodeNumber': p['labEpisodeNumber']}
    httpd = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('stub backend listening on http://127.0.0.1:%d' % httpd.server_address[1], flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
