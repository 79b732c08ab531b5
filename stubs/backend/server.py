# Stand-in for the institute's backend (both the auth host and the backend host), for runs and
# tests of the app. Not the real service: it keeps its data in memory, loaded from a seed file.
# Standard library only. Usage:
#   python3 stubs/backend/server.py --port PORT [--token-ttl SECONDS] [--refresh-ttl SECONDS] SEED.json
import argparse
import json
import math
import re
import secrets
import sys
import threading
import time
from datetime import date, datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

CLASS = "business_website/class_room/provider/"
HR = "hr_payroll/provider/"
DAY_RE = re.compile(r"^\d{4}-\d{2}-\d{2}$")
MONTH_RE = re.compile(r"^\d{4}-(0[1-9]|1[0-2])$")


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


def pick(d, *names, default=None):
    """First non-null value among several spellings of a key (class name first, then alternates)."""
    for n in names:
        if isinstance(d, dict) and d.get(n) is not None:
            return d[n]
    return default


def text(v):
    return "" if v is None else str(v).strip()


def num(v, name, default=0.0):
    if v is None or v == "":
        return default
    if isinstance(v, bool):
        raise ApiError(400, f"{name} must be a number")
    try:
        x = float(v)
    except (TypeError, ValueError):
        raise ApiError(400, f"{name} must be a number")
    if math.isnan(x) or math.isinf(x):
        raise ApiError(400, f"{name} must be a number")
    return x


def money(x):
    return round(x + 0.0, 2)


def str_list(v):
    return [text(x) for x in v if text(x)] if isinstance(v, list) else []


def new_id(prefix):
    return f"{prefix}_{secrets.token_hex(6)}"


def utc_now():
    return datetime.now(timezone.utc).isoformat(timespec="milliseconds").replace("+00:00", "Z")


def add_months(d, n):
    y, m = divmod(d.month - 1 + n, 12)
    y, m = d.year + y, m + 1
    last = (date(y + (m == 12), m % 12 + 1, 1) - timedelta(days=1)).day
    return date(y, m, min(d.day, last))


def add_span(d, value, unit):
    unit = (unit or "month").lower().rstrip("s")
    if unit == "hour":
        return d
    if unit == "day":
        return d + timedelta(days=value)
    if unit == "week":
        return d + timedelta(weeks=value)
    if unit == "year":
        return add_months(d, 12 * value)
    return add_months(d, value)  # month, and anything unknown (as the app does)


# Payment frequency -> (unit, step) between fee rows; None means one row for the whole subscription.
FREQUENCIES = {
    "daily": ("day", 1), "weekly": ("week", 1), "monthly": ("month", 1), "quarterly": ("month", 3),
    "half_yearly": ("month", 6), "halfyearly": ("month", 6), "semi_annual": ("month", 6),
    "yearly": ("month", 12), "annual": ("month", 12), "annually": ("month", 12),
    "one_time": None, "onetime": None, "once": None, "full": None, "upfront": None,
}


