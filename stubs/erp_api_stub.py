#!/usr/bin/env python3
"""STAND-IN for the company's ERP web API, which can't be had here.

Serves only the endpoints that QC Production calls (ApiService's paths; the api/Controller/Action
part is matched without regard to case), on 127.0.0.1, from the seed data in stubs/seed.json:
users, stores, pending productions with their items, user rights and suggestion concerns. QC
entries and suggestions are kept in memory while it runs. Errors answer 4xx with {"Message": ..}.

usage: python3 stubs/erp_api_stub.py --port 8080 [--seed stubs/seed.json]
"""
import argparse, copy, json, os, threading
from datetime import date, datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


def parse_date(text, name):
    """The app sends dates as MM/dd/yyyy."""
    try:
        return datetime.strptime((text or "").strip(), "%m/%d/%Y").date()
    except ValueError:
        raise ApiError(400, f"{name} must be a date as MM/dd/yyyy.")


class ErpState:
    def __init__(self, seed):
        self.lock = threading.Lock()
        self.users = {u["userCode"].lower(): u for u in seed["users"]}
        self.stores = seed["stores"]
        self.productions = {p["prodNo"]: p for p in seed["productions"]}
        self.pending = set(self.productions)
        self.user_rights = seed["userRights"]
        self.concerns = seed["concerns"]
        self.entries = {}       # QCNo -> the entry as saved
        self.deleted = []       # deleted entries, each with its remark
        self.suggestions = []
        self.next_qc = 1

    # --- numbering: one serial per voucher date, never given twice ---------------------------
    def used_serials(self, day):
        return {e["invNoSrNo"] for e in self.entries.values() if e["_date"] == day} | \
               {e["invNoSrNo"] for e in self.deleted if e["_date"] == day}

    def next_invoice(self, day):
        sr = max(self.used_serials(day), default=0) + 1
        return {"srNo": sr, "invNo": f"QC/{day:%Y%m%d}/{sr:03d}"}

    def pending_list(self, store_id=None):
        return [{"invId": p["invId"], "invNo": p["prodNo"]}
                for no, p in self.productions.items()
                if no in self.pending and (store_id is None or p["storeId"] == store_id)]

    def production(self, prod_no):
        p = self.productions.get((prod_no or "").strip())
        if p is None:
            raise ApiError(404, f"Production {prod_no} not found.")
        return p

    # --- the endpoints --------------------------------------------------------------------
    def login(self, q, body):
        user = self.users.get(q.get("pstrUserCode", "").lower())
        if user is None or user["password"] != q.get("pstrPassword"):
            raise ApiError(401, "Invalid user code or password.")
        return {"userCode": user["userCode"], "userName": user["userName"]}

    def logout(self, q, body):
        return {}

    def stores_list(self, q, body):
        return self.stores

    def pending_by_store(self, q, body):
        try:
            store_id = int(q.get("pIntStoreId", ""))
        except ValueError:
            raise ApiError(400, "pIntStoreId must be a number.")
        if not any(s["storeId"] == store_id for s in self.stores):
            raise ApiError(404, f"Store {store_id} not found.")
        return self.pending_list(store_id)

    def pending_all(self, q, body):
        return self.pending_list()

    def production_details(self, q, body):
        p = self.production(q.get("pStrProdNo"))
        if p["prodNo"] not in self.pending:
            raise ApiError(409, f"Production {p['prodNo']} already has a QC entry.")
        today = date.today()
        inv = self.next_invoice(today)
        return {"prodNo": p["prodNo"], "invNo": inv["invNo"], "invNoSrNo": inv["srNo"],
                "invDate": f"{today:%d/%m/%Y}", "manualDocNo": p["manualDocNo"],
                "sourceStoreDesc": p["sourceStoreDesc"], "destStoreDesc": p["destStoreDesc"],
                "qcNoteNo": "", "remarks": "", "items": copy.deepcopy(p["items"])}

    def generate_entry(self, q, body):
        if not isinstance(body, dict):
            raise ApiError(400, "The QC entry must be a JSON object.")
        p = self.production(body.get("prodNo"))
        if p["prodNo"] not in self.pending:
            raise ApiError(409, f"Production {p['prodNo']} already has a QC entry.")
        if not str(body.get("qcNoteNo") or "").strip():
            raise ApiError(400, "Note No is required.")
        if not str(body.get("remarks") or "").strip():
            raise ApiError(400, "Remark is required.")
        day = parse_date(body.get("invDate"), "invDate")
        sr = body.get("invNoSrNo")
        if not isinstance(sr, int) or sr <= 0:
            raise ApiError(400, "invNoSrNo must be a number above 0.")
        if sr in self.used_serials(day):
            raise ApiError(409, f"Invoice serial {sr} of {day:%d/%m/%Y} is already used.")
        items = body.get("items") or []
        if not items:
            raise ApiError(400, "The entry has no items.")
        known = {i["itemCode"]: i for i in p["items"]}
        for item in items:
            code = item.get("itemCode")
            if code not in known:
                raise ApiError(400, f"Item {code} is not part of production {p['prodNo']}.")
            qty = item.get("qtyNos")
            if not isinstance(qty, (int, float)) or qty <= 0 or qty > known[code]["challanQtyNos"]:
                raise ApiError(400, f"Item {code}: qtyNos must be above 0 and at most challanQtyNos.")
            if not item.get("attachment1") or not item.get("attachment2"):
                raise ApiError(400, f"Item {code}: both attachments are required.")
        qc_no = f"QC{self.next_qc:05d}"
        self.next_qc += 1
        self.entries[qc_no] = dict(body, QCNo=qc_no, _date=day)
        self.pending.discard(p["prodNo"])
        return {"message": f"QC entry {qc_no} saved for production {p['prodNo']}."}

    def invoice_by_date(self, q, body):
        return self.next_invoice(parse_date(q.get("pdtInvDate"), "pdtInvDate"))

    def entry_list(self, q, body):
        start = parse_date(q.get("pDtmFromDate"), "pDtmFromDate")
        end = parse_date(q.get("pDtmToDate"), "pDtmToDate")
        if end < start:
            raise ApiError(400, "To date is before from date.")
        prod_no = q.get("pStrProdNo", "").strip().lower()
        return [{"QCNo": e["QCNo"], "prodNo": e["prodNo"], "qcDate": f"{e['_date']:%d/%m/%Y}",
                 "qcNoteNo": e["qcNoteNo"]}
                for e in self.entries.values()
                if start <= e["_date"] <= end and (not prod_no or e["prodNo"].lower() == prod_no)]

    def view_entry(self, q, body):
        prod_no = q.get("pStrProdNo", "").strip()
        for e in self.entries.values():
            if e["prodNo"] == prod_no:
                return dict({k: v for k, v in e.items() if not k.startswith("_")},
                            invDate=f"{e['_date']:%d/%m/%Y}")  # dates go out as dd/MM/yyyy
        raise ApiError(404, f"No QC entry for production {prod_no}.")

    def delete_entry(self, q, body):
        qc_no, remark = q.get("pstrProdNo", "").strip(), q.get("pstrRemark", "").strip()
        if not remark:
            raise ApiError(400, "A remark is required to delete a QC entry.")
        entry = self.entries.pop(qc_no, None)
        if entry is None:
            raise ApiError(404, f"QC entry {qc_no} not found.")
        self.deleted.append(dict(entry, _remark=remark))
        self.pending.add(entry["prodNo"])
        return f"QC entry {qc_no} deleted."

    def user_rights_list(self, q, body):
        module = q.get("pstrModuleCode", "").lower()
        return [r for r in self.user_rights if r["moduleCode"].lower() == module]

    def concerns_list(self, q, body):
        site = q.get("siteCode", "")
        return {"success": True, "message": "",
                "data": [c for c in self.concerns if c["siteCode"] == site]}

    def insert_suggestion(self, q, body):
        if not isinstance(body, dict) or not str(body.get("suggestion") or "").strip():
            raise ApiError(400, "The suggestion text is required.")
        self.suggestions.append(body)
        return f"Suggestion {len(self.suggestions)} saved."


