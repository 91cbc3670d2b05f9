#!/usr/bin/env python3
"""Loopback stand-in for the outside servers the IM service calls.

It stands in for:
  - the IM cloud's REST API        POST /v4/<service>/<command>?usersig&identifier&sdkappid&random&contenttype=json
                                   (the usersig must be a tls-sig-api-v2 UserSig of identifier and sdkappid)
  - the live-stream mix API        POST /common_access?appid&interface=Mix_StreamV2&t&sign
  - the cloud VOD API (API 3.0)    POST / over HTTPS, headers X-TC-Action / X-TC-Version / Authorization TC3-HMAC-SHA256
  - the business systems           GET/POST /byh/... and /biz/... (a path containing "/fail" answers HTTP 500)
  - object storage                 PUT/GET /oss/<key>; GET /img/<name>.png serves a generated head image
  - the XXL-JOB admin's executor API POST /xxl-job-admin/api/registry, registryRemove, callback (kept under "xxl")
  - the mail server                SMTP on STANDIN_SMTP_PORT (18025): STARTTLS with the stand-in's certificate,
                                   then AUTH PLAIN/LOGIN of STANDIN_SMTP_USER ("im") / STANDIN_SMTP_PASSWORD ("");
                                   each mail is kept under "mails" (from, to, subject, text)
and for tests: GET /_state (everything kept, as JSON), POST /_reset (clears it).

Everything is kept in memory only and is lost when the program stops.

Environment: STANDIN_PORT (HTTP, 18080), STANDIN_TLS_PORT (HTTPS, 18443), STANDIN_IM_KEYS ("sdkappid=key,...":
the IM applications whose UserSig HMAC is verified with their key; others only have the UserSig's form,
identifier, sdkappid and expiry checked), STANDIN_LIVE_KEY (the live
application's apiKey the mix sign is checked with, "livekey"), STANDIN_BIZ_CODE (the "code" the business
systems answer, "1"), STANDIN_VOD_SECRETS ("id=key,id2=key2": SecretIds whose TC3 signature is verified;
other SecretIds only have the Authorization header's form checked: a SecretId not starting with AKID,
e.g. "null", is refused with AuthFailure.SecretIdNotFound).
Certificate and Java truststore (password changeit) are made at start in stubs/.cert/ if missing.
"""
import base64
import email
import email.policy
import hashlib
import hmac
import json
import os
import re
import socketserver
import ssl
import struct
import subprocess
import threading
import time
import uuid
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

HTTP_PORT = int(os.environ.get("STANDIN_PORT", "18080"))
TLS_PORT = int(os.environ.get("STANDIN_TLS_PORT", "18443"))
SMTP_PORT = int(os.environ.get("STANDIN_SMTP_PORT", "18025"))
SMTP_LOGIN = (os.environ.get("STANDIN_SMTP_USER", "im"), os.environ.get("STANDIN_SMTP_PASSWORD", ""))
LIVE_KEY = os.environ.get("STANDIN_LIVE_KEY", "livekey")
BIZ_CODE = os.environ.get("STANDIN_BIZ_CODE", "1")
IM_KEYS = dict(p.split("=", 1) for p in os.environ.get("STANDIN_IM_KEYS", "").split(",") if "=" in p)
VOD_SECRETS = dict(p.split("=", 1) for p in os.environ.get("STANDIN_VOD_SECRETS", "").split(",") if "=" in p)
CERT_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), ".cert")
GROUP_TYPES = {"Private", "Public", "ChatRoom", "AVChatRoom", "Work", "Meeting", "Community"}

LOCK = threading.RLock()
STATE = {}


def reset():
    with LOCK:
        STATE.clear()
        STATE.update(im={}, mix_tasks={}, vod_tasks=[], biz_requests=[], objects={},
                     xxl={"registry": {}, "callbacks": []}, mails=[])


reset()


class Refuse(Exception):
    """A refusal in the IM cloud's terms: ErrorCode and ErrorInfo."""
    code = property(lambda self: self.args[0])
    info = property(lambda self: self.args[1])