class Store:
    """All state. Every method is called with Store.lock held."""

    def __init__(self, seed, token_ttl, refresh_ttl):
        self.lock = threading.Lock()
        self.token_ttl, self.refresh_ttl = token_ttl, refresh_ttl
        inst = seed["institute"]
        self.acct, self.inst = inst["_id"], inst
        self.offset = inst.get("utcOffset", "+00:00")
        sign = -1 if self.offset.startswith("-") else 1
        hh, mm = self.offset.lstrip("+-").split(":")
        self.tz = timezone(sign * timedelta(hours=int(hh), minutes=int(mm)))
        self.branches = {b["_id"]: b for b in seed["branches"]}
        self.staff_branches = {b["_id"]: b for b in seed.get("staffBranches", seed["branches"])}
        self.users = seed["users"]
        self.courses = {c["_id"]: c for c in seed["courses"]}
        self.students, self.staff, self.subs, self.attendance = {}, {}, {}, {}
        self.access, self.refresh = {}, {}
        self.seq = {"SUB": 0, "INV": 0}
        owner = self.users[0]["_id"]
        for s in seed.get("students", []):
            self.create_student(s, owner)
        for s in seed.get("staff", []):
            self.create_staff(s, owner)
        month0 = self.today().replace(day=1)
        for s in seed.get("subscriptions", []):
            start = add_months(month0, int(s.get("startMonthOffset", 0))).replace(day=int(s.get("startDay", 1)))
            sub = self.create_subscription({**s, "startDate": start.isoformat()}, owner)
            paid = float(s.get("paid") or 0)  # paid row by row, oldest first, each on its due date
            for row in sorted(sub["rows"], key=lambda r: (r["dueDate"], r["periodNumber"])):
                part = money(min(paid, row["amount"]))
                if part <= 0:
                    break
                self.pay(sub, part, min(row["dueDate"], self.today()), s.get("paymentMethod", "Cash"),
                         "Offline", "Collect Fee")
                paid = money(paid - part)

    # ---- time -------------------------------------------------------------------------------
    def today(self):
        return datetime.now(self.tz).date()

    def local_iso(self, d):
        return f"{d.isoformat()}T00:00:00.000{self.offset}"

    def parse_date(self, v, name, nearest_midnight=False):
        """yyyy-MM-dd, dd-MM-yyyy, dd/MM/yyyy, ISO date-time (read in the institute's zone) or epoch ms.
        nearest_midnight: an instant that is some device's local midnight is rounded to the nearest
        institute midnight (e.g. 2024-05-31T18:30:00Z from India means 2024-06-01)."""
        if isinstance(v, (int, float)) and not isinstance(v, bool):
            return datetime.fromtimestamp(v / 1000, self.tz).date()
        s = text(v)
        try:
            if DAY_RE.match(s):
                return date.fromisoformat(s)
            for fmt in ("%d-%m-%Y", "%d/%m/%Y"):
                try:
                    return datetime.strptime(s, fmt).date()
                except ValueError:
                    pass
            dt = datetime.fromisoformat(s.replace("Z", "+00:00"))
            dt = dt.replace(tzinfo=self.tz) if dt.tzinfo is None else dt.astimezone(self.tz)
            return dt.date() + timedelta(days=1 if nearest_midnight and dt.hour >= 12 else 0)
        except ValueError:
            raise ApiError(400, f"{name} is not a valid date")

    # ---- tokens -----------------------------------------------------------------------------
    def issue_tokens(self, user):
        rt = secrets.token_urlsafe(32)
        self.refresh[rt] = {"user": user["_id"], "exp": time.time() + self.refresh_ttl}
        return self.new_access(user["_id"], rt), rt

    def new_access(self, uid, rt):
        tok = secrets.token_urlsafe(32)
        self.access[tok] = {"user": uid, "exp": time.time() + self.token_ttl, "refresh": rt}
        return tok

    def user(self, uid):
        return next(u for u in self.users if u["_id"] == uid)

    def authenticate(self, header):
        if header is None or not header.strip():
            raise ApiError(401, "Missing bearer token")
        scheme, _, tok = header.strip().partition(" ")
        tok = tok.strip()
        if scheme.lower() != "bearer" or not tok:
            raise ApiError(401, "Authorization must be 'Bearer <token>'")
        info = self.access.get(tok)
        if info is None:
            raise ApiError(401, "Invalid token")
        if time.time() >= info["exp"]:
            raise ApiError(401, "Token expired")
        return self.user(info["user"])

    def check_account(self, value):
        if text(value) and text(value) != self.acct:
            raise ApiError(403, "accountTypeId does not belong to this login")

    # ---- students and staff -----------------------------------------------------------------
    def branch_ids(self, v, known):
        ids = [text(pick(b, "_id") if isinstance(b, dict) else b) for b in (v or [])]
        ids = list(dict.fromkeys(i for i in ids if i))
        for i in ids:
            if i not in known:
                raise ApiError(400, f"Unknown branch id: {i}")
        return ids

    def next_code(self, prefix, items, key):
        n = len(items) + 1
        while any(x[key] == f"{prefix}-{n:04d}" for x in items.values()):
            n += 1
        return f"{prefix}-{n:04d}"

    def create_student(self, b, uid):
        name, contact = text(b.get("name")), re.sub(r"[\s-]", "", text(b.get("contact")))
        if not name:
            raise ApiError(400, "Student name is required")
        if not re.fullmatch(r"\+?\d{6,15}", contact):
            raise ApiError(400, "A valid contact number is required")
        ep = b.get("educationProfile") if isinstance(b.get("educationProfile"), dict) else {}
        profile = {k: text(ep.get(k)) for k in (
            "gender", "dateOfBirth", "admissionDate", "emergencyContactName", "emergencyContactPhone",
            "relationship", "bloodGroup", "guardianName", "guardianPhone", "guardianCountryCode",
            "guardianRelationship", "notes")}
        for k in ("dateOfBirth", "admissionDate"):
            if profile[k]:
                profile[k] = self.parse_date(profile[k], k).isoformat()
        profile["admissionDate"] = profile["admissionDate"] or self.today().isoformat()
        sid = text(b.get("_id")) or new_id("stu")
        if sid in self.students:
            raise ApiError(409, f"Student {sid} already exists")
        now = utc_now()
        s = {"_id": sid, "customerId": text(b.get("customerId")) or new_id("cus"), "userId": uid,
             "name": name, "email": text(b.get("email")), "division": text(b.get("division")),
             "contact": contact, "countryCode": text(b.get("countryCode")) or "+91",
             "address": text(b.get("address")), "image": text(b.get("image")),
             "memberCode": text(b.get("memberCode")) or self.next_code("STU", self.students, "memberCode"),
             "status": text(b.get("status")) or "active",
             "branchIds": self.branch_ids(b.get("branchIds"), self.branches),
             "educationProfile": profile,
             "biometricProfile": {k: "" for k in ("deviceUserId", "deviceUserCode", "deviceRoleCode",
                                                  "deviceRoleName", "preferredSetupId", "lastSyncedAt",
                                                  "lastSyncError")} | {"syncStatus": "pending"},
             "createdAt": now, "updatedAt": now}
        self.students[sid] = s
        return s

    def student_json(self, s):
        active = any(x["studentId"] == s["_id"] and self.sub_status(x) == "active" for x in self.subs.values())
        out = {k: v for k, v in s.items() if k != "branchIds"}
        out.update(accountTypeId=self.acct, courseActiveStatus="active" if active else "inactive",
                   branchIds=[self.branch_json(self.branches[i]) for i in s["branchIds"]])
        return out

    @staticmethod
    def branch_json(b):
        return {"_id": b["_id"], "name": b.get("name", ""), "code": b.get("code", ""),
                "isActive": bool(b.get("isActive", True))}

    def create_staff(self, b, uid):
        name, contact = text(b.get("name")), re.sub(r"[\s-]", "", text(b.get("contact")))
        if not name:
            raise ApiError(400, "Staff name is required")
        if not re.fullmatch(r"\+?\d{6,15}", contact):
            raise ApiError(400, "A valid contact number is required")
        p = b.get("profile") if isinstance(b.get("profile"), dict) else {}
        e = b.get("employmentProfile") if isinstance(b.get("employmentProfile"), dict) else {}
        c = b.get("compensationProfile") if isinstance(b.get("compensationProfile"), dict) else {}
        profile = {k: text(p.get(k)) for k in ("gender", "dateOfBirth", "bloodGroup", "emergencyContactName",
                                               "emergencyContactCountryCode", "emergencyContactPhone", "notes")}
        if profile["dateOfBirth"]:
            profile["dateOfBirth"] = self.parse_date(profile["dateOfBirth"], "dateOfBirth").isoformat()
        profile["qualification"] = str_list(p.get("qualification"))
        joined = text(e.get("joinedDate"))
        employment = {k: text(e.get(k)) for k in ("role", "department", "designation", "shift",
                                                  "additionalPaidLeavesPeriod", "salaryCalculationMode")}
        employment.update(
            joinedDate=self.parse_date(joined, "joinedDate").isoformat() if joined else self.today().isoformat(),
            workingStartTime=text(pick(e, "workingStartTime", "personalWorkShiftTimeIn")),
            workingEndTime=text(pick(e, "workingEndTime", "personalWorkShiftTimeOut")),
            overtimeAllowed=bool(e.get("overtimeAllowed", False)), workingDays=str_list(e.get("workingDays")),
            paidLeavesPerMonth=num(e.get("paidLeavesPerMonth"), "paidLeavesPerMonth"),
            additionalPaidLeavesPerMonth=num(e.get("additionalPaidLeavesPerMonth"), "additionalPaidLeavesPerMonth"),
            workingHoursPerDay=num(e.get("workingHoursPerDay"), "workingHoursPerDay"),
            breaks=str_list(e.get("breaks")), totalBreakMinutes=int(num(e.get("totalBreakMinutes"), "totalBreakMinutes")),
            autoDeductBreaks=bool(e.get("autoDeductBreaks", True)))
        salary = num(pick(c, "salaryAmount", "salary"), "salaryAmount")
        if salary < 0:
            raise ApiError(400, "salaryAmount must not be negative")
        compensation = {"salaryType": text(c.get("salaryType")) or "monthly",
                        "salaryCalculationMode": text(c.get("salaryCalculationMode")) or "calendar_based",
                        "salaryPaymentDayOfMonth": int(num(c.get("salaryPaymentDayOfMonth"), "salaryPaymentDayOfMonth", 5)),
                        "salaryAmount": salary, "hra": num(c.get("hra"), "hra"),
                        "otherAllowance": num(c.get("otherAllowance"), "otherAllowance"),
                        "pfApplicable": bool(c.get("pfApplicable", False)),
                        "esiApplicable": bool(c.get("esiApplicable", False))}
        sid = text(b.get("_id")) or new_id("stf")
        if sid in self.staff:
            raise ApiError(409, f"Staff {sid} already exists")
        now = utc_now()
        s = {"_id": sid, "userId": uid, "name": name, "email": text(b.get("email")), "contact": contact,
             "countryCode": text(b.get("countryCode")) or "+91", "address": text(b.get("address")),
             "image": text(b.get("image")),
             "staffCode": text(b.get("staffCode")) or self.next_code("STF", self.staff, "staffCode"),
             "branchIds": self.branch_ids(b.get("branchIds"), self.staff_branches),
             "status": text(b.get("status")) or "active", "biometricSyncStatus": "pending",
             "profile": profile, "employmentProfile": employment, "compensationProfile": compensation,
             "createdAt": now, "updatedAt": now}
        self.staff[sid] = s
        return s

    def staff_json(self, s):
        out = {k: v for k, v in s.items() if k not in ("branchIds", "biometricSyncStatus")}
        out.update(accountTypeId=self.acct,
                   branchIds=[self.branch_json(self.staff_branches[i]) for i in s["branchIds"]])
        return out

    # ---- subscriptions and fees -------------------------------------------------------------
    def create_subscription(self, b, uid):
        student = self.students.get(text(b.get("studentId")))
        if student is None:
            raise ApiError(404, "Student not found")
        if text(b.get("customerId")) and text(b.get("customerId")) != student["customerId"]:
            raise ApiError(400, "customerId does not belong to this student")
        course = self.courses.get(text(b.get("courseId")))
        if course is None:
            raise ApiError(404, "Course not found")
        sel = b.get("selectedSubscriptionPlan") if isinstance(b.get("selectedSubscriptionPlan"), dict) else {}
        plan_id = text(pick(sel, "planId", "_id", default=b.get("planId")))
        plan = next((p for p in course.get("subscriptionPlans", []) if p["_id"] == plan_id), None)
        if plan is None:
            raise ApiError(400, "selectedSubscriptionPlan.planId is not a plan of this course")
        if not text(b.get("startDate")):
            raise ApiError(400, "startDate is required")
        start = self.parse_date(b["startDate"], "startDate", nearest_midnight=True)
        dur = plan.get("duration") or {}
        end = add_span(start, max(1, int(dur.get("value") or 1)), dur.get("unit"))
        billing = course.get("billingConfig") or {}
        freq = (text(b.get("paymentFrequency")) or text(plan.get("paymentFrequency"))
                or text((billing.get("recurringBillingCycle") or {}).get("key")) or "monthly")
        step = FREQUENCIES.get(freq.lower().replace("-", "_").replace(" ", "_"), ("month", 1))
        dues = [start]
        if step:
            dues = [d for d in (add_span(start, i * step[1], step[0]) for i in range(400)) if d < end] or [start]
        price = plan.get("price") if plan.get("price") is not None else billing.get("amount") or 0.0
        disc = plan.get("discount") or {}
        off = float(disc.get("value") or 0)
        off = price * off / 100 if (disc.get("unit") or "percentage") == "percentage" else off
        net = max(0.0, price - off)
        amount = money(net * (1 + float(plan.get("taxPercentage") or 0) / 100) if plan.get("taxEnabled") else net)
        self.seq["SUB"] += 1
        sub = {"_id": text(b.get("_id")) or new_id("sub"),
               "subscriptionID": text(b.get("subscriptionID")) or f"SUB-{self.seq['SUB']:04d}",
               "userId": uid, "studentId": student["_id"], "customerId": student["customerId"],
               "courseId": course["_id"], "planId": plan["_id"], "planTitle": plan.get("title", ""),
               "paymentFrequency": freq, "startDate": start, "endDate": end, "rows": [], "payments": [],
               "createdAt": utc_now()}
        label = freq.replace("_", " ").title() + " Fee"
        extras = [("registration_fee", "Registration Fee", plan.get("registrationFee")),
                  ("security_deposit", "Security Deposit", plan.get("securityDeposit"))]
        for kind, name, value in extras:
            if value:
                sub["rows"].append(self.fee_row(sub, kind, name, name, 0, start, value, value))
        for i, d in enumerate(dues):
            sub["rows"].append(self.fee_row(sub, "subscription_fee", label, f"{label} - {d:%b %Y}", i + 1, d, price, amount))
        self.subs[sub["_id"]] = sub
        return sub

    def fee_row(self, sub, kind, charge, label, n, due, original, amount):
        now = utc_now()
        return {"_id": new_id("fee"), "entryType": kind, "chargeLabel": charge, "label": label,
                "periodNumber": n, "periodKey": f"{due:%Y-%m}", "dueDate": due,
                "originalAmount": money(original), "amount": money(amount), "paidAmount": 0.0,
                "paymentType": "", "paymentMethod": "", "paidDate": None, "invoiceId": None,
                "invoiceNumber": None, "notes": "", "createdAt": now, "updatedAt": now}

    def sub_status(self, sub):
        t = self.today()
        return "upcoming" if t < sub["startDate"] else "expired" if t >= sub["endDate"] else "active"

    def derive(self, row):
        due = max(0.0, money(row["amount"] - row["paidAmount"]))
        status = "paid" if due <= 0 else "partial" if row["paidAmount"] > 0 else "pending"
        overdue = due > 0 and row["dueDate"] < self.today()
        return due, status, overdue

    def fee_item_json(self, row):
        due, status, _ = self.derive(row)
        out = {k: row[k] for k in ("_id", "label", "originalAmount", "amount", "paidAmount", "periodNumber",
                                   "periodKey", "paymentType", "paymentMethod", "invoiceId", "invoiceNumber")}
        out.update(dueDate=self.local_iso(row["dueDate"]), status=status, remainingAmount=due,
                   paidDate=self.local_iso(row["paidDate"]) if row["paidDate"] else None)
        return out

    def report_row_json(self, sub, row):
        due, status, overdue = self.derive(row)
        st, course = self.students[sub["studentId"]], self.courses[sub["courseId"]]
        out = {k: row[k] for k in ("_id", "invoiceId", "invoiceNumber", "entryType", "chargeLabel", "periodNumber",
                                   "periodKey", "label", "amount", "paidAmount", "notes", "paymentType",
                                   "paymentMethod", "createdAt", "updatedAt")}
        out.update(userId=sub["userId"], customerId=sub["customerId"], courseId=sub["courseId"],
                   subscriptionId=sub["_id"], dueDate=self.local_iso(row["dueDate"]), status=status,
                   paidDate=self.local_iso(row["paidDate"]) if row["paidDate"] else None,
                   dueAmount=due, overdueAmount=due if overdue else 0.0, isOverdue=overdue,
                   subscriptionCode=sub["subscriptionID"], studentId=st["_id"], studentName=st["name"],
                   studentMemberCode=st["memberCode"], studentPhone=st["contact"],
                   courseName=course.get("title", ""), courseType=course.get("type", ""),
                   studentDivision=st["division"], studentBranchIds=list(st["branchIds"]))
        return out

    def find_sub(self, key):
        key = text(key)
        sub = self.subs.get(key) or next((s for s in self.subs.values()
                                          if s["subscriptionID"].lower() == key.lower()), None)
        if sub is None:
            raise ApiError(404, "Subscription not found")
        return sub

    def pay(self, sub, amount, paid_on, method, method_type, pay_type):
        """Allocates a payment to the oldest unpaid fee rows first and issues an invoice."""
        if amount <= 0:
            raise ApiError(400, "amount must be greater than 0")
        open_rows = sorted((r for r in sub["rows"] if self.derive(r)[0] > 0),
                           key=lambda r: (r["dueDate"], r["periodNumber"]))
        outstanding = money(sum(self.derive(r)[0] for r in open_rows))
        if amount > outstanding + 0.005:
            raise ApiError(400, f"amount exceeds the pending amount ({outstanding:.2f})")
        self.seq["INV"] += 1
        invoice = {"_id": new_id("inv"), "number": f"INV-{self.seq['INV']:05d}", "status": "paid"}
        left, allocations, now = amount, [], utc_now()
        for r in open_rows:
            if left <= 0.005:
                break
            part = money(min(left, self.derive(r)[0]))
            r.update(paidAmount=money(r["paidAmount"] + part), paymentMethod=method, paymentType=method_type,
                     paidDate=paid_on, invoiceId=invoice["_id"], invoiceNumber=invoice["number"], updatedAt=now)
            allocations.append({"feeId": r["_id"], "amount": part})
            left = money(left - part)
        sub["payments"].append({"_id": new_id("pay"), "amount": money(amount), "paymentDate": paid_on,
                                "paymentMethod": method, "paymentMethodType": method_type,
                                "paymentType": pay_type, "invoice": invoice, "allocations": allocations})
        return invoice

    # ---- attendance -------------------------------------------------------------------------
    def upsert_attendance(self, device_id, rec):
        if not isinstance(rec, dict):
            return {"deviceRecordId": "", "status": "rejected", "message": "record must be an object"}
        rid = text(pick(rec, "deviceRecordId", "device_record_id"))
        out = {"deviceRecordId": rid, "serverRecordId": None}
        try:
            if not rid:
                raise ApiError(400, "deviceRecordId is required")
            user_type = text(pick(rec, "userType", "user_type")).upper()
            if user_type not in ("STUDENT", "STAFF"):
                raise ApiError(400, "userType must be STUDENT or STAFF")
            uid = text(pick(rec, "userId", "user_id"))
            if not uid:
                raise ApiError(400, "userId is required")
            day = text(pick(rec, "attendanceDate", "attendance_date"))
            if not DAY_RE.match(day):
                raise ApiError(400, "attendanceDate must be yyyy-MM-dd")
            self.parse_date(day, "attendanceDate")
            check_in = int(num(pick(rec, "checkInAt", "check_in_at"), "checkInAt", 0))
            if check_in <= 0:
                raise ApiError(400, "checkInAt (epoch ms) is required")
            co = pick(rec, "checkOutAt", "check_out_at")
            check_out = None if co is None else int(num(co, "checkOutAt"))
            if check_out is not None and check_out < check_in:
                raise ApiError(400, "checkOutAt is before checkInAt")
            updated = int(num(pick(rec, "updatedAt", "local_updated_at", "updated_at"), "updatedAt", check_in))
            action = text(pick(rec, "attendanceAction", "attendance_action")).upper() or "CHECK_IN"
        except ApiError as e:
            return out | {"status": "rejected", "message": e.message}
        key = (self.acct, rid)
        old = self.attendance.get(key)
        if old and updated < old["updatedAt"]:
            return out | {"serverRecordId": old["_id"], "status": "stale",
                          "message": "a newer version of this record is already stored"}
        new = {"_id": old["_id"] if old else new_id("att"), "deviceRecordId": rid, "deviceId": device_id,
               "userType": user_type, "userId": uid, "userName": text(pick(rec, "userName", "user_name")),
               "attendanceAction": action, "attendanceDate": day, "checkInAt": check_in,
               "checkOutAt": check_out, "similarity": num(rec.get("similarity"), "similarity"),
               "matchedPose": text(pick(rec, "matchedPose", "matched_pose")), "updatedAt": updated}
        status = "created" if old is None else "unchanged" if old == new else "updated"
        self.attendance[key] = new
        return out | {"serverRecordId": new["_id"], "status": status, "message": None}


