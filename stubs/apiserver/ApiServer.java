/*
 * Stand-in for the app's backend API (the real one can't be had): a small HTTP server on loopback that
 * answers the endpoints listed in shared/API.md from an in-memory Store, in the envelope the app reads,
 * {"result": "success"|"error", "data": {...}}. Tests start it with ApiServer.start(0) and read or act on
 * store(); main() starts it for the README's start command. Unknown paths answer 404 and are logged.
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.stripe.android.Stripe;
import com.stripe.android.model.CardParams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import static apiserver.Store.arr;
import static apiserver.Store.now;
import static apiserver.Store.obj;
import static apiserver.Store.s;

public class ApiServer {
    private final HttpServer http;
    private final Store store = new Store();

    private ApiServer(HttpServer http) {
        this.http = http;
    }

    public static ApiServer start(int port) throws IOException {
        HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ApiServer server = new ApiServer(h);
        h.createContext("/", server::handle);
        h.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public Store store() {
        return store;
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in listening on " + server.url());
    }

    // ---- HTTP plumbing ----

    static class Part {
        String name, fileName, type;
        byte[] bytes;
    }

    static class Req {
        String method;
        String[] seg;
        List<String> a = new ArrayList<>();
        Map<String, String> q = new HashMap<>();
        JsonObject j = new JsonObject();
        Map<String, Part> files = new HashMap<>();
        String bearer = "";
        int status = 200;

        /** A parameter from the query, form, multipart fields or JSON body ("" when absent). */
        String p(String k) {
            return q.containsKey(k) ? q.get(k) : s(j, k);
        }
    }

    private void handle(HttpExchange x) throws IOException {
        Req r = new Req();
        String path = x.getRequestURI().getRawPath().substring(1);
        try {
            r.method = x.getRequestMethod();
            r.seg = path.split("/", -1);
            for (int i = 0; i < r.seg.length; i++) r.seg[i] = URLDecoder.decode(r.seg[i], StandardCharsets.UTF_8);
            parseForm(x.getRequestURI().getRawQuery(), r.q);
            String auth = x.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) r.bearer = auth.substring(7).trim();
            byte[] body = x.getRequestBody().readAllBytes();
            String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            if (type.contains("multipart/form-data")) parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), r);
            else if (type.contains("x-www-form-urlencoded")) parseForm(new String(body, StandardCharsets.UTF_8), r.q);
            else if (body.length > 0 && new String(body, StandardCharsets.UTF_8).trim().startsWith("{"))
                r.j = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            if (r.method.equals("GET") && r.seg[0].equals("blob") && r.seg.length == 2) {
                serveBlob(x, r.seg[1]);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonObject out;
        synchronized (store) {
            try {
                out = route(r);
            } catch (Exception e) {
                e.printStackTrace();
                out = fail(r, 500, "message", "Server error: " + e);
            }
        }
        if (out == null) {
            System.err.println("apiserver: no endpoint for " + r.method + " " + path);
            out = fail(r, 404, "message", "Not found: " + r.method + " " + path);
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(r.status, bytes.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(bytes);
        }
    }

    private void serveBlob(HttpExchange x, String id) throws IOException {
        byte[] bytes = store.blobs.get(id);
        JsonObject f = store.byId("file", id);
        if (bytes == null) bytes = new byte[0];
        x.getResponseHeaders().set("Content-Type", f == null ? "application/octet-stream" : s(f, "mime"));
        x.sendResponseHeaders(f == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            part.bytes = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            for (String line : head.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-type:")) part.type = line.substring(13).trim();
                if (lower.startsWith("content-disposition:")) {
                    part.name = attr(line, "name");
                    part.fileName = attr(line, "filename");
                }
            }
            if (part.fileName != null) r.files.put(part.name, part);
            else r.q.put(part.name, new String(part.bytes, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    private static String attr(String line, String name) {
        int i = line.indexOf("; " + name + "=\"");
        if (i < 0) return null;
        i += name.length() + 4;
        return line.substring(i, line.indexOf('"', i));
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
            for (int k = 0; k < pat.length; k++) if (data[i + k] != pat[k]) continue outer;
            return i;
        }
        return -1;
    }

    /** Matches a "METHOD path" pattern against the request; a segment "*" matches any segment and goes to r.a. */
    private static boolean is(Req r, String pattern) {
        int sp = pattern.indexOf(' ');
        if (!r.method.equals(pattern.substring(0, sp))) return false;
        String[] p = pattern.substring(sp + 1).split("/");
        if (p.length != r.seg.length) return false;
        List<String> a = new ArrayList<>();
        for (int i = 0; i < p.length; i++) {
            if (p[i].equals("*")) a.add(r.seg[i]);
            else if (!p[i].equals(r.seg[i])) return false;
        }
        r.a = a;
        return true;
    }

    static JsonObject ok(JsonObject data) {
        return obj("result", "success", "data", data);
    }

    static JsonObject ok() {
        return ok(new JsonObject());
    }

    /** An error: data.errors {field: msg}, plus data.message and a top-level message for the readers of those. */
    static JsonObject fail(Req r, int status, String field, String msg) {
        r.status = status;
        return obj("result", "error", "message", msg, "data", obj("message", msg, "errors", obj(field, msg)));
    }

    // ---- routes ----

    private JsonObject route(Req r) {
        // A. session and constants
        if (is(r, "POST anonymous")) {
            String t = store.newToken();
            store.tokens.put(t, "");
            return ok(obj("token", t));
        }
        if (is(r, "POST authentication/patient/login")) return login(r);
        if (is(r, "POST authentication/patient/forgot-password")) {
            JsonObject p = store.patientByEmail(r.p("username"));
            if (p != null) store.insert("password_reset", obj("patient_id", s(p, "id"), "created_at", now()));
            return ok(obj("forgot_password", p != null));
        }
        if (is(r, "GET authentication/city-state")) {
            JsonObject z = store.seed.getAsJsonObject("zip_codes").getAsJsonObject(r.p("zip").trim());
            return z == null ? fail(r, 200, "zip", "Unknown zip code") : ok(z.deepCopy());
        }
        if (is(r, "GET authentication/learn-more")) {
            JsonObject lm = store.seed.getAsJsonObject("learn_more");
            JsonObject plan = store.plan(r.p("identifier"));
            String d = lm.has(r.p("identifier")) ? s(lm, r.p("identifier")) : plan != null ? s(plan, "description") : s(lm, "default");
            JsonArray a = new JsonArray();
            a.add(obj("identifier", r.p("identifier"), "description", d));
            return ok(obj("learn_more", a));
        }
        if (is(r, "GET cms/timezones")) return ok(obj("timezones", store.seed.get("timezones").deepCopy()));
        if (is(r, "GET cms/languages")) return ok(obj("languages", store.seed.get("languages").deepCopy()));
        if (is(r, "GET hcp/specialties")) return ok(obj("specialties", store.seed.get("specialties").deepCopy()));
        if (is(r, "GET patient/admin-email")) return ok(obj("admins", store.seed.get("admins").deepCopy()));
        if (is(r, "GET cms/terms")) {
            JsonArray a = new JsonArray();
            for (JsonElement e : store.seed.getAsJsonArray("terms"))
                if (r.p("title").isEmpty() || s(e.getAsJsonObject(), "title").equals(r.p("title"))) a.add(e.deepCopy());
            return ok(obj("term", a));
        }
        if (is(r, "POST ably")) return ok(obj("token", io.ably.lib.realtime.AblyRealtime.createToken(r.p("client_id")), "client_id", r.p("client_id"), "tokbox_api_key", "local-tokbox-key", "ably_api_key", "local-ably-key"));

        // B. patient
        if (is(r, "GET patient") && r.q.containsKey("email")) {
            JsonObject p = store.patientByEmail(r.p("email"));
            JsonArray a = new JsonArray();
            if (p != null && !r.p("email").isEmpty()) a.add(patientJson(p));
            return ok(obj("patient", a));
        }
        if (is(r, "POST patient")) return signUp(r);
        if (is(r, "POST patient/duplicate-account")) {
            for (JsonObject p : store.rows("patient"))
                if (s(p, "first_name").equalsIgnoreCase(r.p("first_name")) && s(p, "last_name").equalsIgnoreCase(r.p("last_name"))
                        && s(p, "date_of_birth").equals(r.p("date_of_birth")))
                    return fail(r, 200, "message", "An account already exists for this person. Please log in instead.");
            return ok();
        }
        if (is(r, "POST patient/changed-password/*")) {
            String id = r.a.get(0);
            if (!r.p("old_password").equals(store.passwords.get(id))) return fail(r, 422, "old_password", "The old password is incorrect.");
            if (r.p("new_password").length() < 6) return fail(r, 422, "new_password", "The new password must be at least 6 characters.");
            store.passwords.put(id, r.p("new_password"));
            return ok();
        }
        if (is(r, "GET patient/hcpcancelreason")) return ok(obj("resons", store.seed.get("cancel_reasons").deepCopy()));
        if (is(r, "POST patient/*/hcp")) return addDoctor(r, r.a.get(0));
        if (is(r, "DELETE patient/*/hcp/*")) {
            JsonObject link = link(r.a.get(0), r.a.get(1));
            if (link == null) return fail(r, 404, "hcp", "This doctor is not in your list.");
            store.rows("hcp_link").remove(link);
            List<JsonObject> left = store.where("hcp_link", "patient_id", r.a.get(0));
            if (link.get("is_primary").getAsBoolean() && !left.isEmpty()) left.get(0).addProperty("is_primary", true);
            store.insert("hcp_removal", obj("patient_id", r.a.get(0), "hcp_id", r.a.get(1), "reason", r.p("reason"), "cancel_reason", r.p("cancel_reason"), "created_at", now()));
            return ok();
        }

        // C/D. doctors, appointments
        if (is(r, "GET hcp")) return doctors(r);
        if (is(r, "GET appointment")) {
            JsonArray a = new JsonArray();
            for (JsonObject ap : store.where("appointment", "patient_id", r.p("patient")))
                if (!s(ap, "status").equals("cancelled") && !s(ap, "status").equals("declined")) a.add(apptJson(ap));
            return ok(obj("appointment", a));
        }
        if (is(r, "POST appointment")) return createAppointment(r);
        if (is(r, "PUT appointment/*")) return editAppointment(r, store.byId("appointment", r.a.get(0)));
        if (is(r, "POST appointment/reservation")) return reserve(r);
        if (is(r, "GET appointment/reservation/*")) {
            JsonObject res = store.byId("reservation", r.a.get(0));
            return res == null ? fail(r, 404, "reservation", "Your reservation has expired. Please choose the time again.") : ok(obj("reservation", res.deepCopy()));
        }
        if (is(r, "DELETE appointment/reservation/*")) {
            store.rows("reservation").remove(store.byId("reservation", r.a.get(0)));
            return ok();
        }
        if (is(r, "GET availability/slots")) {
            JsonObject d = store.doctor(r.p("hcp"));
            if (d == null) return fail(r, 404, "hcp", "Unknown doctor");
            LocalDate today = LocalDate.now(zone(d));
            return ok(obj("slots", arr(freeSlots(d, r.p("patient"), today, today.plusDays(13), null, ""))));
        }
        if (is(r, "GET hcp/appointment-availability")) return daySlots(r);
        if (is(r, "POST subscription/sub-specialist")) {
            if (r.p("stripeToken").isEmpty()) return fail(r, 200, "message", "Your card was declined.");
            JsonObject ap = store.byId("appointment", r.p("appointment_id"));
            if (ap == null) return fail(r, 200, "message", "Unknown appointment");
            ap.addProperty("paid", true);
            ap.addProperty("status", "scheduled");
            JsonObject d = store.doctor(s(ap, "hcp_id"));
            store.insert("invoice", obj("patient_id", s(ap, "patient_id"), "amount", Integer.parseInt(s(d, "specialist_amount")) * 100,
                    "created", now(), "description", "Specialist fee, " + s(d, "name")));
            return ok(obj("appointment", apptJson(ap)));
        }

        // E. chat
        if (is(r, "GET chat")) {
            List<JsonObject> rooms = new ArrayList<>(store.where("chat_room", "patient_id", r.p("patient")));
            rooms.sort((x, y) -> Long.compare(y.get("updated_at").getAsLong(), x.get("updated_at").getAsLong()));
            JsonArray a = new JsonArray();
            for (JsonObject room : rooms) a.add(roomJson(room));
            return ok(obj("chat_room", a));
        }
        if (is(r, "GET chat/hcpavailability/*")) {
            JsonObject d = store.doctor(r.a.get(0));
            if (d == null) return fail(r, 404, "hcp", "Unknown doctor");
            String suggested = "";
            for (JsonObject l : store.where("hcp_link", "patient_id", who(r))) {
                JsonObject other = store.doctor(s(l, "hcp_id"));
                if (s(other, "availability").equals("available")) {
                    suggested = s(other, "name");
                    break;
                }
            }
            return ok(obj("record", obj("hcp_availability", s(d, "availability").equals("available"), "name", s(d, "name"), "suggested_hcp", suggested)));
        }
        if (is(r, "GET chat/*")) {
            JsonObject room = room(r.a.get(0));
            return room == null ? fail(r, 200, "message", "You have no access to this chat.") : ok(obj("chat_room", roomJson(room)));
        }
        if (is(r, "GET chat/*/messages")) return messages(r);
        if (is(r, "POST chat/*/messages/mark-read")) {
            JsonObject room = room(r.a.get(0));
            if (room != null) for (JsonObject m : store.where("chat_message", "room_id", s(room, "id")))
                if (!s(m, "user_type").equals("patient")) m.addProperty("read_status", "1");
            return ok();
        }
        if (is(r, "POST chat/*/messages")) {
            JsonObject room = room(r.a.get(0));
            if (room == null) return fail(r, 404, "message", "Unknown chat room");
            room.addProperty("updated_at", now());
            JsonObject m = store.insert("chat_message", obj("room_id", s(room, "id"), "type", r.p("type"), "timestamp", now(),
                    "value", r.p("value"), "file_id", r.p("file_id"), "file_type", r.p("file_type"), "user_name", r.p("user_name"),
                    "user_type", r.p("user_type"), "user_id", r.p("user_id"), "read_status", "1", "active", 1));
            return ok(obj("chat_message", m.deepCopy()));
        }

        // F. video
        if (is(r, "GET video-session/existing-session")) {
            String pid = who(r);
            for (JsonObject v : store.where("video_session", "patient_id", pid)) {
                JsonObject u = user(v, "patient");
                if (!v.get("ended").getAsBoolean() && u != null && s(u, "status").equals("joined"))
                    return ok(obj("video_session_user", u.deepCopy(), "video_session", sessionJson(v)));
            }
            return ok(obj("video_session_user", obj("uid", "", "invite_token", "", "token", ""),
                    "video_session", obj("room", "", "session_id", "", "timestamp", "", "id", "")));
        }
        if (is(r, "GET video-session/pending-invites")) {
            JsonArray a = new JsonArray();
            for (JsonObject v : store.where("video_session", "patient_id", r.p("patient"))) {
                JsonObject u = user(v, "patient");
                if (!v.get("ended").getAsBoolean() && u != null && s(u, "status").equals("pending")) {
                    JsonObject o = sessionJson(v);
                    o.addProperty("recipient_uid", s(u, "uid"));
                    o.addProperty("recipient_token", s(u, "invite_token"));
                    a.add(o);
                }
            }
            return ok(obj("video_session", a));
        }
        if (is(r, "GET video-session")) {
            JsonObject v = sessionByUid(r.p("uid"));
            return v == null ? fail(r, 404, "uid", "Unknown call") : ok(obj("video_session", sessionJson(v)));
        }
        if (is(r, "PUT video-session/invite-call")) {
            JsonObject v = sessionByUid(r.p("uid"));
            if (v == null) return fail(r, 404, "uid", "Unknown call");
            for (JsonElement e : v.getAsJsonArray("users")) {
                JsonObject u = e.getAsJsonObject();
                if (!s(u, "uid").equals(r.p("uid"))) continue;
                u.addProperty("status", r.p("status"));
                if (r.p("status").equals("joined")) v.addProperty("joined_at", now());
                else if (s(u, "user_type").equals("patient") && !v.get("ended").getAsBoolean()) {
                    v.addProperty("ended", true);
                    v.addProperty("ended_at", now());
                }
            }
            return ok();
        }
        if (is(r, "GET video-session/invite-call")) {
            JsonObject v = store.first("video_session", "session_id", r.p("session_id"));
            if (v == null) v = store.byId("video_session", r.p("session_id"));
            if (v == null) return fail(r, 404, "session_id", "Unknown call");
            JsonArray users = new JsonArray();
            for (JsonElement e : v.getAsJsonArray("users")) {
                JsonObject u = e.getAsJsonObject();
                users.add(obj("type", s(u, "user_type"), "status", s(u, "status"), "user_name", s(u, "name"), "uid", s(u, "uid")));
            }
            return ok(obj("users", users));
        }
        if (is(r, "GET video-session/video-call-status")) {
            JsonObject v = sessionByUid(r.p("uid"));
            JsonObject hcp = v == null ? null : user(v, "hcp");
            return ok(obj("end_call", v == null || v.get("ended").getAsBoolean() || s(hcp, "status").equals("left")));
        }
        if (is(r, "GET video-session/videos")) return recordings(r);
        if (is(r, "GET video-session/videos/*")) {
            JsonObject v = store.byId("video_session", r.a.get(0));
            return v == null ? fail(r, 404, "id", "Unknown recording") : ok(obj("video_session", sessionJson(v)));
        }
        if (is(r, "POST video-session/video-message-start")) {
            String pid = who(r);
            JsonObject p = store.patient(pid);
            JsonArray users = new JsonArray();
            users.add(obj("id", pid, "user_id", pid, "user_type", "patient", "type", "patient", "status", "left", "name", s(p, "name"), "record", obj("name", s(p, "name"))));
            JsonObject v = store.insert("video_session", obj("room", "", "session_id", "", "timestamp", now(), "patient_id", pid, "hcp_id", "",
                    "ended", false, "archive", "", "thumbnail", "", "file_id", "", "tags", new JsonArray(), "charge", 0, "paid", true, "users", users));
            return ok(obj("id", s(v, "id"), "recording_id", s(v, "id"), "video_session", sessionJson(v)));
        }
        if (is(r, "POST video-session/video-message")) {
            Part f = r.files.get("file");
            JsonObject v = store.byId("video_session", r.p("id"));
            if (f == null) return fail(r, 422, "file", "A recorded file is required.");
            if (v == null) return fail(r, 422, "id", "Unknown recording.");
            JsonObject file = store.addFile(s(v, "patient_id"), f.fileName, f.type == null ? "video/mp4" : f.type, f.bytes);
            v.addProperty("ended", true);
            v.addProperty("archive", blobUrl(s(file, "id")));
            v.addProperty("file_id", s(file, "id"));
            return ok(obj("id", s(v, "id"), "recording_id", s(v, "id"), "video_session", sessionJson(v)));
        }
        if (is(r, "POST patient/calllog")) return callLog(r);
        if (is(r, "POST patient/network-speed")) {
            store.insert("network_speed", r.j.deepCopy());
            return ok();
        }

        // G. waiting room
        if (is(r, "GET patient/waiting-room")) {
            JsonArray a = new JsonArray();
            for (JsonObject w : store.where("waiting_room", "patient_id", r.p("patient")))
                if (r.p("status").isEmpty() || s(w, "status").equals(r.p("status"))) a.add(w.deepCopy());
            return ok(obj("waiting_room", a));
        }
        if (is(r, "POST patient/waiting-room")) {
            String pid = r.p("patient_id");
            for (JsonObject w : store.where("waiting_room", "patient_id", pid))
                if (s(w, "status").equals("pending")) return fail(r, 200, "message", "You are already in the waiting room.");
            JsonObject primary = null;
            for (JsonObject l : store.where("hcp_link", "patient_id", pid)) if (l.get("is_primary").getAsBoolean()) primary = l;
            if (primary == null) return fail(r, 200, "message", "Please choose a primary doctor first.");
            JsonObject w = store.insert("waiting_room", obj("patient_id", pid, "hcp_id", s(primary, "hcp_id"), "primary_hcp", s(store.doctor(s(primary, "hcp_id")), "name"),
                    "status", "pending", "message", r.p("message"), "patient_name", s(store.patient(pid), "name"), "created_at", String.valueOf(now()), "leave_at", null));
            return ok(obj("waiting_room", w.deepCopy()));
        }
        if (is(r, "PUT patient/waiting-room/resend/*")) {
            JsonObject w = store.byId("waiting_room", r.a.get(0));
            if (w == null) return fail(r, 404, "id", "Unknown waiting room entry");
            w.addProperty("resent_at", String.valueOf(now()));
            return ok(obj("waiting_room", w.deepCopy()));
        }
        if (is(r, "DELETE patient/waiting-room/*")) {
            JsonObject w = store.byId("waiting_room", r.a.get(0));
            if (w == null) return fail(r, 404, "id", "Unknown waiting room entry");
            w.addProperty("status", "left");
            w.addProperty("leave_at", String.valueOf(now()));
            return ok();
        }

        // H. subscriptions and billing
        if (is(r, "GET subscription/plans")) {
            JsonArray a = new JsonArray();
            for (JsonElement e : store.seed.getAsJsonArray("plans")) a.add(planJson(e.getAsJsonObject(), r.p("coupon")));
            return ok(obj("plans", a));
        }
        if (is(r, "POST subscription")) return subscribe(r);
        if (is(r, "GET subscription")) {
            List<JsonObject> subs = new ArrayList<>(store.where("subscription", "patient_id", r.p("patient")));
            subs.sort((x, y) -> Long.compare(y.get("created_at").getAsLong(), x.get("created_at").getAsLong()));
            JsonArray a = new JsonArray();
            for (JsonObject sub : subs) a.add(sub.deepCopy());
            return ok(obj("subscription", a));
        }
        if (is(r, "GET subscription/paymentdetails")) return paymentDetails(r);
        if (is(r, "GET subscription/invoices")) {
            JsonArray a = new JsonArray();
            for (JsonObject i : store.where("invoice", "patient_id", r.p("patient"))) a.add(i.deepCopy());
            return ok(obj("billing_summary", a));
        }
        if (is(r, "POST subscription/adjust-billing")) {
            store.insert("dispute", obj("patient_id", r.p("patient_id"), "description", r.p("description"), "status", "open", "created_at", now()));
            return ok();
        }
        if (is(r, "POST subscription/*/pay-by-parent-cc")) {
            JsonObject member = store.first("invite", "patient_id", r.a.get(0));
            String parentId = member != null ? s(member, "parent_patient_id") : s(store.patient(r.a.get(0)), "parent_id");
            JsonObject parentSub = store.subscriptionOf(parentId);
            if (parentSub == null || !parentSub.has("customer")) return fail(r, 422, "message", "The parent has no card on file.");
            if (store.plan(r.p("plan")) == null) return fail(r, 422, "plan", "Unknown plan");
            JsonObject sub = store.newSubscription(r.a.get(0), r.p("plan"), r.p("coupon"));
            sub.add("customer", parentSub.get("customer").deepCopy());
            sub.addProperty("paid_by_parent", true);
            return ok(obj("subscription", sub.deepCopy()));
        }
        if (is(r, "GET subscription/addinvites") || is(r, "GET subscription/add-invitees")) {
            JsonArray a = new JsonArray();
            for (JsonObject i : store.where("invite", "parent_patient_id", r.p("parent_patient_id"))) a.add(familyJson(i));
            return ok(obj("invite", a));
        }
        if (is(r, "DELETE subscription/addinvites")) {
            JsonObject i = store.byId("invite", r.p("id"));
            if (i == null) i = r.p("token").isEmpty() ? null : store.first("invite", "token", r.p("token"));
            if (i != null) unlinkMember(i, "removed");
            return ok(obj("deleted", i != null));
        }
        if (is(r, "POST subscription/add-invitees")) return invite(r, null, "");
        if (is(r, "PUT subscription/add-invitees/*")) {
            JsonObject i = store.byId("invite", r.a.get(0));
            return i == null ? fail(r, 404, "email", "Unknown invite") : invite(r, i, "");
        }
        if (is(r, "POST subscription/invites")) return invite(r, null, "");
        if (is(r, "POST subscription/insuinvitee")) return invite(r, null, "1");
        if (is(r, "POST subscription/invites/*/resend") || is(r, "POST subscription/insuinvitee/*/resend")) {
            JsonObject i = store.first("invite", "token", r.a.get(0));
            if (i != null) i.addProperty("sent_at", String.valueOf(now()));
            return ok(obj("sent", i != null && s(i, "patient_id").isEmpty()));
        }
        if (is(r, "PUT subscription/separateinvitee/*")) {
            JsonObject i = store.first("invite", "token", r.a.get(0));
            if (i == null) return fail(r, 404, "token", "Unknown invite");
            unlinkMember(i, r.p("dissociate_reason"));
            return ok();
        }
        if (is(r, "GET subscription/insudissociate")) {
            JsonArray a = new JsonArray();
            for (JsonObject i : store.where("invite", "parent_patient_id", r.p("parent_patient_id")))
                if (s(i, "is_insurance").equals("1") && !s(i, "patient_id").isEmpty()) a.add(obj("id", s(i, "patient_id"), "name", s(i, "name")));
            JsonObject out = ok(obj("insurance_dissociate", a));
            out.add("insurance_dissociate", a.deepCopy());
            return out;
        }
        if (is(r, "POST subscription/insudissociate")) {
            for (JsonObject i : store.where("invite", "parent_patient_id", r.p("parent_patient_id")))
                if (s(i, "patient_id").equals(r.p("patient_id"))) i.addProperty("is_insurance", "0");
            store.insert("insurance_dissociation", r.j.deepCopy());
            return ok();
        }
        if (is(r, "PUT subscription/cc-access/*") || is(r, "DELETE subscription/cc-access/*")) {
            JsonObject i = store.byId("invite", r.a.get(0));
            if (i == null) return fail(r, 404, "id", "Unknown family member");
            i.addProperty("is_parent_cc", r.method.equals("PUT") ? "1" : "0");
            return ok(obj("invite", familyJson(i)));
        }
        if (is(r, "GET subscription/relationship")) return ok(obj("relationship", store.seed.get("relationships").deepCopy()));
        if (is(r, "GET subscription/*")) {
            JsonObject sub = store.byId("subscription", r.a.get(0));
            if (sub == null) return fail(r, 404, "id", "Unknown subscription");
            JsonObject o = sub.deepCopy();
            JsonObject plan = store.plan(s(sub, "stripe_plan"));
            if (plan != null) o.add("plan", planJson(plan, s(sub, "coupon")));
            o.addProperty("coupon", s(sub, "coupon"));
            return ok(obj("subscription", o));
        }
        if (is(r, "PUT subscription/*")) {
            JsonObject sub = store.byId("subscription", r.a.get(0));
            if (sub == null) return fail(r, 404, "message", "Unknown subscription");
            JsonObject source = source(r);
            if (source == null) return fail(r, 200, "message", "Your card was declined.");
            sub.add("customer", obj("default_source", source));
            return ok(obj("subscription", sub.deepCopy()));
        }
        if (is(r, "DELETE subscription/*")) {
            JsonObject sub = store.byId("subscription", r.a.get(0));
            if (sub == null) return fail(r, 404, "id", "Unknown subscription");
            sub.addProperty("canceled_at", now());
            sub.addProperty("cancellation_reason", r.p("cancellation_reason"));
            return ok(obj("subscription", sub.deepCopy()));
        }

        // J. policies
        if (is(r, "GET policy/payers")) {
            JsonArray a = new JsonArray();
            for (JsonElement e : store.seed.getAsJsonArray("payers"))
                if (s(e.getAsJsonObject(), "name").toLowerCase().contains(r.p("search").toLowerCase())) a.add(e.deepCopy());
            return ok(obj("payers", a));
        }
        if (is(r, "GET policy")) {
            List<JsonObject> l = new ArrayList<>(store.where("policy", "patient_id", r.p("patient")));
            l.sort((x, y) -> s(x, "is_primary").compareTo(s(y, "is_primary")));
            JsonArray a = new JsonArray();
            for (JsonObject po : l) a.add(policyJson(po));
            return ok(obj("policy", a));
        }
        if (is(r, "POST policy")) return savePolicy(r, null);
        if (is(r, "PUT policy/*")) {
            JsonObject po = store.byId("policy", r.a.get(0));
            return po == null ? fail(r, 404, "id", "Unknown policy") : savePolicy(r, po);
        }

        // K. medical history and authorization
        if (is(r, "GET medical-history")) {
            JsonArray a = new JsonArray();
            for (JsonObject m : store.where("medical_history", "patient_id", r.p("patient"))) {
                JsonObject o = m.deepCopy();
                for (String k : new String[]{"doctors_notes", "labs", "images", "misc"}) {
                    JsonArray files = new JsonArray();
                    for (JsonElement id : m.getAsJsonArray(k)) {
                        JsonObject f = store.byId("file", s(id));
                        files.add(obj("id", s(id), "name", s(f, "name"), "created_at", s(f, "created_at")));
                    }
                    o.add(k, files);
                }
                a.add(o);
            }
            return ok(obj("medical_history", a));
        }
        if (is(r, "POST medical-history")) {
            JsonObject m = store.first("medical_history", "patient_id", r.p("patient_id"));
            return saveHistory(r, m == null ? store.insert("medical_history", obj("patient_id", r.p("patient_id"))) : m);
        }
        if (is(r, "PUT medical-history/*")) {
            JsonObject m = store.byId("medical_history", r.a.get(0));
            return m == null ? fail(r, 404, "id", "Unknown medical history") : saveHistory(r, m);
        }
        if (is(r, "GET patient/medicalauthorization")) {
            List<JsonObject> l = store.where("medical_auth", "user_id", r.p("patient"));
            JsonArray a = new JsonArray();
            for (JsonObject m : l) a.add(m.deepCopy());
            return ok(obj("medical_auth_data", a, "facility_data", l.isEmpty() ? new JsonArray() : l.get(l.size() - 1).get("facility_data").deepCopy()));
        }
        if (is(r, "POST patient/medicalauthorization") || is(r, "PUT patient/medicalauthorization")) {
            JsonObject m = r.method.equals("PUT") ? store.byId("medical_auth", r.p("id")) : null;
            if (m == null) m = store.insert("medical_auth", new JsonObject());
            for (String k : r.j.keySet()) if (!k.equals("id")) m.add(k, r.j.get(k).deepCopy());
            if (!m.has("facility_data")) m.add("facility_data", new JsonArray());
            JsonArray fac = m.getAsJsonArray("facility_data");
            for (JsonElement e : fac) if (s(e.getAsJsonObject(), "id").isEmpty()) e.getAsJsonObject().addProperty("id", store.newId());
            return ok(obj("medical_auth_data", m.deepCopy()));
        }

        // L. vitals
        if (is(r, "GET vitals/blood-pressure")) return vitals(r);
        if (is(r, "POST vitals/blood-pressure")) return addVital(r, r.j.size() > 0 ? r.j : null);
        if (is(r, "POST vitals/blood-pressure/batch")) {
            int n = 0;
            for (JsonElement e : r.j.getAsJsonArray("entries")) {
                Req one = new Req();
                one.j = e.getAsJsonObject();
                one.bearer = r.bearer;
                if (addVital(one, null).get("result").getAsString().equals("success")) n++;
            }
            return ok(obj("saved", n));
        }
        if (is(r, "GET vitals/blood-pressure/threshold")) {
            JsonObject t = new JsonObject();
            for (Map.Entry<String, JsonElement> e : store.seed.getAsJsonObject("thresholds").entrySet()) t.addProperty(e.getKey(), s(e.getValue()));
            return ok(obj("blood_pressure_threshold", t));
        }
        if (is(r, "GET vitals/blood-pressure/alerts")) return alerts(r);
        if (is(r, "DELETE vitals/blood-pressure/*")) {
            JsonObject v = store.byId("vital", r.a.get(0));
            if (v == null) return fail(r, 404, "id", "Unknown reading");
            store.rows("vital").remove(v);
            return ok();
        }

        // M. files
        if (is(r, "POST file")) {
            Part f = r.files.get("file");
            if (f == null) return fail(r, 422, "file", "A file is required.");
            JsonObject file = store.addFile(who(r), f.fileName, f.type == null ? "application/octet-stream" : f.type, f.bytes);
            file.addProperty("is_temp", r.p("is_temp"));
            return ok(obj("file", fileJson(file)));
        }
        if (is(r, "GET file/*/download")) {
            JsonObject f = store.byId("file", r.a.get(0));
            return f == null ? fail(r, 404, "id", "Unknown file") : ok(obj("url", blobUrl(s(f, "id")), "file", fileJson(f)));
        }
        if (is(r, "GET file/download-data")) return downloadData(r.p("patient"));
        if (is(r, "GET patient/*/uploads")) {
            JsonArray a = new JsonArray();
            for (JsonObject f : store.where("file", "patient_id", r.a.get(0)))
                if (!s(f, "is_temp").equals("true")) a.add(obj("id", s(f, "id"), "file_id", s(f, "id"), "created_at", s(f, "created_at"), "file", fileJson(f)));
            return ok(obj("upload", a));
        }
        if (is(r, "GET patient/*/notes")) {
            JsonArray a = new JsonArray();
            for (JsonObject n : store.where("note", "patient_id", r.a.get(0))) a.add(n.deepCopy());
            return ok(obj("note", a));
        }

        // N. hospital patient
        if (is(r, "GET hcp/hospital/hospital-patient")) return hospital(r.p("patient"));
        if (is(r, "GET hcp/hospital/hospital-patient-document")) {
            JsonObject hp = store.first("hospital_patient", "patient_id", r.p("patient"));
            JsonArray docs = new JsonArray();
            for (JsonObject d : store.where("hospital_doc", "patient_id", r.p("patient")))
                if (s(d, "file_type").equals(r.p("file_type")) && (r.p("type").isEmpty() || s(d, "type").equals(r.p("type")))) {
                    JsonObject o = d.deepCopy();
                    o.add("file", fileJson(store.byId("file", s(d, "file_id"))));
                    docs.add(o);
                }
            JsonArray notes = hp == null ? new JsonArray() : hp.getAsJsonArray("notes").deepCopy();
            return ok(obj("hcp_hospital_patient", obj("notes", notes, "file_upload", docs)));
        }
        if (is(r, "DELETE hcp/hospital/hospital-patient-document/*")) {
            JsonObject d = store.byId("hospital_doc", r.a.get(0));
            if (d == null) d = store.first("hospital_doc", "file_id", r.a.get(0));
            if (d == null) return fail(r, 404, "id", "Unknown document");
            store.rows("hospital_doc").remove(d);
            return ok();
        }

        // O. issue reports
        if (is(r, "POST patient/issue-report")) {
            JsonObject o = r.j.deepCopy();
            List<String> ids = new ArrayList<>();
            if (r.j.has("attachments")) for (JsonElement e : r.j.getAsJsonArray("attachments")) ids.add(s(e));
            o.addProperty("attachments", String.join(",", ids));
            o.addProperty("status", "open");
            o.addProperty("created_at", String.valueOf(now()));
            return ok(obj("issue_report", store.insert("issue_report", o).deepCopy()));
        }
        if (is(r, "GET patient/issue-report")) {
            JsonArray a = new JsonArray();
            for (JsonObject i : store.where("issue_report", "user_id", r.p("user_id"))) a.add(i.deepCopy());
            return ok(obj("issue_report", a));
        }

        // P. account deletion
        if (is(r, "GET patient/delete-account-summary")) return ok(obj("content", s(store.seed.getAsJsonObject("deletion_policy"), "content")));
        if (is(r, "GET patient/delete-account/pending-amount")) return pendingCharges(r.p("hcp"));
        if (is(r, "POST subscription/delete-account/pending-amount")) {
            String pid = r.p("patient_id");
            int total = 0;
            for (JsonObject v : unpaidCalls(pid)) total += v.get("charge").getAsInt();
            if (total > 0) {
                JsonObject sub = store.subscriptionOf(pid);
                if (sub == null || !sub.has("customer")) return fail(r, 200, "message", "There is no card on file.");
                for (JsonObject v : unpaidCalls(pid)) v.addProperty("paid", true);
                store.insert("invoice", obj("patient_id", pid, "amount", total, "created", now(), "description", "Outstanding call charges"));
            }
            return ok(obj("paid", total));
        }
        if (is(r, "GET patient/delete-account/send-otp")) {
            String pid = who(r);
            if (pid.isEmpty()) return fail(r, 200, "message", "Please log in again.");
            store.otps.put(pid, String.format("%06d", new Random().nextInt(1000000)));
            return ok(obj("sms_sent", "success"));
        }
        if (is(r, "POST patient/delete-account/verify-otp")) {
            String pid = who(r);
            if (pid.isEmpty() || !r.p("otp").equals(store.otps.get(pid))) return fail(r, 200, "message", "The code is not correct.");
            store.otps.remove(pid);
            store.patient(pid).addProperty("otp_verified", true);
            return ok(obj("otp_verification", "success"));
        }
        if (is(r, "PUT patient/restore-account/*")) {
            JsonObject p = store.patient(r.a.get(0));
            if (p == null || s(p, "deleted_at").isEmpty()) return fail(r, 200, "message", "This account is not deleted.");
            if (deletedDays(p) > store.seed.getAsJsonObject("deletion_policy").get("days").getAsInt())
                return fail(r, 200, "message", "The time to restore this account has passed.");
            p.add("deleted_at", null);
            p.addProperty("restored_at", String.valueOf(now()));
            return ok(obj("patient", patientJson(p)));
        }

        // Q. push
        if (is(r, "POST push/register-device")) {
            String t = r.p("registration_token").isEmpty() ? r.p("token") : r.p("registration_token");
            store.rows("device").remove(store.first("device", "registration_token", t));
            JsonObject d = r.j.deepCopy();
            for (Map.Entry<String, String> e : r.q.entrySet()) d.addProperty(e.getKey(), e.getValue());
            d.addProperty("registration_token", t);
            d.addProperty("patient_id", who(r));
            store.insert("device", d);
            return ok();
        }
        if (is(r, "DELETE push/deregister-device")) {
            String t = r.p("registration_token").isEmpty() ? r.p("token") : r.p("registration_token");
            store.rows("device").remove(store.first("device", "registration_token", t));
            return ok();
        }

        // B. patient/{id} last, after the fixed patient/... paths
        if (r.seg[0].equals("patient") && r.seg.length == 2 && !r.seg[1].matches("\\d+")) return null;
        if (is(r, "GET patient/*")) return profile(r.a.get(0), r);
        if (is(r, "PUT patient/*")) {
            JsonObject p = store.patient(r.a.get(0));
            if (p == null) return fail(r, 404, "id", "Unknown patient");
            for (String k : r.j.keySet()) if (!k.equals("id") && !k.equals("email")) p.add(k, r.j.get(k).deepCopy());
            return ok(obj("patient", patientJson(p)));
        }
        if (is(r, "DELETE patient/*")) {
            JsonObject p = store.patient(r.a.get(0));
            if (p == null || !p.has("otp_verified")) return fail(r, 200, "message", "Please verify the code first.");
            p.remove("otp_verified");
            p.addProperty("deleted_at", String.valueOf(now()));
            p.add("restored_at", null);
            return ok(obj("deleted", true));
        }
        return null;
    }

    // ---- session and patients ----

    private String who(Req r) {
        String pid = store.tokens.get(r.bearer);
        return pid == null ? "" : pid;
    }

    private String tokenFor(String patientId) {
        String t = store.newToken();
        store.tokens.put(t, patientId);
        return t;
    }

    private JsonObject login(Req r) {
        JsonObject p = store.patientByEmail(r.p("username"));
        if (p == null || !r.p("password").equals(store.passwords.get(s(p, "id"))))
            return fail(r, 401, "password", "Username or password is incorrect.");
        JsonArray kids = new JsonArray();
        for (JsonObject k : store.where("patient", "parent_id", s(p, "id"))) {
            if (!s(k, "is_kid").equals("1")) continue;
            JsonObject o = patientJson(k);
            o.addProperty("token", tokenFor(s(k, "id")));
            kids.add(o);
        }
        return ok(obj("token", tokenFor(s(p, "id")), "patient", patientJson(p), "kid_list", kids));
    }

    private JsonObject signUp(Req r) {
        if (r.p("email").isEmpty() || !r.p("email").contains("@")) return fail(r, 422, "email", "A valid email is required.");
        if (store.patientByEmail(r.p("email")) != null) return fail(r, 422, "email", "The email has already been taken.");
        if (r.p("password").length() < 6) return fail(r, 422, "password", "The password must be at least 6 characters.");
        JsonObject p = obj("first_name", r.p("first_name"), "last_name", r.p("last_name"), "name", r.p("first_name") + " " + r.p("last_name"),
                "email", r.p("email").trim(), "phone", r.p("phone"), "sex", r.p("sex"), "date_of_birth", r.p("date_of_birth"),
                "address_line_1", r.p("address_line_1"), "address_line_2", r.p("address_line_2"), "city", r.p("city"),
                "state", r.p("state"), "zip", r.p("zip"), "country", r.p("country").isEmpty() ? "United States" : r.p("country"),
                "timezone", r.p("timezone").isEmpty() ? "America/New_York" : r.p("timezone"), "avatar", "", "onboarding_step", "1",
                "hospital_patient", "0", "deleted_at", null, "restored_at", null, "is_guardian", r.p("is_guardian"));
        store.insert("patient", p);
        store.passwords.put(s(p, "id"), r.p("password"));
        if (store.tokens.containsKey(r.bearer) && store.tokens.get(r.bearer).isEmpty()) store.tokens.put(r.bearer, s(p, "id"));
        if (r.p("is_guardian").equals("1") || r.p("is_guardian").equals("true"))
            store.addKid(s(p, "id"), r.p("patient_first_name"), r.p("patient_last_name"), r.p("date_of_birth"));
        return ok(obj("patient", patientJson(p)));
    }

    /** Whole days since the account was deleted (0 when it is not): the app counts the days left to restore from it. */
    private int deletedDays(JsonObject p) {
        if (s(p, "deleted_at").isEmpty()) return 0;
        return (int) Math.max(0, (now() - Long.parseLong(s(p, "deleted_at"))) / 86400);
    }

    private JsonObject patientJson(JsonObject p) {
        JsonObject o = p.deepCopy();
        o.remove("otp_verified");
        o.addProperty("delete_account_days", deletedDays(p));
        return o;
    }

    private JsonObject profile(String id, Req r) {
        JsonObject p = store.patient(id);
        if (p == null) return fail(r, 200, "id", "Patient not found.");
        JsonObject o = patientJson(p);
        JsonArray hcps = new JsonArray();
        for (JsonObject l : store.where("hcp_link", "patient_id", id)) hcps.add(hcpJson(store.doctor(s(l, "hcp_id")), l.get("is_primary").getAsBoolean()));
        o.add("hcps", hcps);
        boolean secondaryApproved = true, parentCc = false, dispute = false;
        for (JsonObject po : store.where("policy", "patient_id", id)) if (s(po, "is_primary").equals("1")) secondaryApproved &= s(po, "approved").equals("1");
        for (JsonObject i : store.where("invite", "patient_id", id)) parentCc |= s(i, "is_parent_cc").equals("1");
        for (JsonObject d : store.where("dispute", "patient_id", id)) dispute |= s(d, "status").equals("open");
        return ok(obj("patient", o, "is_policy", !store.where("policy", "patient_id", id).isEmpty(), "is_other_policy_approved", secondaryApproved,
                "is_medical_history", !store.where("medical_history", "patient_id", id).isEmpty(), "is_proof", !s(p, "proof_identification").isEmpty(),
                "is_terms", !s(p, "signed_terms_id").isEmpty() || !store.where("medical_auth", "user_id", id).isEmpty(), "is_parent_cc", parentCc, "is_dispute_charges", dispute));
    }

    // ---- doctors ----

    private JsonObject hcpJson(JsonObject d, boolean primary) {
        JsonArray sp = new JsonArray();
        for (JsonElement e : d.getAsJsonArray("specialties")) sp.add(store.seedById("specialties", s(e)).deepCopy());
        return obj("id", s(d, "id"), "name", s(d, "name"), "email", s(d, "email"), "city", s(d, "city"), "specialist", s(d, "specialist"),
                "specialist_amount", s(d, "specialist_amount"), "availability", s(d, "availability"), "timezone", s(d, "timezone"),
                "avatar", "", "avatar_url", "", "is_primary", primary, "specialties", sp, "languages", d.get("languages").deepCopy());
    }

    private JsonObject link(String patientId, String hcpId) {
        for (JsonObject l : store.where("hcp_link", "patient_id", patientId)) if (s(l, "hcp_id").equals(hcpId)) return l;
        return null;
    }

    private JsonObject doctors(Req r) {
        JsonArray a = new JsonArray();
        String search = r.p("search").toLowerCase();
        for (JsonElement e : store.seed.getAsJsonArray("doctors")) {
            JsonObject d = e.getAsJsonObject();
            if (r.p("specialist").equals("1") && !s(d, "specialist").equals("1")) continue;
            if (!r.p("language").isEmpty() && !d.getAsJsonArray("languages").contains(Store.el(r.p("language")))) continue;
            if (!r.p("specialty").isEmpty() && !d.getAsJsonArray("specialties").contains(Store.el(r.p("specialty")))) continue;
            if (!search.isEmpty() && !(s(d, "name") + " " + s(d, "city")).toLowerCase().contains(search)) continue;
            JsonObject l = link(r.p("hcp"), s(d, "id"));
            a.add(hcpJson(d, l != null && l.get("is_primary").getAsBoolean()));
        }
        return ok(obj("hcp", a));
    }

    private JsonObject addDoctor(Req r, String patientId) {
        if (store.patient(patientId) == null) return fail(r, 404, "patient", "Unknown patient");
        if (store.doctor(r.p("hcp_id")) == null) return fail(r, 422, "hcp_id", "Unknown doctor.");
        boolean primary = r.p("is_primary").equals("true") || r.p("is_primary").equals("1");
        JsonObject l = link(patientId, r.p("hcp_id"));
        if (l != null && !primary) return fail(r, 422, "hcp_id", "This doctor is already in your list.");
        List<JsonObject> links = store.where("hcp_link", "patient_id", patientId);
        if (links.isEmpty()) primary = true;
        if (primary) {
            for (JsonObject o : links) {
                if (o.get("is_primary").getAsBoolean() && !r.p("cancel_reason").isEmpty())
                    store.insert("hcp_removal", obj("patient_id", patientId, "hcp_id", s(o, "hcp_id"), "reason", r.p("reason").isEmpty() ? "primary changed" : r.p("reason"), "cancel_reason", r.p("cancel_reason"), "created_at", now()));
                o.addProperty("is_primary", false);
            }
        }
        if (l == null) l = store.insert("hcp_link", obj("patient_id", patientId, "hcp_id", r.p("hcp_id"), "is_primary", primary));
        l.addProperty("is_primary", primary);
        return ok(obj("hcp", hcpJson(store.doctor(r.p("hcp_id")), primary)));
    }

    // ---- appointments and slots ----

    private static ZoneId zone(JsonObject d) {
        return ZoneId.of(s(d, "timezone"));
    }

    private ZoneId patientZone(String patientId) {
        String tz = s(store.patient(patientId), "timezone");
        try {
            return tz.isEmpty() ? null : ZoneId.of(tz);
        } catch (Exception e) {
            return null;
        }
    }

    /** The doctor's free 30-minute slots from its hours, in the future, without slots taken by appointments or others' reservations. */
    private List<JsonObject> freeSlots(JsonObject d, String patientId, LocalDate from, LocalDate to, String type, String exceptAppointment) {
        Set<Long> taken = new HashSet<>();
        for (JsonObject ap : store.where("appointment", "hcp_id", s(d, "id")))
            if (!s(ap, "status").equals("cancelled") && !s(ap, "status").equals("declined") && !s(ap, "id").equals(exceptAppointment))
                taken.add(ap.get("date_time").getAsLong());
        for (JsonObject res : store.where("reservation", "hcp_id", s(d, "id")))
            if (!s(res, "patient_id").equals(patientId)) taken.add(res.get("start").getAsLong());
        List<JsonObject> out = new ArrayList<>();
        long now = now();
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            for (JsonElement he : d.getAsJsonArray("hours")) {
                JsonObject h = he.getAsJsonObject();
                if (!h.getAsJsonArray("days").contains(Store.el(day.getDayOfWeek().getValue()))) continue;
                if (type != null && !type.equals(s(h, "type"))) continue;
                LocalTime end = LocalTime.parse(s(h, "to"));
                for (LocalTime t = LocalTime.parse(s(h, "from")); t.isBefore(end); t = t.plusMinutes(30)) {
                    long start = day.atTime(t).atZone(zone(d)).toEpochSecond();
                    if (start > now && !taken.contains(start))
                        out.add(obj("start", start, "end", start + 1800, "length", 30, "type", s(h, "type")));
                }
            }
        }
        out.sort((x, y) -> Long.compare(x.get("start").getAsLong(), y.get("start").getAsLong()));
        return out;
    }

    private boolean slotFree(String hcpId, String patientId, long start, String exceptAppointment) {
        JsonObject d = store.doctor(hcpId);
        if (d == null) return false;
        LocalDate day = Instant.ofEpochSecond(start).atZone(zone(d)).toLocalDate();
        for (JsonObject slot : freeSlots(d, patientId, day, day, null, exceptAppointment)) if (slot.get("start").getAsLong() == start) return true;
        return false;
    }

    private JsonObject daySlots(Req r) {
        JsonObject d = store.doctor(r.p("hcp"));
        if (d == null) return fail(r, 404, "hcp", "Unknown doctor");
        ZoneId pz = patientZone(who(r));
        if (pz == null) pz = zone(d);
        LocalDate date = LocalDate.parse(r.p("date"));
        String type = r.p("appointment_type").equals("1") ? "in-person" : r.p("appointment_type").equals("3") ? "virtual" : null;
        JsonArray morning = new JsonArray(), afternoon = new JsonArray(), evening = new JsonArray();
        for (JsonObject slot : freeSlots(d, who(r), date.minusDays(1), date.plusDays(1), type, "")) {
            ZonedDateTime t = Instant.ofEpochSecond(slot.get("start").getAsLong()).atZone(pz);
            if (!t.toLocalDate().equals(date)) continue;
            JsonObject o = obj("start", s(slot, "start"), "end", s(slot, "end"), "type", s(slot, "type"));
            (t.getHour() < 12 ? morning : t.getHour() < 17 ? afternoon : evening).add(o);
        }
        return ok(obj("slots", obj("morning", morning, "afternoon", afternoon, "evening", evening)));
    }

    /** hcp and patient ids from a members[] array, or from hcp_id / patient_id. */
    private String[] parties(Req r) {
        String hcp = r.p("hcp_id"), patient = r.p("patient_id");
        if (r.j.has("members")) for (JsonElement e : r.j.getAsJsonArray("members")) {
            JsonObject m = e.getAsJsonObject();
            if (s(m, "type").equals("hcp")) hcp = s(m, "id");
            else patient = s(m, "id");
        }
        if (patient.isEmpty()) patient = who(r);
        return new String[]{hcp, patient};
    }

    private JsonObject reserve(Req r) {
        String[] hp = parties(r);
        long start;
        if (r.p("date_string").isEmpty()) start = Long.parseLong(r.p("timestamp"));
        else {
            String hhmm = r.p("start");
            start = LocalDate.parse(r.p("date_string")).atTime(Integer.parseInt(hhmm.substring(0, 2)), Integer.parseInt(hhmm.substring(2, 4)))
                    .atZone(ZoneId.of(r.p("timezone"))).toEpochSecond();
        }
        if (!slotFree(hp[0], hp[1], start, r.p("appointment_id")))
            return fail(r, 422, "timestamp", "This time is no longer available. Please choose another time.");
        for (JsonObject old : store.where("reservation", "patient_id", hp[1])) store.rows("reservation").remove(old);
        JsonObject res = store.insert("reservation", obj("patient_id", hp[1], "hcp_id", hp[0], "start", start, "topic", r.p("topic"), "created_at", now()));
        return ok(obj("reservation", res.deepCopy()));
    }

    private JsonObject createAppointment(Req r) {
        String[] hp = parties(r);
        JsonObject d = store.doctor(hp[0]);
        if (d == null || store.patient(hp[1]) == null) return fail(r, 422, "hcp_id", "Unknown doctor or patient.");
        long start = Long.parseLong(r.p("date_time"));
        if (!slotFree(hp[0], hp[1], start, "")) return fail(r, 422, "date_time", "This time is no longer available. Please choose another time.");
        boolean specialist = s(d, "specialist").equals("1");
        JsonObject ap = store.insert("appointment", obj("patient_id", hp[1], "hcp_id", hp[0], "date_time", start, "type", r.p("type"),
                "topic", r.p("topic"), "timezone", r.p("timezone"), "status", specialist ? "pending" : "scheduled", "owner", "patient",
                "paid", !specialist, "file_id", ids(r, "file_id"), "recording_id", ids(r, "recording_id"), "created_at", now()));
        for (JsonObject res : store.where("reservation", "patient_id", hp[1])) store.rows("reservation").remove(res);
        // Until the patient links a Google Calendar, the answer offers the link that asks for access.
        return ok(obj("appointment", apptJson(ap), "google_calendar", obj("google_token", !s(store.patient(hp[1]), "google_token").isEmpty(),
                "google_auth_url", "https://accounts.google.com/o/oauth2/v2/auth?scope=https://www.googleapis.com/auth/calendar&state=" + s(ap, "id"))));
    }

    private JsonObject editAppointment(Req r, JsonObject ap) {
        if (ap == null) return fail(r, 404, "id", "Unknown appointment");
        String status = r.p("status");
        if (!status.isEmpty()) {
            if (status.equals("accepted")) status = s(store.doctor(s(ap, "hcp_id")), "specialist").equals("1") && !ap.get("paid").getAsBoolean() ? "pending" : "scheduled";
            ap.addProperty("status", status);
            if (!r.p("declined_message").isEmpty()) ap.addProperty("declined_message", r.p("declined_message"));
            return ok(obj("appointment", apptJson(ap)));
        }
        if (!r.p("date_time").isEmpty()) {
            long start = Long.parseLong(r.p("date_time"));
            if (start != ap.get("date_time").getAsLong() && !slotFree(s(ap, "hcp_id"), s(ap, "patient_id"), start, s(ap, "id")))
                return fail(r, 422, "date_time", "This time is no longer available. Please choose another time.");
            ap.addProperty("date_time", start);
        }
        for (String k : new String[]{"topic", "type"}) if (r.j.has(k)) ap.addProperty(k, r.p(k));
        if (r.j.has("hcp_id") && store.doctor(r.p("hcp_id")) != null) ap.addProperty("hcp_id", r.p("hcp_id"));
        if (r.j.has("file_id")) ap.add("file_id", ids(r, "file_id"));
        if (r.j.has("recording_id")) ap.add("recording_id", ids(r, "recording_id"));
        for (JsonObject res : store.where("reservation", "patient_id", s(ap, "patient_id"))) store.rows("reservation").remove(res);
        return ok(obj("appointment", apptJson(ap)));
    }

    private static JsonArray ids(Req r, String key) {
        JsonArray a = new JsonArray();
        if (r.j.get(key) instanceof JsonArray) for (JsonElement e : r.j.getAsJsonArray(key)) a.add(s(e));
        return a;
    }

    private JsonObject apptJson(JsonObject ap) {
        JsonObject o = ap.deepCopy();
        JsonObject d = store.doctor(s(ap, "hcp_id"));
        JsonObject l = link(s(ap, "patient_id"), s(ap, "hcp_id"));
        o.add("hcp", hcpJson(d, l != null && l.get("is_primary").getAsBoolean()));
        boolean hcpOwns = s(ap, "owner").equals("hcp");
        JsonArray members = new JsonArray();
        members.add(obj("type", "hcp", "id", s(ap, "hcp_id"), "name", s(d, "name"), "is_owner", hcpOwns ? "1" : "0"));
        members.add(obj("type", "patient", "id", s(ap, "patient_id"), "name", s(store.patient(s(ap, "patient_id")), "name"), "is_owner", hcpOwns ? "0" : "1"));
        o.add("members", members);
        o.addProperty("avatar_url", "");
        for (String k : new String[]{"file_id", "recording_id"}) {
            List<String> l2 = new ArrayList<>();
            for (JsonElement e : ap.getAsJsonArray(k)) l2.add(s(e));
            o.add(k, l2.isEmpty() ? null : Store.el(String.join(",", l2)));
        }
        return o;
    }

    // ---- chat ----

    /** A room by id or key (h{hcp}p{patient}); a key of a known doctor and patient opens the room. */
    private JsonObject room(String key) {
        JsonObject room = store.byId("chat_room", key);
        if (room == null) room = store.first("chat_room", "name", "room:" + key);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("h(\\d+)p(\\d+)").matcher(key);
        if (room == null && m.matches() && store.doctor(m.group(1)) != null && store.patient(m.group(2)) != null)
            room = store.startChat(m.group(1), m.group(2));
        return room;
    }

    private JsonObject roomJson(JsonObject room) {
        JsonObject d = store.doctor(s(room, "hcp_id")), p = store.patient(s(room, "patient_id"));
        boolean unread = false;
        for (JsonObject m : store.where("chat_message", "room_id", s(room, "id"))) unread |= s(m, "read_status").equals("0");
        JsonArray users = new JsonArray();
        users.add(obj("user_type", "hcp", "user_id", s(d, "id"), "owner", "1", "avatar_url", "", "record", obj("name", s(d, "name"), "availability", s(d, "availability"))));
        users.add(obj("user_type", "patient", "user_id", s(p, "id"), "owner", "0", "avatar_url", "", "record", obj("name", s(p, "name"), "availability", "available")));
        JsonObject o = room.deepCopy();
        o.add("users", users);
        o.addProperty("has_unread", unread);
        return o;
    }

    private JsonObject messages(Req r) {
        JsonObject room = room(r.a.get(0));
        if (room == null) return fail(r, 404, "message", "Unknown chat room");
        List<JsonObject> all = new ArrayList<>(store.where("chat_message", "room_id", s(room, "id")));
        all.sort((x, y) -> Long.compare(Long.parseLong(s(y, "id")), Long.parseLong(s(x, "id"))));
        int per = r.p("per_page").isEmpty() ? 20 : Integer.parseInt(r.p("per_page"));
        int page = r.p("page").isEmpty() ? 1 : Integer.parseInt(r.p("page"));
        JsonArray a = new JsonArray();
        for (int i = (page - 1) * per; i < Math.min(all.size(), page * per); i++) a.add(all.get(i).deepCopy());
        JsonObject out = ok(obj("chat_message", a));
        out.add("metadata", obj("total", all.size(), "pages", (all.size() + per - 1) / per, "page", page, "per_page", per));
        return out;
    }

    // ---- video ----

    private static JsonObject user(JsonObject session, String type) {
        for (JsonElement e : session.getAsJsonArray("users")) if (s(e.getAsJsonObject(), "user_type").equals(type)) return e.getAsJsonObject();
        return null;
    }

    private JsonObject sessionByUid(String uid) {
        for (JsonObject v : store.rows("video_session"))
            for (JsonElement e : v.getAsJsonArray("users")) if (!uid.isEmpty() && s(e.getAsJsonObject(), "uid").equals(uid)) return v;
        return null;
    }

    private static JsonObject sessionJson(JsonObject v) {
        JsonObject o = v.deepCopy();
        for (JsonElement e : o.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (!u.has("id")) u.addProperty("id", s(u, "user_id"));
        }
        return o;
    }

    private JsonObject recordings(Req r) {
        String search = r.p("search").toLowerCase();
        JsonArray a = new JsonArray();
        for (JsonObject v : store.where("video_session", "patient_id", r.p("patient"))) {
            if (s(v, "archive").isEmpty()) continue;
            if (!search.isEmpty() && !v.toString().toLowerCase().contains(search)) continue;
            a.add(sessionJson(v));
        }
        return ok(obj("video_session", a));
    }

    private JsonObject callLog(Req r) {
        String pid = r.p("patient_id");
        ZoneId z = patientZone(pid);
        if (z == null) z = ZoneId.of("UTC");
        long from = r.p("start_date").isEmpty() ? 0 : LocalDate.parse(r.p("start_date")).atStartOfDay(z).toEpochSecond();
        long to = r.p("end_date").isEmpty() ? Long.MAX_VALUE : LocalDate.parse(r.p("end_date")).plusDays(1).atStartOfDay(z).toEpochSecond();
        JsonArray a = new JsonArray();
        long totalSeconds = 0;
        int totalAmount = 0;
        for (JsonObject v : store.where("video_session", "patient_id", pid)) {
            if (!v.has("joined_at") || !v.has("ended_at")) continue;
            long start = v.get("joined_at").getAsLong(), end = v.get("ended_at").getAsLong();
            String name = s(store.doctor(s(v, "hcp_id")), "name");
            if (start < from || start >= to || !name.toLowerCase().contains(r.p("name").toLowerCase())) continue;
            long secs = Math.max(0, end - start);
            totalSeconds += secs;
            totalAmount += v.get("charge").getAsInt();
            a.add(obj("id", s(v, "id"), "hcp_name", name, "call_start_at", String.valueOf(start), "call_end_at", String.valueOf(end),
                    "call_duration", obj("hours", secs / 3600, "minutes", secs % 3600 / 60, "seconds", secs % 60, "call_charge", v.get("charge").getAsInt())));
        }
        String total = String.format("%02d:%02d:%02d", totalSeconds / 3600, totalSeconds % 3600 / 60, totalSeconds % 60);
        return ok(obj("call_history", a, "call_summary", obj("total_call_duration", total, "total_call_amount", totalAmount)));
    }

    // ---- subscriptions, family ----

    private JsonObject planJson(JsonObject plan, String coupon) {
        int amount = plan.get("amount").getAsInt(), price = store.price(plan, coupon);
        boolean applied = Store.coupon(plan, coupon) != null;
        return obj("identifier", s(plan, "identifier"), "name", s(plan, "name"), "amount", price, "amount_formatted", money(price),
                "previous_amount", amount, "previous_amount_formatted", applied ? money(amount) : "null", "coupon_applied", applied,
                "interval_type", s(plan, "interval_type"), "description", s(plan, "description"));
    }

    private static String money(int cents) {
        return String.format("$%d.%02d", cents / 100, cents % 100);
    }

    /** A card (stripeToken) or bank (plaid) payment source from the request, or null when there is none. */
    private static JsonObject source(Req r) {
        boolean bank = r.p("use_plaid").equals("true") || r.p("use_plaid").equals("1");
        String ref = bank ? r.p("plaidAccountId") : r.p("stripeToken");
        if (ref.isEmpty() || bank && r.p("plaidToken").isEmpty()) return null;
        if (!bank) {
            // The card that the billing service made the token from; an unknown token is declined.
            CardParams card = Stripe.cardOf(ref);
            return card == null ? null : obj("object", "card", "last4", card.getLast4(), "exp_month", card.getExpMonth(),
                    "exp_year", card.getExpYear(), "bank_name", "", "token", ref);
        }
        String digits = ref.replaceAll("\\D", "");
        String last4 = digits.length() >= 4 ? digits.substring(digits.length() - 4) : String.format("%4s", digits).replace(' ', '0');
        return obj("object", "bank_account", "last4", last4, "bank_name", "Bank account", "exp_month", 0, "exp_year", 0);
    }

    private JsonObject subscribe(Req r) {
        String pid = r.p("patient");
        JsonObject plan = store.plan(r.p("plan"));
        if (store.patient(pid) == null || plan == null) return fail(r, 422, "message", "Unknown patient or plan.");
        if (!r.p("coupon").isEmpty() && Store.coupon(plan, r.p("coupon")) == null) return fail(r, 200, "message", "The coupon is not valid for this plan.");
        JsonObject source = source(r);
        if (source == null) return fail(r, 200, "message", "Your card was declined.");
        JsonObject sub = store.newSubscription(pid, r.p("plan"), r.p("coupon"));
        sub.add("customer", obj("default_source", source));
        return ok(obj("subscription", sub.deepCopy()));
    }

    private List<String> family(String pid) {
        List<String> ids = new ArrayList<>();
        ids.add(pid);
        for (JsonObject i : store.where("invite", "parent_patient_id", pid)) if (!s(i, "patient_id").isEmpty()) ids.add(s(i, "patient_id"));
        return ids;
    }

    private List<JsonObject> unpaidCalls(String pid) {
        List<JsonObject> out = new ArrayList<>();
        for (String id : family(pid))
            for (JsonObject v : store.where("video_session", "patient_id", id))
                if (v.get("charge").getAsInt() > 0 && !v.get("paid").getAsBoolean()) out.add(v);
        return out;
    }

    /** The charges in whole dollars, as the app shows them; total_amount is the plan's price (kept in cents) plus the calls. */
    private JsonObject paymentDetails(Req r) {
        String pid = r.p("patient");
        JsonObject sub = store.subscriptionOf(pid);
        JsonObject plan = sub == null ? null : store.plan(s(sub, "stripe_plan"));
        int total = plan == null ? 0 : store.price(plan, s(sub, "coupon")), calls = 0;
        JsonArray history = new JsonArray();
        for (String id : family(pid)) {
            JsonArray log = new JsonArray();
            for (JsonObject v : store.where("video_session", "patient_id", id)) {
                if (v.get("charge").getAsInt() == 0) continue;
                calls += v.get("charge").getAsInt();
                log.add(obj("id", s(v, "id"), "call_duration", obj("call_charge", v.get("charge").getAsInt())));
            }
            if (log.size() > 0) history.add(obj("patient_name", s(store.patient(id), "name"), "call_log", log));
        }
        return ok(obj("total_amount", total / 100 + calls, "total_call_amount", calls, "adjusted_amount", 0, "total_family_members", family(pid).size(),
                "call_history", history));
    }

    private JsonObject pendingCharges(String pid) {
        JsonArray details = new JsonArray();
        int total = 0;
        JsonObject sub = store.subscriptionOf(pid);
        JsonObject plan = sub == null ? null : store.plan(s(sub, "stripe_plan"));
        for (JsonObject v : unpaidCalls(pid)) {
            total += v.get("charge").getAsInt();
            details.add(obj("patient_name", s(store.patient(s(v, "patient_id")), "name"), "hcp_id", Integer.parseInt(s(v, "hcp_id")),
                    "hcp_name", s(store.doctor(s(v, "hcp_id")), "name"), "amount", v.get("charge").getAsInt(), "plan_name", s(plan, "name"),
                    "call_date", String.valueOf(v.get("timestamp").getAsLong())));
        }
        return ok(obj("pending_charges", obj("total_amount", total, "call_details", details)));
    }

    private JsonObject familyJson(JsonObject i) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : i.entrySet()) o.addProperty(e.getKey(), s(e.getValue()));
        if (s(i, "patient_id").isEmpty()) o.add("patient_id", null);
        try {
            o.addProperty("age", String.valueOf(Period.between(LocalDate.parse(s(i, "dob")), LocalDate.now()).getYears()));
        } catch (Exception e) {
            o.addProperty("age", "");
        }
        return o;
    }

    /** Creates (row == null) or edits a family invite; insurance is "1" for an insurance invite. */
    private JsonObject invite(Req r, JsonObject row, String insurance) {
        String parent = r.p("parent_patient_id"), email = r.p("email").trim();
        boolean kid = r.p("is_kid").equals("1") || r.p("is_kid").equals("true");
        if (!kid && (email.isEmpty() || !email.contains("@"))) return fail(r, 422, "email", "A valid email is required.");
        if (!email.isEmpty() && email.equalsIgnoreCase(s(store.patient(parent), "email"))) return fail(r, 422, "email", "You can not invite yourself.");
        for (JsonObject i : store.where("invite", "parent_patient_id", parent))
            if (i != row && !email.isEmpty() && s(i, "email").equalsIgnoreCase(email)) return fail(r, 422, "email", "This email has already been invited.");
        if (row == null) row = store.insert("invite", obj("parent_patient_id", parent, "token", store.newToken(), "patient_id", "", "is_kid", kid ? "1" : "0",
                "is_parent_policy", "0", "is_parent_cc", "0", "is_insurance", insurance.isEmpty() ? "0" : insurance, "relationship", "", "relationship_name", "", "dob", ""));
        row.addProperty("email", email);
        row.addProperty("name", r.p("name"));
        for (String k : new String[]{"is_parent_policy", "is_parent_cc", "is_insurance", "subscription_id"}) if (!r.p(k).isEmpty()) row.addProperty(k, r.p(k));
        if (!r.p("relationship").isEmpty()) {
            row.addProperty("relationship", r.p("relationship"));
            row.addProperty("relationship_name", s(store.seedById("relationships", r.p("relationship")), "name"));
        }
        if (!r.p("dob").isEmpty()) row.addProperty("dob", LocalDate.parse(r.p("dob"), DateTimeFormatter.ofPattern("MM/dd/yyyy")).toString());
        row.addProperty("sent_at", String.valueOf(now()));
        return ok(obj("invite", familyJson(row)));
    }

    private void unlinkMember(JsonObject invite, String reason) {
        store.rows("invite").remove(invite);
        store.insert("dissociation", obj("invite", invite.deepCopy(), "reason", reason, "created_at", now()));
        JsonObject member = store.patient(s(invite, "patient_id"));
        if (member != null && !s(member, "is_kid").equals("1")) member.remove("parent_id");
    }

    // ---- policies, history ----

    private JsonObject policyJson(JsonObject po) {
        JsonObject o = po.deepCopy();
        JsonArray cards = new JsonArray();
        if (po.get("insurance_card") instanceof JsonArray) for (JsonElement e : po.getAsJsonArray("insurance_card"))
            cards.add(obj("id", s(e), "name", s(store.byId("file", s(e)), "name")));
        o.add("insurance_cards", cards);
        String name = s(po, "other_provider");
        for (JsonElement e : store.seed.getAsJsonArray("payers"))
            if (s(e.getAsJsonObject(), "payer_code").equals(s(po, "provider"))) name = s(e.getAsJsonObject(), "name");
        o.addProperty("provider_name", name);
        return o;
    }

    private JsonObject savePolicy(Req r, JsonObject po) {
        if (r.p("provider").isEmpty() || r.p("number").isEmpty() && po == null) {
            r.status = 200;
            return obj("result", "error", "data", obj("policy", obj("message", "The insurance provider and number are required."),
                    "errors", obj("provider", "The insurance provider and number are required.")));
        }
        if (po == null) po = store.insert("policy", obj("patient_id", r.p("patient_id"), "is_primary", "0"));
        for (String k : r.j.keySet()) if (!k.equals("id") && !k.equals("policy_id")) po.add(k, k.equals("insurance_card") ? r.j.get(k).deepCopy() : Store.el(r.p(k)));
        return ok(obj("policy", policyJson(po)));
    }

    private JsonObject saveHistory(Req r, JsonObject m) {
        for (String k : r.j.keySet()) if (!k.equals("id")) m.add(k, r.j.get(k).isJsonArray() ? r.j.get(k).deepCopy() : Store.el(r.p(k)));
        for (String k : new String[]{"doctors_notes", "labs", "images", "misc"}) if (!m.has(k)) m.add(k, new JsonArray());
        return ok(obj("medical_history", m.deepCopy()));
    }

    // ---- vitals ----

    private JsonObject vitals(Req r) {
        ZoneId z = r.p("timezone").isEmpty() ? ZoneId.of("UTC") : ZoneId.of(r.p("timezone"));
        long from = r.p("from").isEmpty() ? 0 : LocalDate.parse(r.p("from")).atStartOfDay(z).toEpochSecond();
        long to = r.p("to").isEmpty() ? Long.MAX_VALUE : LocalDate.parse(r.p("to")).plusDays(1).atStartOfDay(z).toEpochSecond();
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject v : store.where("vital", "patient_id", r.p("patient"))) {
            long t = v.get("date_time").getAsLong();
            if (t >= from && t < to) l.add(v);
        }
        l.sort((x, y) -> Long.compare(y.get("date_time").getAsLong(), x.get("date_time").getAsLong()));
        JsonArray a = new JsonArray();
        for (JsonObject v : l) a.add(v.deepCopy());
        return ok(obj("blood_pressure", a));
    }

    /** Adds a reading from the request (form or JSON); out-of-range values answer 422 with data.errors per field. */
    private JsonObject addVital(Req r, JsonObject json) {
        int[][] range = {{40, 300}, {20, 200}, {20, 250}};
        String[] keys = {"systolic", "diastolic", "heart_rate"};
        JsonObject errors = new JsonObject();
        int[] values = new int[3];
        for (int i = 0; i < 3; i++) {
            try {
                values[i] = (int) Double.parseDouble(r.p(keys[i]));
                if (values[i] < range[i][0] || values[i] > range[i][1]) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                errors.addProperty(keys[i], "The " + keys[i].replace('_', ' ') + " must be between " + range[i][0] + " and " + range[i][1] + ".");
            }
        }
        if (errors.size() > 0) {
            r.status = 422;
            return obj("result", "error", "data", obj("errors", errors));
        }
        String pid = r.p("patient_id").isEmpty() ? who(r) : r.p("patient_id");
        long t = r.p("date_time").isEmpty() ? now() : (long) Double.parseDouble(r.p("date_time"));
        JsonObject v = obj("patient_id", pid, "systolic", values[0], "diastolic", values[1], "heart_rate", values[2], "date_time", t,
                "source", r.p("source").isEmpty() ? "app" : r.p("source"));
        for (String k : new String[]{"tags", "measured_arm", "body_position", "notes", "oxygen", "temperature"}) if (!r.p(k).isEmpty()) v.addProperty(k, r.p(k));
        return ok(obj("blood_pressure", store.insert("vital", v).deepCopy()));
    }

    private JsonObject alerts(Req r) {
        JsonObject t = store.seed.getAsJsonObject("thresholds");
        JsonArray a = new JsonArray();
        List<JsonObject> l = new ArrayList<>(store.where("vital", "patient_id", r.p("patient")));
        l.sort((x, y) -> Long.compare(y.get("date_time").getAsLong(), x.get("date_time").getAsLong()));
        for (JsonObject v : l)
            for (String f : new String[]{"systolic", "diastolic", "heart_rate"}) {
                int value = v.get(f).getAsInt(), min = t.get("min_" + f).getAsInt(), max = t.get("max_" + f).getAsInt();
                if (value < min || value > max)
                    a.add(obj("field", f, "value", value, "min_value", min, "max_value", max, "source", s(v, "source"),
                            "entry", obj("id", s(v, "id"), "systolic", v.get("systolic"), "diastolic", v.get("diastolic"), "heart_rate", v.get("heart_rate"), "date_time", v.get("date_time"))));
            }
        return ok(obj("blood_pressure_alert", a));
    }

    // ---- files, hospital ----

    private String blobUrl(String fileId) {
        return url() + "blob/" + fileId;
    }

    private JsonObject fileJson(JsonObject f) {
        if (f == null) return new JsonObject();
        JsonObject o = f.deepCopy();
        o.addProperty("url", blobUrl(s(f, "id")));
        return o;
    }

    private JsonObject downloadData(String pid) {
        StringBuilder sb = new StringBuilder("Notes and reports of " + s(store.patient(pid), "name") + "\n\nDoctor notes\n");
        for (JsonObject n : store.where("note", "patient_id", pid)) sb.append("- ").append(s(n, "hcp_name")).append(": ").append(s(n, "note")).append('\n');
        sb.append("\nBlood pressure readings\n");
        for (JsonObject v : store.where("vital", "patient_id", pid))
            sb.append("- ").append(Instant.ofEpochSecond(v.get("date_time").getAsLong())).append(": ")
                    .append(s(v, "systolic")).append('/').append(s(v, "diastolic")).append(", pulse ").append(s(v, "heart_rate")).append('\n');
        sb.append("\nIssue reports\n");
        for (JsonObject i : store.where("issue_report", "user_id", pid)) sb.append("- ").append(s(i, "summary")).append('\n');
        JsonObject f = store.addFile(pid, "notes-and-reports.txt", "text/plain", sb.toString().getBytes(StandardCharsets.UTF_8));
        f.addProperty("is_temp", "true");
        return ok(obj("url", blobUrl(s(f, "id"))));
    }

    private JsonObject hospital(String pid) {
        JsonObject hp = store.first("hospital_patient", "patient_id", pid);
        JsonObject p = store.patient(pid);
        if (hp == null || p == null) return ok(obj("hcps", new JsonArray(), "hospital_patient_details", null));
        String age = "";
        try {
            age = String.valueOf(Period.between(LocalDate.parse(s(p, "date_of_birth")), LocalDate.now()).getYears());
        } catch (Exception ignored) {
        }
        JsonArray hcps = new JsonArray();
        for (JsonElement e : hp.getAsJsonArray("hcps")) {
            JsonObject d = store.doctor(s(e));
            hcps.add(obj("hcp_hospital_patient_id", s(hp, "hospital_id") + "-" + s(d, "id"), "id", pid, "hcp_id", s(d, "id"), "name", s(p, "name"),
                    "email", s(p, "email"), "age", age, "hcp_name", s(d, "name"), "hcp_email", s(d, "email"), "hospital_id", s(hp, "hospital_id"),
                    "hospital_name", s(hp, "hospital_name"), "appointment_name", s(hp, "appointment_name")));
        }
        return ok(obj("hcps", hcps, "hospital_patient_details", obj("name", s(p, "name"), "email", s(p, "email"), "hospital_name", s(hp, "hospital_name"),
                "gender", s(p, "sex"), "age", age, "room", s(hp, "room"), "floor", s(hp, "floor"), "bed", s(hp, "bed"))));
    }
}
