#!/usr/bin/env python3
"""Stand-in for the poetry site's JSON API and the app's update files, for this machine only.

Serves the paths that DivanApi and UpdateChecker ask for, computed from divan-data.json:
  /divan/api/poets, /poets/{id}, /poets/hafez, /poets/{id}/categories,
  /divan/api/categories/{id}/poems, /poems/{id}, /fal, /search,
  /app/version.json, /app/talrifen-divan.apk (bytes made here), /audio/{poem id}.wav (a short tone made here).
Usage: python3 stubs/divan_server.py PORT   (listens on 127.0.0.1; PORT 0 picks a free one and prints it)
"""
import io
import json
import math
import os
import random
import struct
import sys
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "divan-data.json"), encoding="utf-8"))
POETS = {p["id"]: p for p in DATA["poets"]}
CATS = {c["id"]: c for c in DATA["categories"]}
POEMS = {p["id"]: p for p in DATA["poems"]}


def lines(poem):
    if "couplets" in poem:
        return [line for couplet in poem["couplets"] for line in couplet]
    return [l.strip() for l in poem.get("plain_text", "").splitlines() if l.strip()]


def poems_of_cat(cat_id):
    return [p for p in DATA["poems"] if p["category_id"] == cat_id]


def children_of(cat_id):
    return [c for c in DATA["categories"] if c["parent_id"] == cat_id]


def poet_json(p):
    cats = [c for c in DATA["categories"] if c["poet_id"] == p["id"]]
    count = sum(len(poems_of_cat(c["id"])) for c in cats)
    return dict(p, poem_count=count, category_count=len(cats))


def cat_json(c):
    return {"id": c["id"], "title": c["title"], "poem_count": len(poems_of_cat(c["id"])),
            "child_count": len(children_of(c["id"]))}


def ref_json(p):
    cat = CATS[p["category_id"]]
    return {"id": p["id"], "title": p["title"], "excerpt": (lines(p) or [""])[0],
            "section_title": cat["title"], "section_id": cat["id"]}


def page_of(items, page, limit):
    page, limit = max(page, 1), max(limit, 1)
    return items[(page - 1) * limit: page * limit], len(items) > page * limit


def poem_json(p, host):
    cat = CATS[p["category_id"]]
    poet = POETS[cat["poet_id"]]
    siblings = [s["id"] for s in poems_of_cat(cat["id"])]
    i = siblings.index(p["id"])
    item = {"id": p["id"], "title": p["title"], "poet_id": poet["id"], "poet_nickname": poet["nickname"],
            "category_id": cat["id"], "category_title": cat["title"], "form_label": cat["form_label"],
            "first_line": (lines(p) or [""])[0], "plain_text": p.get("plain_text", ""),
            "prev_id": siblings[i - 1] if i > 0 else 0,
            "next_id": siblings[i + 1] if i + 1 < len(siblings) else 0,
            "verses": [{"couplet_index": ci, "verse_position": vi, "text": t}
                       for ci, couplet in enumerate(p.get("couplets", [])) for vi, t in enumerate(couplet)]}
    if p.get("audio"):
        item["audio"] = dict(DATA["audio"], url=f"http://{host}/audio/{p['id']}.wav")
    return item


def tone_wav():
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1); w.setsampwidth(2); w.setframerate(8000)
        w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * 440 * n / 8000))) for n in range(4000)))
    return buf.getvalue()