# ---- request handlers: (store, ctx) -> payload dict, or (status, payload, headers) -------------

def paged(q, items, default_limit):
    try:
        page, limit = int(q.get("page") or 1), int(q.get("limit") or default_limit)
    except ValueError:
        raise ApiError(400, "page and limit must be integers")
    if page < 1 or limit < 1:
        raise ApiError(400, "page and limit must be at least 1")
    limit = min(limit, 1000)
    total = len(items)
    pages = max(1, math.ceil(total / limit))
    return items[(page - 1) * limit: page * limit], {
        "page": page, "limit": limit, "totalRecords": total, "total": total, "totalPages": pages}


def sort_items(items, q, default_key, allowed):
    key = q.get("sortBy") or default_key
    key = key if key in allowed else default_key
    items.sort(key=lambda x: x["_id"])
    items.sort(key=allowed[key], reverse=(q.get("sortOrder") or "desc").lower() != "asc")
    return items


def matches(value, needle):
    return not needle or needle.lower() in (value or "").lower()


def h_login(st, ctx):
    b = ctx["body"]
    login_id = text(pick(b, "phoneOrEmail", "loginId", "email", "phone"))
    password = pick(b, "password")
    if not login_id or not isinstance(password, str) or not password:
        raise ApiError(400, "Phone/email and password are required")
    if "@" in login_id:
        user = next((u for u in st.users if u.get("email", "").lower() == login_id.lower()), None)
    else:
        digits = re.sub(r"\D", "", login_id)
        cc = re.sub(r"\D", "", text(b.get("countryCode")))
        user = next((u for u in st.users if u.get("phone") and digits in (
            u["phone"], re.sub(r"\D", "", u.get("countryCode", "+91")) + u["phone"]) and (
            not cc or cc == re.sub(r"\D", "", u.get("countryCode", "+91")))), None)
    if user is None or not secrets.compare_digest(password.encode(), user["password"].encode()):
        raise ApiError(401, "Invalid phone/email or password")
    access, refresh = st.issue_tokens(user)
    cookie = f"refreshToken={refresh}; Path=/; HttpOnly; Max-Age={int(st.refresh_ttl)}"
    return 200, {"success": True, "message": "Login successful", "token": access, "refreshToken": refresh,
                 "expiresIn": st.token_ttl,
                 "userData": {"_id": user["_id"], "fullName": user.get("fullName", ""),
                              "businessName": st.inst.get("businessName", ""),
                              "accountType": {"accountTypeId": {"_id": st.acct, "ownerId": st.inst.get("ownerId", ""),
                                                                "businessName": st.inst.get("businessName", "")}}}
                 }, {"Set-Cookie": cookie}