def now():
    return int(time.time())


# ---------------------------------------------------------------- IM cloud REST
def im_app(sdkappid, identifier):
    app = STATE["im"].setdefault(sdkappid, {"admin": identifier, "accounts": {}, "groups": {},
                                            "c2c_msgs": [], "group_msgs": [], "notifications": [], "c2c_seq": {}})
    # The admin named by identifier exists in the application as set up in the console.
    app["accounts"].setdefault(identifier, {"ImportTime": now(), "Admin": True})
    return app


def need_list(body, key, code):
    v = body.get(key)
    if not isinstance(v, list) or not v:
        raise Refuse(code, "%s must be a non-empty array" % key)
    return v


def need_group(app, body):
    gid = body.get("GroupId")
    if not isinstance(gid, str) or not gid:
        raise Refuse(10004, "GroupId is missing")
    if gid not in app["groups"]:
        raise Refuse(10010, "group %s does not exist or has been destroyed" % gid)
    return gid, app["groups"][gid]


def msg_body(body, code):
    items = body.get("MsgBody")
    if not isinstance(items, list) or not items or not all(isinstance(e, dict) and e.get("MsgType") for e in items):
        raise Refuse(code, "MsgBody must be an array of {MsgType, MsgContent}")
    return items


def multiaccount_import(app, body, q):
    accounts = need_list(body, "Accounts", 70402)
    fail = [a for a in accounts if not isinstance(a, str) or not a.strip() or len(a.encode()) > 32]
    for a in accounts:
        if a not in fail:
            app["accounts"].setdefault(a, {"ImportTime": now()})
    return {"FailAccounts": fail}


def sendmsg(app, body, q):
    sender = body.get("From_Account") or q["identifier"]
    to = body.get("To_Account")
    if not isinstance(to, str) or not to:
        raise Refuse(90003, "To_Account is missing")
    if sender not in app["accounts"]:
        raise Refuse(20003, "From_Account %s does not exist" % sender)
    if to not in app["accounts"]:
        raise Refuse(90012, "To_Account %s has not been imported" % to)
    if not isinstance(body.get("MsgRandom"), int):
        raise Refuse(90005, "MsgRandom is missing or not an integer")
    items = msg_body(body, 90002)
    pair = "|".join(sorted([sender, to]))
    seq = app["c2c_seq"][pair] = app["c2c_seq"].get(pair, 0) + 1
    t = now()
    key = "%d_%d_%d" % (body["MsgRandom"], seq, t)
    app["c2c_msgs"].append({"From_Account": sender, "To_Account": to, "MsgSeq": seq, "MsgKey": key,
                            "MsgTime": t, "MsgRandom": body["MsgRandom"], "MsgBody": items})
    return {"MsgTime": t, "MsgKey": key, "MsgSeq": seq}


def create_group(app, body, q):
    gtype, name = body.get("Type"), body.get("Name")
    if gtype not in GROUP_TYPES:
        raise Refuse(10004, "Type %r is not a group type" % gtype)
    if not isinstance(name, str) or not name:
        raise Refuse(10004, "Name is missing")
    owner = body.get("Owner_Account")
    listed = [m.get("Member_Account") for m in body.get("MemberList") or [] if isinstance(m, dict)]
    if gtype == "AVChatRoom" and listed:
        raise Refuse(10004, "AVChatRoom groups take no MemberList")
    for a in ([owner] if owner else []) + listed:
        if a not in app["accounts"]:
            raise Refuse(10019, "UserID %s does not exist" % a)
    gid = body.get("GroupId") or "@TGS#%s%s" % ("a" if gtype == "AVChatRoom" else "2", uuid.uuid4().hex[:9].upper())
    if gid in app["groups"]:
        raise Refuse(10021, "GroupId %s is already in use" % gid)
    t = now()
    members = {a: {"Role": "Owner" if a == owner else "Member", "JoinTime": t} for a in [owner] * bool(owner) + listed}
    app["groups"][gid] = {"Type": gtype, "Name": name, "Owner_Account": owner, "CreateTime": t,
                          "Members": members, "ShutUp": {}, "NextMsgSeq": 1,
                          **{k: body[k] for k in ("Introduction", "Notification", "FaceUrl",
                                                  "ApplyJoinOption", "MaxMemberCount") if k in body}}
    return {"GroupId": gid}


