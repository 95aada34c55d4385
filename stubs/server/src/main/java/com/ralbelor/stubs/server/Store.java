// Stand-in: part of the replacement of the app's server, for runs and tests on this machine.
// The in-memory data, loaded from the seed JSON, with the lookups and changes the handlers need.
package com.ralbelor.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.security.KeyPair;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.mindrot.jbcrypt.BCrypt;

final class Store {
    /** Keys of the calendar event the app reads and writes (EditEventActivity's fields). */
    static final String[] EVENT_KEYS = {"event_name", "event_type", "event_start_date", "event_start_time",
        "event_end_date", "event_end_time", "event_location", "event_description", "event_colors",
        "event_reminder_minutes", "timezone", "event_reminder_method"};
    /** Questionnaire keys that steer this server only; they are not sent to the app. */
    static final String[] SERVER_FLAGS = {"invoice", "reward", "next_page_url", "facilities_reply"};
    private static final Pattern SIGNING_ID = Pattern.compile("\\(([^()/]*)/(\\d+)\\) <");

    final List<JsonObject> orgs, groups, facilities, roles, users, invites, questionnaires, patients, cases,
            tasks, events, notifications, hePatients, series, messages;
    final List<JsonObject> invoices = new ArrayList<>(), rewards = new ArrayList<>(), dispensations = new ArrayList<>(),
            subscriptions = new ArrayList<>(), passwordRequests = new ArrayList<>();
    final JsonObject resources, files, site;
    /** Verification codes issued, by phone digits or lower-case email. */
    final Map<String, String> codes = new LinkedHashMap<>();
    final Set<String> verified = new HashSet<>();
    /** Web page sessions: cookie value to user id. */
    final Map<String, Integer> sessions = new HashMap<>();
    private final String keySeed;
    private KeyPair serverKeys;
    private final Map<Integer, KeyPair> userKeys = new HashMap<>();

    Store(Reader seedJson) {
        JsonObject seed = JsonParser.parseReader(seedJson).getAsJsonObject();
        keySeed = seed.has("key_seed") ? seed.get("key_seed").getAsString() : "stand-in";
        orgs = list(seed, "organisations");
        groups = list(seed, "groups");
        facilities = list(seed, "facilities");
        roles = list(seed, "roles");
        users = list(seed, "users");
        invites = list(seed, "invites");
        questionnaires = list(seed, "questionnaires");
        patients = list(seed, "patients");
        cases = list(seed, "cases");
        tasks = list(seed, "tasks");
        events = list(seed, "events");
        notifications = list(seed, "notifications");
        hePatients = list(seed, "he_patients");
        series = list(seed, "series");
        messages = list(seed, "messages");
        resources = seed.has("resources") ? seed.getAsJsonObject("resources") : new JsonObject();
        files = seed.has("files") ? seed.getAsJsonObject("files") : new JsonObject();
        site = seed.has("site") ? seed.getAsJsonObject("site") : new JsonObject();
        for (JsonObject u : users) {
            setPassword(u, str(u, "password"));
            u.remove("password");
            if (str(u, "access_token") == null) {
                u.addProperty("access_token", Crypto.randomHex(16));
            }
            if (str(u, "name") == null) {
                u.addProperty("name", fullName(u));
            }
        }
        for (List<JsonObject> l : List.of(patients, cases, tasks, events, notifications, messages, hePatients)) {
            for (JsonObject o : l) {
                normaliseTimes(o, "created_at", "updated_at");
            }
        }
        for (JsonObject c : cases) {
            if (!c.has("case_uuid")) {
                c.addProperty("case_uuid", UUID.randomUUID().toString());
            }
            if (!c.has("answers")) {
                JsonObject answers = new JsonObject();
                answers.add("questions", c.has("questions") ? c.get("questions").deepCopy() : new JsonArray());
                answers.addProperty("case_id", num(c, "id"));
                answers.addProperty("requester", num(c, "user_id"));
                answers.addProperty("patient_id", nz(str(find(patients, "id", str(c, "patient_id")), "identifier")));
                answers.addProperty("facility_id", num(c, "facility_id"));
                answers.addProperty("procedure_id", num(c, "questionnaire_id"));
                JsonObject extra = new JsonObject();
                if (num(c, "table_id") > 0) {
                    extra.addProperty("table_id", num(c, "table_id"));
                    extra.addProperty("question_id", num(c, "question_id"));
                }
                answers.add("extra_fields", extra);
                c.add("answers", answers);
            }
        }
        for (JsonObject p : hePatients) {
            objects(p.getAsJsonArray("prescriptions")).forEach(rx -> normaliseTimes(rx, "created_at"));
        }
        treatments(null).forEach(t -> normaliseTimes(t[2], "deliver_by", "updated_at"));
    }