def h_reauth(st, ctx):
    session_type = ctx["headers"].get("X-Session-Type")
    if session_type is not None and session_type.strip().lower() != "user":
        raise ApiError(400, "Unsupported X-Session-Type")
    cookies = dict(c.strip().partition("=")[::2] for c in (ctx["headers"].get("Cookie") or "").split(";") if "=" in c)
    auth = (ctx["headers"].get("Authorization") or "").strip()
    bearer = auth[7:].strip() if auth.lower().startswith("bearer ") else ""
    # The refresh token may come as cookie, header, body field or bearer; an access token (even an
    # expired one) also works while the refresh token of its login is still valid.
    candidates = [cookies.get("refreshToken"), ctx["headers"].get("X-Refresh-Token"),
                  pick(ctx["body"], "refreshToken"), bearer]
    candidates += [st.access[c]["refresh"] for c in list(candidates) if c in st.access]
    candidates = [c for c in candidates if isinstance(c, str) and c]
    if not candidates:
        raise ApiError(401, "Refresh token missing")
    rt = next((c for c in candidates if c in st.refresh and time.time() < st.refresh[c]["exp"]), None)
    if rt is None:
        raise ApiError(401, "Refresh token invalid or expired")
    return {"success": True, "message": "Token refreshed", "accessToken": st.new_access(st.refresh[rt]["user"], rt),
            "expiresIn": st.token_ttl}