def send_group_msg(app, body, q):
    gid, g = need_group(app, body)
    sender = body.get("From_Account")
    if sender:
        if sender not in app["accounts"]:
            raise Refuse(10019, "UserID %s does not exist" % sender)
        if sender not in g["Members"] and g["Type"] != "AVChatRoom":
            raise Refuse(10007, "%s is not a member of group %s" % (sender, gid))
        if g["ShutUp"].get(sender, 0) > now():
            raise Refuse(10017, "%s is muted in group %s" % (sender, gid))
    if not isinstance(body.get("Random"), int):
        raise Refuse(10004, "Random is missing or not an integer")
    items = msg_body(body, 10004)
    seq, t = g["NextMsgSeq"], now()
    g["NextMsgSeq"] += 1
    if sender in g["Members"]:
        g["Members"][sender]["LastSendMsgTime"] = t
    app["group_msgs"].append({"GroupId": gid, "From_Account": sender or q["identifier"], "MsgSeq": seq,
                              "MsgTime": t, "Random": body["Random"], "MsgBody": items})
    return {"MsgTime": t, "MsgSeq": seq}


def send_group_system_notification(app, body, q):
    gid, g = need_group(app, body)
    if not isinstance(body.get("Content"), str) or not body["Content"]:
        raise Refuse(10004, "Content is missing")
    to = body.get("ToMembers_Account") or list(g["Members"])
    app["notifications"].append({"GroupId": gid, "Content": body["Content"], "Time": now(),
                                 "ToMembers_Account": [a for a in to if a in g["Members"]]})
    return {}


def get_group_member_info(app, body, q):
    gid, g = need_group(app, body)
    rows = [{"Member_Account": a, "Role": m["Role"], "JoinTime": m["JoinTime"], "MsgSeq": g["NextMsgSeq"] - 1,
             "MsgFlag": "AcceptAndNotify", "LastSendMsgTime": m.get("LastSendMsgTime", 0),
             "ShutUpUntil": g["ShutUp"].get(a, 0), "AppMemberDefinedData": []} for a, m in g["Members"].items()]
    return {"MemberNum": len(rows), "MemberList": rows}


def add_group_member(app, body, q):
    gid, g = need_group(app, body)
    if g["Type"] == "AVChatRoom":
        raise Refuse(10007, "members cannot be added to an AVChatRoom group")
    result, t = [], now()
    for m in need_list(body, "MemberList", 10004):
        a = m.get("Member_Account") if isinstance(m, dict) else None
        if a not in app["accounts"]:
            code = 0  # failed
        elif a in g["Members"]:
            code = 2  # already a member
        else:
            g["Members"][a] = {"Role": "Member", "JoinTime": t}
            code = 1
        result.append({"Member_Account": a, "Result": code})
    return {"MemberList": result}


def delete_group_member(app, body, q):
    gid, g = need_group(app, body)
    gone = need_list(body, "MemberToDel_Account", 10004)
    if g["Owner_Account"] in gone:
        raise Refuse(10004, "the owner cannot be deleted from the group")
    for a in gone:
        g["Members"].pop(a, None)
    return {}


def forbid_send_msg(app, body, q):
    gid, g = need_group(app, body)
    accounts = need_list(body, "Members_Account", 10004)
    secs = body.get("ShutUpTime")
    if not isinstance(secs, int) or secs < 0:
        raise Refuse(10004, "ShutUpTime must be a non-negative integer")
    for a in accounts:
        if a not in app["accounts"]:
            raise Refuse(10019, "UserID %s does not exist" % a)
        g["ShutUp"][a] = now() + secs if secs else 0
    return {}


def destroy_group(app, body, q):
    gid, g = need_group(app, body)
    del app["groups"][gid]
    return {}


