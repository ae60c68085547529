/*
 * Stand-in for the app's backend API: the in-memory data behind ApiServer. Rows are gson JsonObjects
 * in named tables (patient, hcp_link, appointment, reservation, chat_room, chat_message, video_session,
 * waiting_room, subscription, invoice, invite, policy, medical_history, medical_auth, vital, file, note,
 * hospital_patient, hospital_doc, issue_report, device, ...). Reference data comes from seed.json.
 * Tests read what the app wrote through rows/byId/where/first and play the other side (staff) with
 * the methods at the end.
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Store {
    public final JsonObject seed;
    public final Map<String, List<JsonObject>> tables = new HashMap<>();
    public final Map<String, byte[]> blobs = new HashMap<>();      // file id -> bytes
    public final Map<String, String> passwords = new HashMap<>();  // patient id -> password
    public final Map<String, String> tokens = new HashMap<>();     // bearer token -> patient id ("" = anonymous)
    public final Map<String, String> otps = new HashMap<>();       // patient id -> last OTP sent
    private int nextId = 100;

    public Store() {
        seed = JsonParser.parseReader(new InputStreamReader(Store.class.getResourceAsStream("/apiserver/seed.json"),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("patients")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            passwords.put(s(p, "id"), s(p.remove("password")));
            rows("patient").add(p);
        }
        for (JsonElement e : seed.getAsJsonArray("hospital_patients")) rows("hospital_patient").add(e.getAsJsonObject().deepCopy());
    }

    // ---- generic access ----

    public synchronized List<JsonObject> rows(String table) {
        return tables.computeIfAbsent(table, k -> new ArrayList<>());
    }

    public synchronized List<JsonObject> where(String table, String key, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : rows(table)) if (s(r, key).equals(value)) out.add(r);
        return out;
    }

    public synchronized JsonObject first(String table, String key, String value) {
        List<JsonObject> l = where(table, key, value);
        return l.isEmpty() ? null : l.get(0);
    }

    public JsonObject byId(String table, String id) {
        return first(table, "id", id);
    }

    public synchronized JsonObject insert(String table, JsonObject row) {
        if (!row.has("id")) row.addProperty("id", newId());
        rows(table).add(row);
        return row;
    }

    public synchronized String newId() {
        return String.valueOf(nextId++);
    }

    public String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public JsonObject seedById(String list, String id) {
        for (JsonElement e : seed.getAsJsonArray(list)) if (s(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    public JsonObject doctor(String id) {
        return seedById("doctors", id);
    }

    public JsonObject plan(String identifier) {
        for (JsonElement e : seed.getAsJsonArray("plans")) if (s(e.getAsJsonObject(), "identifier").equals(identifier)) return e.getAsJsonObject();
        return null;
    }

    public JsonObject patient(String id) {
        return byId("patient", id);
    }

    public synchronized JsonObject patientByEmail(String email) {
        for (JsonObject p : rows("patient")) if (s(p, "email").equalsIgnoreCase(email.trim())) return p;
        return null;
    }

    /** The active (not canceled, not expired) subscription of a patient, or null: every account starts without one. */
    public synchronized JsonObject subscriptionOf(String patientId) {
        long now = now();
        for (JsonObject sub : where("subscription", "patient_id", patientId))
            if (!s(sub, "stripe_status").equals("canceled") && sub.get("expires_at").getAsLong() >= now) return sub;
        return null;
    }

    // ---- the other side, for tests ----

    /** Gives an account a plan, as a completed purchase with a card on file. */
    public synchronized JsonObject givePlan(String patientId, String planIdentifier) {
        JsonObject sub = newSubscription(patientId, planIdentifier, "");
        sub.add("customer", obj("default_source", obj("object", "card", "last4", "1111", "exp_month", 12, "exp_year", 2030, "bank_name", "")));
        return sub;
    }

    synchronized JsonObject newSubscription(String patientId, String planIdentifier, String coupon) {
        for (JsonObject old : where("subscription", "patient_id", patientId)) old.addProperty("stripe_status", "canceled");
        JsonObject sub = insert("subscription", obj("patient_id", patientId, "stripe_plan", planIdentifier, "stripe_status", "active",
                "created_at", now(), "expires_at", now() + 30L * 86400, "canceled_at", null, "coupon", coupon));
        JsonObject plan = plan(planIdentifier);
        insert("invoice", obj("patient_id", patientId, "amount", plan == null ? 0 : price(plan, coupon), "created", now(),
                "description", (plan == null ? planIdentifier : s(plan, "name")) + " subscription"));
        return sub;
    }

    /** Makes an account a hospital patient with the seed's hospital record (a copy of the first one). */
    public synchronized JsonObject makeHospitalPatient(String patientId) {
        patient(patientId).addProperty("hospital_patient", "1");
        JsonObject hp = first("hospital_patient", "patient_id", patientId);
        if (hp == null) {
            hp = seed.getAsJsonArray("hospital_patients").get(0).getAsJsonObject().deepCopy();
            hp.addProperty("patient_id", patientId);
            rows("hospital_patient").add(hp);
        }
        return hp;
    }

    /** Adds a kid account under a parent; it comes back in the parent's login kid_list. */
    public synchronized JsonObject addKid(String parentId, String firstName, String lastName, String dateOfBirth) {
        JsonObject parent = patient(parentId);
        JsonObject kid = parent.deepCopy();
        for (String k : new String[]{"id", "email", "deleted_at", "restored_at", "hospital_patient"}) kid.remove(k);
        kid.addProperty("id", newId());
        kid.addProperty("first_name", firstName);
        kid.addProperty("last_name", lastName);
        kid.addProperty("name", firstName + " " + lastName);
        kid.addProperty("email", "");
        kid.addProperty("date_of_birth", dateOfBirth);
        kid.addProperty("hospital_patient", "0");
        kid.addProperty("parent_id", parentId);
        kid.addProperty("is_kid", "1");
        rows("patient").add(kid);
        insert("invite", obj("parent_patient_id", parentId, "email", "", "name", s(kid, "name"), "is_kid", "1", "token", newToken(),
                "patient_id", s(kid, "id"), "relationship", "2", "relationship_name", "Child", "dob", dateOfBirth,
                "is_parent_policy", "0", "is_parent_cc", "0", "is_insurance", "0"));
        return kid;
    }

    /** Staff starts a video call with a patient: a session with a pending invite for the patient. */
    public synchronized JsonObject startCall(String hcpId, String patientId) {
        JsonObject d = doctor(hcpId), p = patient(patientId);
        JsonArray users = new JsonArray();
        users.add(obj("user_id", hcpId, "user_type", "hcp", "type", "hcp", "is_caller", "1", "uid", newToken(), "invite_token", newToken(),
                "token", newToken(), "name", s(d, "name"), "status", "joined", "record", obj("name", s(d, "name"))));
        users.add(obj("user_id", patientId, "user_type", "patient", "type", "patient", "is_caller", "0", "uid", newToken(), "invite_token", newToken(),
                "token", newToken(), "name", s(p, "name"), "status", "pending", "record", obj("name", s(p, "name"))));
        return insert("video_session", obj("room", "room:h" + hcpId + "p" + patientId, "session_id", "session-" + newToken(), "timestamp", now(),
                "patient_id", patientId, "hcp_id", hcpId, "ended", false, "archive", "", "thumbnail", "", "tags", new JsonArray(),
                "charge", 0, "paid", false, "users", users));
    }

    /** Staff ends a call; a charge in whole dollars, as the app shows charges (0 for none), is billed to the patient. */
    public synchronized void endCall(String sessionId, int charge) {
        JsonObject v = byId("video_session", sessionId);
        v.addProperty("ended", true);
        v.addProperty("ended_at", now());
        v.addProperty("charge", charge);
        for (JsonElement u : v.getAsJsonArray("users")) if (s(u.getAsJsonObject(), "user_type").equals("hcp")) u.getAsJsonObject().addProperty("status", "left");
    }

    /** Staff opens (or finds) the chat room between a doctor and a patient. */
    public synchronized JsonObject startChat(String hcpId, String patientId) {
        JsonObject room = first("chat_room", "name", "room:h" + hcpId + "p" + patientId);
        if (room == null) room = insert("chat_room", obj("name", "room:h" + hcpId + "p" + patientId, "hcp_id", hcpId, "patient_id", patientId, "updated_at", now()));
        return room;
    }

    /** A doctor posts a message in the room with a patient; it is unread for the patient. */
    public synchronized JsonObject staffMessage(String hcpId, String patientId, String text) {
        JsonObject room = startChat(hcpId, patientId);
        room.addProperty("updated_at", now());
        return insert("chat_message", obj("room_id", s(room, "id"), "type", "message", "timestamp", now(), "value", text, "file_id", "",
                "user_name", s(doctor(hcpId), "name"), "user_type", "hcp", "user_id", hcpId, "read_status", "0", "active", 1));
    }

    /** A doctor schedules an appointment that the patient must accept or decline. */
    public synchronized JsonObject staffAppointment(String hcpId, String patientId, long dateTime, String type, String topic) {
        return insert("appointment", obj("patient_id", patientId, "hcp_id", hcpId, "date_time", dateTime, "type", type, "topic", topic,
                "status", "pending", "owner", "hcp", "paid", false, "file_id", new JsonArray(), "recording_id", new JsonArray()));
    }

    /** A doctor's note for a patient (patient/{id}/notes). */
    public synchronized JsonObject addNote(String hcpId, String patientId, String text) {
        return insert("note", obj("patient_id", patientId, "hcp_id", hcpId, "hcp_name", s(doctor(hcpId), "name"), "note", text, "created_at", String.valueOf(now())));
    }

    /** A hospital document for a patient: type 0 = upload (notes screen), 1 = pathology, 2 = labs, 3 = images. */
    public synchronized JsonObject addHospitalDocument(String patientId, int type, String name, byte[] bytes) {
        JsonObject f = addFile(patientId, name, "application/octet-stream", bytes);
        return insert("hospital_doc", obj("patient_id", patientId, "file_id", s(f, "id"), "file_type", type == 0 ? "upload" : "document",
                "type", String.valueOf(type), "name", name, "created_at", String.valueOf(now())));
    }

    public synchronized JsonObject addFile(String patientId, String name, String mime, byte[] bytes) {
        JsonObject f = insert("file", obj("patient_id", patientId, "name", name, "mime", mime, "size", bytes.length, "created_at", String.valueOf(now())));
        blobs.put(s(f, "id"), bytes);
        return f;
    }

    // ---- helpers ----

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Price in cents of a plan with a coupon (no discount when the coupon is not the plan's). */
    int price(JsonObject plan, String coupon) {
        int amount = plan.get("amount").getAsInt();
        JsonObject c = coupon(plan, coupon);
        return c == null ? amount : amount * (100 - c.get("percent_off").getAsInt()) / 100;
    }

    static JsonObject coupon(JsonObject plan, String code) {
        for (JsonElement e : plan.getAsJsonArray("coupons")) if (s(e.getAsJsonObject(), "code").equalsIgnoreCase(code)) return e.getAsJsonObject();
        return null;
    }

    public static String s(JsonObject o, String k) {
        return o == null ? "" : s(o.get(k));
    }

    static String s(JsonElement e) {
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** Builds an object from key, value pairs (String, Number, Boolean, JsonElement or null). */
    public static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
        return o;
    }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new com.google.gson.JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new com.google.gson.JsonPrimitive((Boolean) v);
        return new com.google.gson.JsonPrimitive(v.toString());
    }

    static JsonArray arr(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        for (JsonObject o : l) a.add(o);
        return a;
    }
}