def h_students(st, ctx):
    q = ctx["q"]
    st.check_account(q.get("accountTypeId"))
    items = [st.student_json(s) for s in st.students.values()]
    course = q.get("courseId")
    in_course = {x["studentId"] for x in st.subs.values() if x["courseId"] == course}
    items = [s for s in items
             if (not q.get("search") or any(matches(s[k], q["search"]) for k in ("name", "memberCode", "contact", "email")))
             and q.get("status", "all") in ("", "all", s["status"])
             and q.get("courseStatus", "all") in ("", "all", s["courseActiveStatus"])
             and q.get("biometricSyncStatus", "all") in ("", "all", s["biometricProfile"]["syncStatus"])
             and (not q.get("division") or q["division"].lower() == s["division"].lower())
             and (not q.get("branchId") or any(b["_id"] == q["branchId"] for b in s["branchIds"]))
             and (not course or s["_id"] in in_course)]
    sort_items(items, q, "admissionDate", {"admissionDate": lambda s: s["educationProfile"]["admissionDate"],
                                           "name": lambda s: s["name"].lower(), "createdAt": lambda s: s["createdAt"],
                                           "memberCode": lambda s: s["memberCode"]})
    page, pagination = paged(q, items, 50)
    return {"success": True, "message": "Students fetched", "students": page, "pagination": pagination}