IM_COMMANDS = {
    "im_open_login_svc/multiaccount_import": (multiaccount_import, 70402),
    "openim/sendmsg": (sendmsg, 90001),
    **{"group_open_http_svc/" + f.__name__: (f, 10011) for f in (
        create_group, send_group_msg, send_group_system_notification, get_group_member_info,
        add_group_member, delete_group_member, forbid_send_msg, destroy_group)},
}


def check_usersig(sig, identifier, sdkappid):
    """Checks a UserSig of the tls-sig-api-v2 form: base64 (with * - _ for + / =) of zlib-deflated JSON
    whose TLS.sig is base64(HMAC-SHA256(key, the lines TLS.identifier:<id>, TLS.sdkappid:<id>,
    TLS.time:<t>, TLS.expire:<seconds>, each ending in a newline)). It must name the request's
    identifier and sdkappid and not have expired; the HMAC is checked when the app's key is known."""
    try:
        doc = json.loads(zlib.decompress(base64.b64decode(
            sig.replace("*", "+").replace("-", "/").replace("_", "="), validate=True)))
        signed = "".join("TLS.%s:%s\n" % (k, doc["TLS." + k]) for k in ("identifier", "sdkappid", "time", "expire"))
        expires = int(doc["TLS.time"]) + int(doc["TLS.expire"])
    except (ValueError, TypeError, KeyError, zlib.error):
        raise Refuse(70003, "usersig is not a UserSig")
    if doc["TLS.identifier"] != identifier:
        raise Refuse(70013, "usersig was made for %s, not for identifier %s" % (doc["TLS.identifier"], identifier))
    if str(doc["TLS.sdkappid"]) != sdkappid:
        raise Refuse(70014, "usersig was made for SDKAppID %s, not for %s" % (doc["TLS.sdkappid"], sdkappid))
    if expires < now():
        raise Refuse(70001, "usersig expired")
    key = IM_KEYS.get(sdkappid)
    if key is not None and not hmac.compare_digest(str(doc.get("TLS.sig")).encode(), base64.b64encode(
            hmac.new(key.encode(), signed.encode(), hashlib.sha256).digest())):
        raise Refuse(70009, "usersig does not verify with the application's key")


def im_cloud(path, q, raw):
    try:
        command = IM_COMMANDS.get(path[len("/v4/"):])
        if not command:
            raise Refuse(60009, "no such REST command: %s" % path)
        if not q.get("sdkappid"):
            raise Refuse(60012, "the request needs sdkappid")
        if not q.get("identifier"):
            raise Refuse(60002, "the request needs identifier")
        if not q.get("usersig"):
            raise Refuse(70002, "usersig is empty")
        check_usersig(q["usersig"], q["identifier"], q["sdkappid"])
        handler, json_code = command
        try:
            body = json.loads(raw or b"{}")
        except ValueError:
            raise Refuse(json_code, "the request body is not JSON")
        if not isinstance(body, dict):
            raise Refuse(json_code, "the request body is not a JSON object")
        with LOCK:
            reply = handler(im_app(q["sdkappid"], q["identifier"]), body, q)
        return {"ActionStatus": "OK", "ErrorCode": 0, "ErrorInfo": "", **reply}
    except Refuse as r:
        return {"ActionStatus": "FAIL", "ErrorCode": r.code, "ErrorInfo": r.info}