def apk_bytes(size):
    head = b"PK\x03\x04 talrifen-divan stand-in package "
    return (head * (size // len(head) + 1))[:size]


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        num = lambda k, d: int(q.get(k, d)) if str(q.get(k, d)).lstrip("-").isdigit() else d
        parts = [s for s in url.path.split("/") if s]
        host = self.headers.get("Host", "127.0.0.1")
        if parts[:2] == ["divan", "api"]:
            answer = self.api(parts[2:], q, num, host)
            return self.send(200, answer) if answer is not None else self.send(404, {"ok": False, "error": "not found"})
        if url.path == "/app/version.json":
            u = DATA["update"]
            return self.send(200, {"version_code": u["version_code"], "version_name": u["version_name"],
                                   "notes": u["notes"], "apk_url": f"http://{host}/app/talrifen-divan.apk"})
        if url.path == "/app/talrifen-divan.apk":
            return self.send(200, apk_bytes(DATA["update"]["apk_size"]), "application/vnd.android.package-archive")
        if len(parts) == 2 and parts[0] == "audio" and parts[1].removesuffix(".wav").isdigit() \
                and POEMS.get(int(parts[1][:-4]), {}).get("audio"):
            return self.send(200, tone_wav(), "audio/wav")
        self.send(404, {"ok": False, "error": "not found"})

    def api(self, parts, q, num, host):
        ids = [int(s) if s.isdigit() else s for s in parts]
        if ids == ["poets"]:
            items, _ = page_of([poet_json(p) for p in DATA["poets"]], num("page", 1), num("limit", 60))
            return {"ok": True, "items": items, "total": len(POETS)}
        if ids == ["poets", "hafez"]:
            hafez = next((p for p in DATA["poets"] if p["nickname"] == "حافظ"), None)
            return {"ok": True, "item": hafez and poet_json(hafez)}
        if len(ids) == 2 and ids[0] == "poets" and isinstance(ids[1], int):
            return {"ok": True, "item": POETS.get(ids[1]) and poet_json(POETS[ids[1]])}
        if len(ids) == 3 and ids[0] == "poets" and ids[2] == "categories":
            top = [cat_json(c) for c in DATA["categories"] if c["poet_id"] == ids[1] and c["parent_id"] == 0]
            items, _ = page_of(top, num("page", 1), num("limit", 40))
            return {"ok": True, "items": items, "total": len(top)}
        if len(ids) == 3 and ids[0] == "categories" and ids[2] == "poems":
            cat = CATS.get(ids[1])
            if cat is None:
                return {"ok": False, "error": "دسته یافت نشد"}
            term = q.get("q", "").strip()
            poems = [p for p in poems_of_cat(cat["id"]) if not term or term in p["title"] or any(term in l for l in lines(p))]
            page = max(num("page", 1), 1)
            items, _ = page_of([ref_json(p) for p in poems], page, num("limit", 24))
            children = [cat_json(c) for c in children_of(cat["id"])]
            kids, _ = page_of(children, num("cpage", 1), num("climit", 40))
            return {"ok": True, "category_title": cat["title"], "poet_nickname": POETS[cat["poet_id"]]["nickname"],
                    "total": len(poems), "page": page, "items": items, "children": kids, "children_total": len(children)}
        if len(ids) == 2 and ids[0] == "poems":
            return {"ok": True, "item": POEMS.get(ids[1]) and poem_json(POEMS[ids[1]], host)}
        if ids == ["fal"]:
            ghazals = [p for p in DATA["poems"] if CATS[p["category_id"]]["poet_id"] == 1
                       and CATS[p["category_id"]]["form_label"] == "غزل"]
            drawn = random.choice(ghazals)
            spin = random.sample([g for g in ghazals if g is not drawn], 6)
            return {"ok": True, "item": poem_json(drawn, host),
                    "spin": [{"id": g["id"], "title": g["title"], "first_line": lines(g)[0]} for g in spin]}
        if ids == ["search"]:
            term, poet_id = q.get("q", "").strip(), num("poet_id", 0)
            if not term:
                return {"ok": False, "error": "عبارت جستجو خالی است"}
            of_poet = lambda c: poet_id == 0 or c["poet_id"] == poet_id
            hits = [p for p in DATA["poems"] if of_poet(CATS[p["category_id"]])
                    and (term in p["title"] or any(term in l for l in lines(p)))]
            page = max(num("page", 1), 1)
            items, more = page_of(hits, page, num("limit", 20))
            return {"ok": True, "page": page, "has_more": more,
                    "items": [{"id": p["id"], "title": p["title"], "category_id": p["category_id"],
                               "category_title": CATS[p["category_id"]]["title"],
                               "excerpt": next((l for l in lines(p) if term in l), lines(p)[0])} for p in items],
                    "categories": [{"id": c["id"], "title": c["title"]} for c in DATA["categories"]
                                   if of_poet(c) and term in c["title"]] if page == 1 else []}
        return None

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