    // ---- JSON helpers ----

    static List<JsonObject> list(JsonObject seed, String key) {
        return seed.has(key) ? objects(seed.getAsJsonArray(key)) : new ArrayList<>();
    }

    static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> out = new ArrayList<>();
        if (array != null) {
            for (JsonElement e : array) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long num(JsonObject o, String key) {
        try {
            String s = str(o, key);
            return s == null || s.isBlank() ? 0 : (long) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean bool(JsonObject o, String key) {
        String s = str(o, key);
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    static List<Integer> ids(JsonObject o, String key) {
        List<Integer> out = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) {
            o.getAsJsonArray(key).forEach(e -> out.add(e.getAsInt()));
        }
        return out;
    }

    static boolean empty(String s) {
        return s == null || s.isBlank();
    }

    static String fullName(JsonObject o) {
        String name = (nz(str(o, "given_name")) + " " + nz(str(o, "surname"))).trim();
        return name.isEmpty() ? nz(str(o, "username")) : name;
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static JsonObject find(List<JsonObject> list, String key, String value) {
        if (value == null) {
            return null;
        }
        for (JsonObject o : list) {
            if (value.equalsIgnoreCase(str(o, key))) {
                return o;
            }
        }
        return null;
    }

    static long nextId(List<JsonObject> list) {
        long max = 0;
        for (JsonObject o : list) {
            max = Math.max(max, num(o, "id"));
        }
        return max + 1;
    }

    static <T> List<T> page(List<T> all, int page, int limit) {
        if (limit <= 0) {
            return all;
        }
        long from = (long) (Math.max(page, 1) - 1) * limit;
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList((int) from, (int) Math.min(all.size(), from + limit)));
    }

    // ---- times: kept as UTC "yyyy-MM-dd'T'HH:mm:ss.SSS+0000", which every parser of the app reads ----

    static String format(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static String now() {
        return format(System.currentTimeMillis());
    }

    /** Parses the date/time texts the app sends or the seed holds; no zone means UTC; -1 if unreadable. */
    static long parseTime(String text) {
        if (empty(text)) {
            return -1;
        }
        String s = text.trim();
        if (s.matches("\\d{4}-\\d{2}-\\d{2}")) {
            s += "T00:00:00Z";
        }
        s = s.replaceFirst("^(\\d{4}-\\d{2}-\\d{2})[ T]", "$1T");
        s = s.replaceFirst(" (\\d{2}:?\\d{2})$", "+$1");
        s = s.replaceFirst("([+-]\\d{2})(\\d{2})$", "$1:$2");
        if (!s.matches(".*(Z|[+-]\\d{2}:\\d{2})$")) {
            s += "Z";
        }
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static void normaliseTimes(JsonObject o, String... keys) {
        for (String k : keys) {
            long t = parseTime(str(o, k));
            if (t >= 0) {
                o.addProperty(k, format(t));
            }
        }
    }

    /** Items whose updated_at is after the given time text (all of them when the text is empty). */
    static List<JsonObject> changedSince(List<JsonObject> list, String since) {
        long from = parseTime(since);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) {
            if (from < 0 || parseTime(str(o, "updated_at")) > from) {
                out.add(o);
            }
        }
        return out;
    }

    static List<JsonObject> byId(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>(list);
        out.sort(Comparator.comparingLong(o -> num(o, "id")));
        return out;
    }

    // ---- users, keys and sign-in ----

    void setPassword(JsonObject user, String plain) {
        user.addProperty("password_hash", BCrypt.hashpw(plain, BCrypt.gensalt(8)));
    }

    static boolean checkPassword(JsonObject user, String plain) {
        try {
            return plain != null && BCrypt.checkpw(plain, str(user, "password_hash"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    JsonObject user(long id) {
        return find(users, "id", String.valueOf(id));
    }

    JsonObject userByToken(String token) {
        return empty(token) ? null : find(users, "access_token", token);
    }

    JsonObject userByNameOrEmail(String name) {
        if (empty(name)) {
            return null;
        }
        JsonObject u = find(users, "username", name.trim());
        return u != null ? u : find(users, "email", name.trim());
    }

    /** By password, or by the temporary password last issued at a sign-in by google_id (the app then uses it). */
    JsonObject login(String name, String password) {
        JsonObject u = userByNameOrEmail(name);
        return u != null && (checkPassword(u, password) || usesTemporaryPassword(u, password)) ? u : null;
    }

    static boolean usesTemporaryPassword(JsonObject user, String password) {
        return password != null && password.equals(str(user, "temporary_password"));
    }

    /** The user a package's signing id names: "name (username/userId) <email>". */
    JsonObject userBySigningId(String signingId) {
        Matcher m = SIGNING_ID.matcher(signingId);
        if (!m.find()) {
            return null;
        }
        JsonObject u = user(Long.parseLong(m.group(2)));
        return u != null && m.group(1).equalsIgnoreCase(str(u, "username")) ? u : null;
    }

    PublicKey signerKey(String signingId) {
        JsonObject u = userBySigningId(signingId);
        return u == null ? null : userKeys(u).getPublic();
    }

    KeyPair serverKeys() {
        if (serverKeys == null) {
            serverKeys = Crypto.keyPair(keySeed + ":server");
        }
        return serverKeys;
    }

    KeyPair userKeys(JsonObject user) {
        return userKeys.computeIfAbsent((int) num(user, "id"), id -> Crypto.keyPair(keySeed + ":user:" + id));
    }

    // ---- organisation data ----

    JsonObject org(String identifier) {
        return find(orgs, "identifier", identifier);
    }

    JsonObject facility(long id) {
        return find(facilities, "id", String.valueOf(id));
    }

    JsonObject questionnaire(long id) {
        return find(questionnaires, "id", String.valueOf(id));
    }

    /** {"id":"name",...} of the user's groups, facilities or roles. */
    JsonObject names(JsonObject user, String key, List<JsonObject> from) {
        JsonObject out = new JsonObject();
        for (int id : ids(user, key)) {
            JsonObject o = find(from, "id", String.valueOf(id));
            if (o != null) {
                out.addProperty(String.valueOf(id), str(o, "name"));
            }
        }
        return out;
    }

    Set<Long> facilityIds(JsonObject user) {
        Set<Long> out = new HashSet<>();
        ids(user, "facilities").forEach(i -> out.add(i.longValue()));
        return out;
    }

    // ---- patients and cases ----

    JsonObject patient(String idOrIdentifier) {
        if (empty(idOrIdentifier)) {
            return null;
        }
        JsonObject p = find(patients, "identifier", idOrIdentifier.trim());
        return p != null ? p : find(patients, "id", idOrIdentifier.trim());
    }

    JsonObject caseById(long id) {
        return find(cases, "id", String.valueOf(id));
    }

    List<JsonObject> visiblePatients(Set<Long> facilityIds) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : patients) {
            if (facilityIds.contains(num(p, "facility_id"))) {
                out.add(p);
            }
        }
        return byId(out);
    }

    boolean canSee(JsonObject user, JsonObject c) {
        return num(c, "user_id") == num(user, "id") || facilityIds(user).contains(num(c, "facility_id"));
    }

    List<JsonObject> casesOfPatient(JsonObject patient) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : cases) {
            if (num(c, "patient_id") == num(patient, "id")) {
                out.add(c);
            }
        }
        return byId(out);
    }

    /** Every question of a form by id, including option sub-questions and series_v2 parts. */
    static void collectQuestions(JsonArray questions, Map<Long, JsonObject> out) {
        for (JsonObject q : objects(questions)) {
            out.put(num(q, "id"), q);
            if (q.has("options") && q.get("options").isJsonArray()) {
                for (JsonObject option : objects(q.getAsJsonArray("options"))) {
                    if (option.has("questions") && option.get("questions").isJsonArray()) {
                        collectQuestions(option.getAsJsonArray("questions"), out);
                    }
                }
            }
            if (q.has("data_table") && q.getAsJsonObject("data_table").has("questions")) {
                collectQuestions(q.getAsJsonObject("data_table").getAsJsonArray("questions"), out);
            }
        }
    }

    static Map<Long, JsonObject> questionMap(JsonObject questionnaire) {
        Map<Long, JsonObject> out = new LinkedHashMap<>();
        if (questionnaire != null && questionnaire.has("questions")) {
            collectQuestions(questionnaire.getAsJsonArray("questions"), out);
        }
        return out;
    }

    /** The readable answer of one answer item: "answer", or the "answers" joined with "; ". */
    static String answerText(JsonObject item) {
        String single = str(item, "answer");
        if (!empty(single)) {
            return single;
        }
        List<String> parts = new ArrayList<>();
        if (item.has("answers") && item.get("answers").isJsonArray()) {
            for (JsonElement e : item.getAsJsonArray("answers")) {
                parts.add(e.isJsonObject() ? nz(str(e.getAsJsonObject(), "text")) : e.getAsString());
            }
        }
        for (String media : new String[] {"images", "files"}) {
            if (item.has(media) && item.get(media).isJsonArray()) {
                for (JsonObject f : objects(item.getAsJsonArray(media))) {
                    parts.add(nz(str(f, "filename")));
                }
            }
        }
        return String.join("; ", parts);
    }

    /** Answers of questions that name a "field" (patient or event attribute), by field. */
    static Map<String, String> fieldValues(JsonObject questionnaire, JsonArray items) {
        Map<Long, JsonObject> questions = questionMap(questionnaire);
        Map<String, String> out = new LinkedHashMap<>();
        for (JsonObject item : objects(items)) {
            JsonObject q = questions.get(num(item, "id"));
            String field = q == null ? null : str(q, "field");
            String text = answerText(item);
            if (!empty(field) && !"null".equals(field) && !empty(text)) {
                out.put(field, text);
            }
        }
        return out;
    }

    /**
     * Stores an uploaded submission: a new case (or the case named by case_id, when it is of the same
     * form), for the patient named by patient_id, created from the form's fields when unknown.
     */
    JsonObject saveCase(JsonObject user, JsonObject answers, JsonArray attached) {
        JsonObject form = questionnaire(num(answers, "procedure_id"));
        if (form == null) {
            throw new IllegalArgumentException("unknown questionnaire " + str(answers, "procedure_id"));
        }
        if (!ids(user, "groups").contains((int) num(form, "group_id"))) {
            throw new IllegalArgumentException("questionnaire " + num(form, "id") + " is not in the groups of " + str(user, "username"));
        }
        JsonArray items = answers.has("questions") && answers.get("questions").isJsonArray()
                ? answers.getAsJsonArray("questions") : new JsonArray();
        Map<String, String> fields = fieldValues(form, items);
        long facilityId = num(answers, "facility_id");
        String patientKey = str(answers, "patient_id");
        if (empty(patientKey) || "null".equals(patientKey)) {
            JsonObject pf = user.has("patient_fields") ? user.getAsJsonObject("patient_fields") : null;
            patientKey = pf != null && str(pf, "id") != null ? str(pf, "id") : str(user, "username");
        }
        String now = now();
        JsonObject patient = patient(patientKey);
        if (patient == null) {
            patient = new JsonObject();
            patient.addProperty("id", nextId(patients));
            patient.addProperty("identifier", patientKey);
            patient.addProperty("patient_status", "active");
            patient.addProperty("facility_id", facilityId > 0 ? facilityId : ids(user, "facilities").stream().findFirst().orElse(0));
            patient.addProperty("created_at", now);
            patient.add("patient_fields", new JsonObject());
            patients.add(patient);
        }
        for (String key : new String[] {"given_name", "surname", "dob", "gender", "phone", "email"}) {
            if (fields.containsKey(key) && !fields.get(key).equals(str(patient, key))) {
                patient.addProperty(key, fields.get(key));
                patient.addProperty("updated_at", now);
            }
        }
        if (!patient.has("updated_at")) {
            patient.addProperty("updated_at", now);
        }
        JsonObject c = caseById(num(answers, "case_id"));
        if (c != null && num(c, "questionnaire_id") != num(form, "id")) {
            c = null;
        }
        if (c == null) {
            c = new JsonObject();
            c.addProperty("id", nextId(cases));
            c.addProperty("case_uuid", UUID.randomUUID().toString());
            c.addProperty("created_at", now);
            cases.add(c);
        }
        c.addProperty("patient_id", num(patient, "id"));
        c.addProperty("facility_id", facilityId > 0 ? facilityId : num(patient, "facility_id"));
        c.addProperty("questionnaire_id", num(form, "id"));
        c.addProperty("user_id", num(user, "id"));
        c.add("questions", items.deepCopy());
        c.add("answers", answers.deepCopy());
        c.add("files", attached);
        JsonObject extra = answers.has("extra_fields") && answers.get("extra_fields").isJsonObject()
                ? answers.getAsJsonObject("extra_fields") : new JsonObject();
        if (num(extra, "table_id") > 0) {
            c.addProperty("table_id", num(extra, "table_id"));
            c.addProperty("question_id", num(extra, "question_id"));
        }
        c.addProperty("updated_at", now);
        if (bool(form, "is_profile")) {
            user.addProperty("need_update_profile", false);
        }
        if (bool(form, "is_calendar")) {
            saveEventOfCase(user, c, fields);
        }
        return c;
    }

    private void saveEventOfCase(JsonObject user, JsonObject c, Map<String, String> fields) {
        JsonObject event = find(events, "case_id", str(c, "id"));
        if (event == null) {
            event = new JsonObject();
            event.addProperty("id", nextId(events));
            event.addProperty("case_id", num(c, "id"));
            event.addProperty("user_id", num(user, "id"));
            events.add(event);
        }
        for (String key : EVENT_KEYS) {
            if (fields.containsKey(key)) {
                event.addProperty(key, fields.get(key));
            }
        }
        event.addProperty("updated_at", now());
    }

    // ---- HE dispensing ----

    /** Every {patient, prescription, treatment} of the HE patients (or of one patient). */
    List<JsonObject[]> treatments(JsonObject onlyPatient) {
        List<JsonObject[]> out = new ArrayList<>();
        for (JsonObject p : onlyPatient == null ? hePatients : List.of(onlyPatient)) {
            for (JsonObject rx : objects(p.getAsJsonArray("prescriptions"))) {
                for (JsonObject t : objects(rx.getAsJsonArray("treatments"))) {
                    out.add(new JsonObject[] {p, rx, t});
                }
            }
        }
        return out;
    }

    /** A forgotten password or username request (no mail here: it is kept and printed). */
    void recordRequest(String kind, String email) {
        JsonObject request = new JsonObject();
        request.addProperty("kind", kind);
        request.addProperty("email", nz(email));
        request.addProperty("known", userByNameOrEmail(email) != null);
        request.addProperty("at", now());
        passwordRequests.add(request);
        System.out.println(kind + " reminder requested for " + email);
    }
}