# ---------------------------------------------------------------- live mix API
def live_mix(q, raw):
    def fail(code, msg):
        return {"code": code, "message": msg, "timestamp": now()}
    if q.get("interface") != "Mix_StreamV2" or not q.get("appid") or not q.get("t") or not q.get("sign"):
        return fail(-1, "appid, interface=Mix_StreamV2, t and sign are required")
    if not q["t"].isdigit() or int(q["t"]) < now():
        return fail(-2, "t is not a time to come: the signature has expired")
    if q["sign"].lower() != hashlib.md5((LIVE_KEY + q["t"]).encode()).hexdigest():
        return fail(-2, "sign does not match md5(key + t)")
    try:
        body = json.loads(raw or b"{}")
        para = body["interface"]["para"]
        op = para["interface"]
    except (ValueError, KeyError, TypeError):
        return fail(-1, "the body needs interface.para.interface")
    if body["interface"].get("interfaceName") != "Mix_StreamV2" or str(para.get("app_id")) != q["appid"]:
        return fail(-1, "interfaceName must be Mix_StreamV2 and para.app_id must equal appid")
    sid = para.get("mix_stream_session_id")
    if not sid:
        return fail(-1, "mix_stream_session_id is missing")
    with LOCK:
        if op == "mix_streamv2.start_mix_stream_advanced":
            inputs = para.get("input_stream_list")
            if not isinstance(inputs, list) or not inputs \
                    or not all(isinstance(i, dict) and i.get("input_stream_id") for i in inputs):
                return fail(-1, "input_stream_list needs input_stream_id entries")
            if not para.get("output_stream_id"):
                return fail(-1, "output_stream_id is missing")
            STATE["mix_tasks"][sid] = {
                "app_id": q["appid"], "event_id": str(body.get("eventId", "")), "timestamp": body.get("timestamp"),
                "template_id": para.get("mix_stream_template_id"), "output_stream_id": para["output_stream_id"],
                "input_stream_ids": [i["input_stream_id"] for i in inputs], "started": now()}
        else:
            return fail(-1, "unknown interface %s" % op)
    return {"code": 0, "message": "Success!", "timestamp": now(), "event_id": str(body.get("eventId", ""))}


# ---------------------------------------------------------------- cloud VOD API (TC3-HMAC-SHA256)
def tc3_problem(headers, raw):
    auth = headers.get("Authorization", "")
    parts = dict(p.strip().split("=", 1) for p in auth[len("TC3-HMAC-SHA256 "):].split(",") if "=" in p)
    cred = parts.get("Credential", "").split("/")
    if not auth.startswith("TC3-HMAC-SHA256 ") or len(cred) != 4 or cred[3] != "tc3_request" \
            or not parts.get("SignedHeaders") or not parts.get("Signature"):
        return "AuthFailure.SignatureFailure", "Authorization is not a TC3-HMAC-SHA256 signature"
    if not cred[0].startswith("AKID"):
        return "AuthFailure.SecretIdNotFound", "the SecretId %r is not a key of this account" % cred[0]
    ts = headers.get("X-TC-Timestamp", "")
    if not ts.isdigit() or abs(int(ts) - now()) > 300:
        return "AuthFailure.SignatureExpire", "X-TC-Timestamp is missing or more than 5 minutes off"
    secret = VOD_SECRETS.get(cred[0])
    if secret is None:
        return None
    names = parts["SignedHeaders"].split(";")
    canon = "POST\n/\n\n" + "".join("%s:%s\n" % (n, (headers.get(n) or "").strip()) for n in names) \
            + "\n" + parts["SignedHeaders"] + "\n" + hashlib.sha256(raw).hexdigest()
    scope = "/".join(cred[1:])
    to_sign = "TC3-HMAC-SHA256\n%s\n%s\n%s" % (ts, scope, hashlib.sha256(canon.encode()).hexdigest())
    key = ("TC3" + secret).encode()
    for part in cred[1:]:
        key = hmac.new(key, part.encode(), hashlib.sha256).digest()
    if hmac.new(key, to_sign.encode(), hashlib.sha256).hexdigest() != parts["Signature"]:
        return "AuthFailure.SignatureFailure", "the signature does not match"
    return None