def h_staff(st, ctx):
    q = ctx["q"]
    st.check_account(q.get("accountTypeId"))
    items = [s for s in st.staff.values()
             if (not q.get("search") or any(matches(s[k], q["search"]) for k in ("name", "staffCode", "contact", "email")))
             and q.get("status", "all") in ("", "all", s["status"])
             and q.get("biometricSyncStatus", "all") in ("", "all", s["biometricSyncStatus"])
             and (not q.get("branchId") or q["branchId"] in s["branchIds"])
             and (not q.get("department") or q["department"].lower() == s["employmentProfile"]["department"].lower())
             and (not q.get("role") or q["role"].lower() == s["employmentProfile"]["role"].lower())]
    sort_items(items, q, "joinedDate", {"joinedDate": lambda s: s["employmentProfile"]["joinedDate"],
                                        "name": lambda s: s["name"].lower(), "createdAt": lambda s: s["createdAt"],
                                        "staffCode": lambda s: s["staffCode"]})
    page, pagination = paged(q, items, 10)
    return {"success": True, "message": "Staff fetched", "staff": [st.staff_json(s) for s in page],
            "pagination": pagination}


def branch_list(st, q, branches, people, count_key):
    st.check_account(q.get("accountTypeId"))
    status = q.get("status", "all")
    out = []
    for b in branches.values():
        if status in ("", "all") or (status == "active") == bool(b.get("isActive", True)):
            item = st.branch_json(b)
            if count_key:
                item[count_key] = sum(b["_id"] in p["branchIds"] for p in people.values())
            out.append(item)
    return {"success": True, "message": "Branches fetched", "branches": out}


def h_institute_branches(st, ctx):
    with_count = ctx["q"].get("includeStudentCount", "true").lower() == "true"
    return branch_list(st, ctx["q"], st.branches, st.students, "studentCount" if with_count else None)


def h_staff_branches(st, ctx):
    return branch_list(st, ctx["q"], st.staff_branches, st.staff, None)


def h_courses(st, ctx):
    q = ctx["q"]
    st.check_account(q.get("accountTypeId"))
    items = [c for c in st.courses.values() if matches(c.get("title"), q.get("search"))
             and q.get("status", "all") in ("", "all", c.get("status", "active"))]
    page, pagination = paged(q, items, 200)
    return {"success": True, "message": "Courses fetched", "courses": page, "pagination": pagination}


def h_create_student(st, ctx):
    b = ctx["body"]
    st.check_account(pick(b, "accountTypeId", "accountType"))
    s = st.create_student({k: v for k, v in b.items() if k not in ("_id", "customerId")}, ctx["user"]["_id"])
    data = st.student_json(s)
    return 201, {"success": True, "message": "Student created", "studentData": data,
                 "customerId": s["customerId"], "customerData": {"_id": s["customerId"]}}, {}


def h_create_staff(st, ctx):
    b = ctx["body"]
    st.check_account(pick(b, "accountTypeId", "accountType"))
    s = st.create_staff({k: v for k, v in b.items() if k != "_id"}, ctx["user"]["_id"])
    return 201, {"success": True, "message": "Staff created", "staffData": st.staff_json(s)}, {}