ROUTES = {
    ("POST", "login/login"): ErpState.login,
    ("POST", "login/logout"): ErpState.logout,
    ("GET", "indent/getstores"): ErpState.stores_list,
    ("GET", "qcproduction/getqcpendingproductionlistv1"): ErpState.pending_by_store,
    ("GET", "qcproduction/getqcpendingproductionlist"): ErpState.pending_all,
    ("GET", "qcproduction/getdatafromprodno"): ErpState.production_details,
    ("POST", "qcproduction/generateqcprodnentry"): ErpState.generate_entry,
    ("GET", "qcproduction/getinvnofromdate"): ErpState.invoice_by_date,
    ("GET", "qcproduction/getqcprodlist"): ErpState.entry_list,
    ("GET", "qcproduction/viewqcprodentry"): ErpState.view_entry,
    ("POST", "qcproduction/deleteqc"): ErpState.delete_entry,
    ("GET", "selectdate/getuserrights"): ErpState.user_rights_list,
    ("GET", "suggestionform/fetchsuggestionconcerns"): ErpState.concerns_list,
    ("POST", "suggestionform/insertsuggestion"): ErpState.insert_suggestion,
}


def make_handler(state):
    class Handler(BaseHTTPRequestHandler):
        def handle_call(self, method):
            url = urlsplit(self.path)
            path = url.path.lower()
            action = path.split("/api/", 1)[1].strip("/") if "/api/" in path else ""
            q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
            try:
                route = ROUTES.get((method, action))
                if route is None:
                    raise ApiError(404, f"No endpoint {method} {url.path}.")
                length = int(self.headers.get("Content-Length") or 0)
                raw = self.rfile.read(length) if length else b""
                try:
                    body = json.loads(raw) if raw else None
                except ValueError:
                    raise ApiError(400, "The request body is not JSON.")
                with state.lock:
                    self.reply(200, route(state, q, body))
            except ApiError as e:
                self.reply(e.status, {"Message": e.message})

        def reply(self, status, payload):
            text = isinstance(payload, str)  # a plain message goes as text
            data = (payload if text else json.dumps(payload)).encode()
            self.send_response(status)
            self.send_header("Content-Type", ("text/plain" if text else "application/json") + "; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            self.handle_call("GET")

        def do_POST(self):
            self.handle_call("POST")

    return Handler


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--seed", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"))
    a = ap.parse_args()
    with open(a.seed, encoding="utf-8") as f:
        state = ErpState(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", a.port), make_handler(state))
    print(f"ERP API stand-in on http://127.0.0.1:{server.server_address[1]}/Erpwebapi/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