def vod(headers, raw):
    request_id = str(uuid.uuid4())
    action = headers.get("X-TC-Action", "")

    def error(code, msg):
        return {"Response": {"Error": {"Code": code, "Message": msg}, "RequestId": request_id}}
    problem = tc3_problem(headers, raw)
    if problem:
        return error(*problem)
    if not headers.get("X-TC-Version"):
        return error("MissingParameter", "X-TC-Version is missing")
    try:
        body = json.loads(raw or b"{}")
        assert isinstance(body, dict)
    except (ValueError, AssertionError):
        return error("InvalidParameter", "the body is not a JSON object")
    if action == "EditMedia":
        kind = body.get("InputType")
        infos = body.get({"File": "FileInfos", "Stream": "StreamInfos"}.get(kind, ""), None)
        key = "FileId" if kind == "File" else "StreamId"
        if kind not in ("File", "Stream") or not isinstance(infos, list) or not infos \
                or not all(isinstance(i, dict) and i.get(key) for i in infos):
            return error("InvalidParameter", "InputType must be File (FileInfos[].FileId) or Stream (StreamInfos[].StreamId)")
    elif action == "ProcessMedia":
        if not body.get("FileId"):
            return error("InvalidParameter", "FileId is missing")
    else:
        return error("InvalidAction", "action %r is not served" % action)
    with LOCK:
        task_id = "%d-%s-%s" % (1250000000 + len(STATE["vod_tasks"]), action, uuid.uuid4().hex[:16])
        STATE["vod_tasks"].append({"TaskId": task_id, "Action": action, "Version": headers.get("X-TC-Version"),
                                   "RequestId": request_id, "CreateTime": now(), "Request": body})
    return {"Response": {"TaskId": task_id, "RequestId": request_id}}


# ---------------------------------------------------------------- head images
def png(name, size=64):
    rgb = hashlib.md5(name.encode()).digest()[:3]
    light = bytes(min(255, c + 70) for c in rgb)
    rows = b"".join(b"\x00" + b"".join(rgb if (x // 16 + y // 16) % 2 else light for x in range(size))
                    for y in range(size))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0)) \
        + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")


# ---------------------------------------------------------------- XXL-JOB admin (executor side of its API)
def xxl_admin(command, raw):
    """Registry beats and removals of executors, and the results they report for triggered jobs."""
    text = raw.decode("utf-8", "replace")
    # The executor's JSON writer escapes nothing, so a result message with quotes or a stack
    # trace is not JSON: callbacks are read by pattern.
    body = json.loads(text) if command != "callback" else [
        {"logId": int(m[1]), "logDateTim": int(m[2]), "executeResult": {"code": int(m[3]), "msg": m[5]}}
        for m in re.finditer(r'"logId":(\d+),"logDateTim":(\d+),"executeResult":\{"code":(\d+),"msg":(null|"(.*?)"),"content"',
                             text, re.S)]
    with LOCK:
        if command == "registry":
            STATE["xxl"]["registry"][body["registryValue"]] = {"app": body["registryKey"], "time": time.time()}
        elif command == "registryRemove":
            STATE["xxl"]["registry"].pop(body["registryValue"], None)
        elif command == "callback":
            STATE["xxl"]["callbacks"].extend(body)
        else:
            return {"code": 500, "msg": "no such admin API: %s" % command, "content": None}
    return {"code": 200, "msg": None, "content": None}