def h_create_subscription(st, ctx):
    b = ctx["body"]
    st.check_account(b.get("accountTypeId"))
    sub = st.create_subscription({k: v for k, v in b.items() if k not in ("_id", "subscriptionID")},
                                 ctx["user"]["_id"])
    return 201, {"success": True, "message": "Subscription created", "subscriptionId": sub["_id"],
                 "subscriptionCode": sub["subscriptionID"], "feeCount": len(sub["rows"])}, {}


def h_report(st, ctx):
    q = ctx["q"]
    st.check_account(q.get("accountTypeId"))
    month = text(q.get("month"))
    if not MONTH_RE.match(month):
        raise ApiError(400, "month must be YYYY-MM")
    status = (q.get("status", "pending") or "all").lower()  # absent: pending (the app's default)
    tests = {"all": lambda r: True, "pending": lambda r: r["dueAmount"] > 0, "paid": lambda r: r["status"] == "paid",
             "partial": lambda r: r["status"] == "partial", "overdue": lambda r: r["isOverdue"],
             "unpaid": lambda r: r["status"] == "pending"}
    if status not in tests:
        raise ApiError(400, f"Unknown status filter: {status}")
    rows = [st.report_row_json(s, r) for s in st.subs.values() for r in s["rows"] if r["periodKey"] == month]
    search = q.get("search")
    rows = [r for r in rows
            if (not search or any(matches(r[k], search) for k in ("studentName", "studentMemberCode", "studentPhone",
                                                                    "subscriptionCode", "courseName")))
            and (not q.get("courseId") or r["courseId"] == q["courseId"])
            and (not q.get("division") or r["studentDivision"].lower() == q["division"].lower())
            and (not q.get("branchId") or q["branchId"] in r["studentBranchIds"])]
    rows.sort(key=lambda r: (r["studentName"].lower(), r["dueDate"], r["periodNumber"]))
    stats = {"totalRecords": len(rows), "totalAmount": money(sum(r["amount"] for r in rows)),
             "totalPaidAmount": money(sum(r["paidAmount"] for r in rows)),
             "totalDueAmount": money(sum(r["dueAmount"] for r in rows)),
             "totalOverdueAmount": money(sum(r["overdueAmount"] for r in rows)),
             "paidCount": sum(r["status"] == "paid" for r in rows),
             "partialCount": sum(r["status"] == "partial" for r in rows),
             "pendingCount": sum(r["status"] == "pending" for r in rows),
             "overdueCount": sum(r["isOverdue"] for r in rows), "refundedCount": 0, "cancelledCount": 0,
             "totalStudents": len({r["studentId"] for r in rows}),
             "totalSubscriptions": len({r["subscriptionId"] for r in rows})}
    page, pagination = paged(q, [r for r in rows if tests[status](r)], 25)
    return {"success": True, "message": "Monthly payment report", "month": month, "rows": page,
            "stats": stats, "pagination": pagination}


def h_subscription_details(st, ctx):
    q = ctx["q"]
    st.check_account(q.get("accountTypeId"))
    if not text(q.get("subscriptionId")):
        raise ApiError(400, "subscriptionId is required")
    sub = st.find_sub(q["subscriptionId"])
    s = st.students[sub["studentId"]]
    items = [st.fee_item_json(r) for r in sorted(sub["rows"], key=lambda r: (r["dueDate"], r["periodNumber"]))]
    total, paid = money(sum(i["amount"] for i in items)), money(sum(i["paidAmount"] for i in items))
    periods = [i for i in items if i["periodNumber"]]
    next_open = next((i for i in items if i["remainingAmount"] > 0), None)
    return {"success": True, "message": "Subscription details",
            "subscription": {"_id": sub["_id"], "subscriptionID": sub["subscriptionID"],
                             "studentId": {k: s[k] for k in ("_id", "name", "memberCode", "email", "contact",
                                                             "countryCode", "image")},
                             "courseId": sub["courseId"], "planTitle": sub["planTitle"],
                             "paymentFrequency": sub["paymentFrequency"],
                             "startDate": st.local_iso(sub["startDate"]), "endDate": st.local_iso(sub["endDate"]),
                             "paymentsData": items, "totalPaid": paid, "pendingAmount": money(total - paid),
                             "status": st.sub_status(sub)},
            "payments": items,
            "summary": {"totalAmount": total, "totalPaid": paid, "totalPending": money(total - paid),
                        "nextPaymentAmount": next_open["remainingAmount"] if next_open else 0.0,
                        "totalPayments": len(sub["payments"]), "totalPeriods": len(periods),
                        "paidPeriods": sum(i["status"] == "paid" for i in periods),
                        "partialPeriods": sum(i["status"] == "partial" for i in periods),
                        "pendingPeriods": sum(i["status"] == "pending" for i in periods),
                        "paymentAllocationMethod": "oldest_first"}}


def h_record_payment(st, ctx):
    b = ctx["body"]
    st.check_account(b.get("accountTypeId"))
    if not text(b.get("subscriptionId")):
        raise ApiError(400, "subscriptionId is required")
    sub = st.find_sub(b["subscriptionId"])
    amount = num(pick(b, "amount", "paidAmount"), "amount")
    method = text(b.get("paymentMethod"))
    if not method:
        raise ApiError(400, "paymentMethod is required")
    if not text(b.get("paymentDate")) and not isinstance(b.get("paymentDate"), (int, float)):
        raise ApiError(400, "paymentDate is required")
    paid_on = st.parse_date(b["paymentDate"], "paymentDate")
    invoice = st.pay(sub, amount, paid_on, method, text(pick(b, "paymentMethodType", "paymentCategory")) or "Offline",
                     text(pick(b, "paymentType", "transactionType")) or "Collect Fee")
    return {"success": True, "message": "Payment recorded", "invoice": invoice}