# ---------------------------------------------------------------- mail server (SMTP)
class SmtpHandler(socketserver.StreamRequestHandler):
    def reply(self, *lines):
        for i, line in enumerate(lines):
            self.wfile.write(("%s%s%s\r\n" % (line[:3], " " if i == len(lines) - 1 else "-", line[4:])).encode())
        self.wfile.flush()

    def read_line(self):
        return self.rfile.readline().decode("utf-8", "replace").rstrip("\r\n")

    @staticmethod
    def address(arg):
        """The address of "FROM:<a@b> SIZE=1" or "TO:<a@b>"."""
        return arg.split(":", 1)[1].strip().strip("<>").split(">")[0]

    def handle(self):
        tls, user, mail = False, None, None
        self.reply("220 127.0.0.1 stand-in ESMTP")
        while True:
            line = self.read_line()
            verb, _, arg = line.partition(" ")
            verb = verb.upper()
            if not line:
                return
            if verb in ("EHLO", "HELO"):
                self.reply("250 127.0.0.1", *(["250 AUTH PLAIN LOGIN"] if tls else ["250 STARTTLS"]))
            elif verb == "STARTTLS" and not tls:
                self.reply("220 go ahead")
                self.request = self.server.ctx.wrap_socket(self.request, server_side=True)
                self.rfile, self.wfile = self.request.makefile("rb"), self.request.makefile("wb")
                tls, user, mail = True, None, None
            elif verb == "AUTH" and tls:
                kind, _, given = arg.partition(" ")
                if kind.upper() == "PLAIN":
                    if not given:
                        self.reply("334 ")
                        given = self.read_line()
                    login = tuple(base64.b64decode(given).decode().split("\0")[1:3])
                elif kind.upper() == "LOGIN":
                    self.reply("334 VXNlcm5hbWU6")
                    name = base64.b64decode(self.read_line()).decode()
                    self.reply("334 UGFzc3dvcmQ6")
                    login = (name, base64.b64decode(self.read_line()).decode())
                else:
                    self.reply("504 unknown mechanism")
                    continue
                user = login[0] if login == SMTP_LOGIN else None
                self.reply("235 authenticated" if user else "535 bad user name or password")
            elif verb == "MAIL":
                if not tls or not user:
                    self.reply("530 STARTTLS and AUTH first")
                    continue
                mail = {"from": self.address(arg), "to": [], "user": user}
                self.reply("250 ok")
            elif verb == "RCPT" and mail is not None:
                mail["to"].append(self.address(arg))
                self.reply("250 ok")
            elif verb == "DATA" and mail and mail["to"]:
                self.reply("354 end with <CRLF>.<CRLF>")
                data = b""
                while True:
                    chunk = self.rfile.readline()
                    if chunk in (b".\r\n", b".\n", b""):
                        break
                    data += chunk[1:] if chunk.startswith(b"..") else chunk
                msg = email.message_from_bytes(data, policy=email.policy.default)
                body = msg.get_body(("plain", "html"))
                mail.update(subject=str(msg["Subject"]), text=body.get_content() if body else "", time=time.time())
                with LOCK:
                    STATE["mails"].append(mail)
                mail = None
                self.reply("250 kept")
            elif verb == "RSET":
                mail = None
                self.reply("250 ok")
            elif verb == "NOOP":
                self.reply("250 ok")
            elif verb == "QUIT":
                self.reply("221 bye")
                return
            else:
                self.reply("503 bad sequence of commands" if verb in ("RCPT", "DATA", "AUTH") else "502 not implemented")


class SmtpServer(socketserver.ThreadingTCPServer):
    daemon_threads = allow_reuse_address = True

    def __init__(self, address, ctx):
        super().__init__(address, SmtpHandler)
        self.ctx = ctx


# ---------------------------------------------------------------- HTTP plumbing
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def setup(self):
        if isinstance(self.request, ssl.SSLSocket):
            self.request.do_handshake()  # in the request's own thread, not the accepting one
        super().setup()

    def do_any(self):
        self.route(self.command)

    do_GET = do_POST = do_PUT = do_any

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            out = b""
            while True:
                n = int(self.rfile.readline().split(b";")[0], 16)
                out += self.rfile.read(n)
                self.rfile.readline()
                if n == 0:
                    return out
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def send(self, status, data, ctype="application/json;charset=UTF-8", extra=None):
        if not isinstance(data, bytes):
            data = json.dumps(data, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def route(self, method):
        url = urlsplit(self.path)
        path, q = url.path, dict(parse_qsl(url.query, keep_blank_values=True))
        raw = self.read_body()
        if path == "/_state" and method == "GET":
            with LOCK:
                state = json.loads(json.dumps({**STATE, "objects": {
                    k: {"size": len(v[1]), "content_type": v[0]} for k, v in STATE["objects"].items()}}))
            return self.send(200, state)
        if path == "/_reset" and method == "POST":
            reset()
            return self.send(200, {"reset": True})
        if path.startswith("/v4/") and method == "POST":
            return self.send(200, im_cloud(path, q, raw))
        if path == "/common_access" and method == "POST":
            return self.send(200, live_mix(q, raw))
        if path == "/" and method == "POST" and self.headers.get("X-TC-Action"):
            return self.send(200, vod(self.headers, raw))
        if path.startswith("/oss/") and len(path) > 5 and method in ("PUT", "GET"):
            return self.oss(method, path[5:], raw)
        if path.startswith("/img/") and path.endswith(".png") and method == "GET":
            return self.send(200, png(path[5:-4]), "image/png")
        if path.startswith(("/byh/", "/biz/")):
            return self.business(method, path, q, raw)
        if path.startswith("/xxl-job-admin/api/") and method == "POST":
            return self.send(200, xxl_admin(path[len("/xxl-job-admin/api/"):], raw))
        self.send(404, {"status": 404, "error": "Not Found", "path": path})

    def oss(self, method, key, raw):
        with LOCK:
            if method == "PUT":
                STATE["objects"][key] = (self.headers.get("Content-Type") or "application/octet-stream", raw)
                return self.send(200, b"", "text/plain", {"ETag": '"%s"' % hashlib.md5(raw).hexdigest()})
            obj = STATE["objects"].get(key)
        if obj is None:
            return self.send(404, {"Code": "NoSuchKey", "Message": "The specified key does not exist.", "Key": key})
        self.send(200, obj[1], obj[0], {"ETag": '"%s"' % hashlib.md5(obj[1]).hexdigest()})

    def business(self, method, path, q, raw):
        try:
            body = json.loads(raw) if raw else None
        except ValueError:
            body = raw.decode("utf-8", "replace")
        failing = "/fail" in path
        with LOCK:
            STATE["biz_requests"].append({"method": method, "path": path, "query": q, "body": body,
                                          "time": time.time(), "answered": 500 if failing else 200})
        if failing:
            return self.send(500, {"status": 500, "code": "500", "msg": "business system error"})
        self.send(200, {"status": 200, "code": BIZ_CODE, "msg": "ok", "data": None})

    def log_message(self, fmt, *args):
        print("%s %s" % (self.address_string(), fmt % args), flush=True)


def ensure_cert():
    os.makedirs(CERT_DIR, exist_ok=True)
    cert, key, store = (os.path.join(CERT_DIR, n) for n in ("cert.pem", "key.pem", "truststore.jks"))
    if not (os.path.exists(cert) and os.path.exists(key)):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-keyout", key, "-out", cert, "-subj", "/CN=127.0.0.1",
                        # DNS:127.0.0.1 as well: the mailer (JavaMail 1.6) matches the host against dNSName entries only
                        "-addext", "subjectAltName=IP:127.0.0.1,DNS:localhost,DNS:127.0.0.1"], check=True, capture_output=True)
        if os.path.exists(store):
            os.remove(store)
    if not os.path.exists(store):
        subprocess.run(["keytool", "-importcert", "-noprompt", "-storepass", "changeit", "-alias", "standin",
                        "-file", cert, "-keystore", store], check=True, capture_output=True)
    return cert, key


class TLSServer(ThreadingHTTPServer):
    def __init__(self, address, handler, ctx):
        super().__init__(address, handler)
        self.ctx = ctx

    def get_request(self):
        sock, addr = self.socket.accept()
        return self.ctx.wrap_socket(sock, server_side=True, do_handshake_on_connect=False), addr


def main():
    cert, key = ensure_cert()
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    plain = ThreadingHTTPServer(("127.0.0.1", HTTP_PORT), Handler)
    tls = TLSServer(("127.0.0.1", TLS_PORT), Handler, ctx)
    threading.Thread(target=tls.serve_forever, daemon=True).start()
    threading.Thread(target=SmtpServer(("127.0.0.1", SMTP_PORT), ctx).serve_forever, daemon=True).start()
    print("stand-in on http://127.0.0.1:%d, https://127.0.0.1:%d and smtp://127.0.0.1:%d (truststore %s)"
          % (HTTP_PORT, TLS_PORT, SMTP_PORT, os.path.join(CERT_DIR, "truststore.jks")), flush=True)
    try:
        plain.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