def h_attendance_upload(st, ctx):
    b = ctx["body"]
    st.check_account(pick(b, "accountTypeId", "account_type_id"))
    device = text(pick(b, "deviceId", "device_id"))
    records = pick(b, "records", "attendances")
    if not device:
        raise ApiError(400, "deviceId is required")
    if not isinstance(records, list):
        raise ApiError(400, "records must be a list")
    if len(records) > 500:
        raise ApiError(400, "at most 500 records per batch")
    results = [st.upsert_attendance(device, r) for r in records]
    ok = sum(r["status"] != "rejected" for r in results)
    return {"success": True, "message": f"{ok} of {len(results)} records accepted", "results": results}


def h_attendance_download(st, ctx):
    q = ctx["q"]
    st.check_account(q.get("accountTypeId"))
    lo, hi = (q.get("date"), q.get("date")) if q.get("date") else (q.get("dateFrom"), q.get("dateTo"))
    for v in (lo, hi):
        if v and not DAY_RE.match(v):
            raise ApiError(400, "dates must be yyyy-MM-dd")
    recs = sorted((r for (acct, _), r in st.attendance.items() if acct == st.acct
                   and (not lo or r["attendanceDate"] >= lo) and (not hi or r["attendanceDate"] <= hi)),
                  key=lambda r: (r["attendanceDate"], r["checkInAt"], r["deviceRecordId"]))
    page, pagination = paged(q, recs, 100)
    out = [r | {"studentId": r["userId"], "studentName": r["userName"]} for r in page]
    return {"success": True, "message": "Attendance fetched", "records": out, "pagination": pagination}


ROUTES = {  # (method, path) -> (handler, needs bearer token)
    ("GET", "health"): (lambda st, ctx: {"success": True, "message": "ok"}, False),
    ("POST", "login"): (h_login, False),
    ("POST", "auth/user_reauth"): (h_reauth, False),
    ("POST", "attendance/face_recognition"): (h_attendance_upload, True),
    ("GET", CLASS + "attendance"): (h_attendance_download, True),
    ("GET", CLASS + "get_students"): (h_students, True),
    ("GET", CLASS + "get_institute_branches"): (h_institute_branches, True),
    ("GET", CLASS + "get_courses"): (h_courses, True),
    ("POST", CLASS + "create_student"): (h_create_student, True),
    ("POST", CLASS + "create_subscription"): (h_create_subscription, True),
    ("GET", CLASS + "get_student_monthly_payment_report"): (h_report, True),
    ("GET", CLASS + "get_subscription_details"): (h_subscription_details, True),
    ("POST", CLASS + "record_subscription_payment"): (h_record_payment, True),
    ("GET", HR + "get_staff"): (h_staff, True),
    ("GET", HR + "get_branches"): (h_staff_branches, True),
    ("POST", HR + "create_staff"): (h_create_staff, True),
}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    store = None

    def do_GET(self):
        self.handle_api("GET")

    def do_POST(self):
        self.handle_api("POST")

    def handle_api(self, method):
        status, payload, headers = 500, None, {}
        try:
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length > 0 else b""
            url = urlsplit(self.path)
            path = url.path.strip("/")
            route = ROUTES.get((method, path))
            if route is None:
                known = any(p == path for _, p in ROUTES)
                raise ApiError(405 if known else 404, "Method not allowed" if known else f"No endpoint /{path}")
            body = {}
            if raw.strip():
                try:
                    body = json.loads(raw)
                except ValueError:
                    raise ApiError(400, "Body is not valid JSON")
                if not isinstance(body, dict):
                    raise ApiError(400, "Body must be a JSON object")
            q = {k: v[-1].strip() for k, v in parse_qs(url.query, keep_blank_values=True).items()}
            ctx = {"q": q, "body": body, "headers": self.headers}
            with self.store.lock:
                if route[1]:
                    ctx["user"] = self.store.authenticate(self.headers.get("Authorization"))
                result = route[0](self.store, ctx)
            status, payload, headers = result if isinstance(result, tuple) else (200, result, {})
        except ApiError as e:
            status, payload = e.status, {"success": False, "message": e.message}
            if e.status == 401:
                headers = {"WWW-Authenticate": 'Bearer error="invalid_token"'}
        except Exception as e:  # a bug in this stand-in; say so instead of dropping the connection
            self.log_error("internal error: %r", e)
            status, payload = 500, {"success": False, "message": "Internal server error"}
        data = json.dumps(payload).encode()
        # The reason phrase carries the message: Retrofit shows "HTTP <code> <reason>" for the login call.
        reason = re.sub(r"[^\x20-\x7e]", "?", payload.get("message") or "")[:200] if status >= 400 else None
        self.send_response(status, reason)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers.items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the institute's backend (127.0.0.1 only).")
    ap.add_argument("--port", type=int, default=8080, help="0 picks a free port")
    ap.add_argument("--token-ttl", type=float, default=3600, help="access token lifetime, seconds")
    ap.add_argument("--refresh-ttl", type=float, default=7 * 24 * 3600, help="refresh token lifetime, seconds")
    ap.add_argument("seed", help="seed JSON file")
    args = ap.parse_args()
    with open(args.seed, encoding="utf-8") as f:
        seed = json.load(f)
    try:
        Handler.store = Store(seed, args.token_ttl, args.refresh_ttl)
    except (ApiError, KeyError, StopIteration) as e:
        sys.exit(f"bad seed {args.seed}: {getattr(e, 'message', repr(e))}")
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print(f"listening on http://127.0.0.1:{server.server_address[1]}/", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
