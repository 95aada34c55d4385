// Stand-in: part of the replacement of the app's server, for runs and tests on this machine.
// The JSON API under CUST + "api/": sign-in, registration, account, patients, cases, tasks, series,
// events, notifications and HE dispensing. Replies use the app's envelope {"success","code","data"}.
package com.ralbelor.stubs.server;

import static com.ralbelor.stubs.server.Server.absolute;
import static com.ralbelor.stubs.server.Server.fail;
import static com.ralbelor.stubs.server.Server.ok;

import com.ralbelor.stubs.server.Server.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Api {
    private final Store store;

    Api(Store store) {
        this.store = store;
    }

    JsonObject handle(Req r, String name) {
        switch (name) {
            case "login": return login(r);
            case "check_invite_code": return checkInviteCode(r);
            case "send_verification_code": return sendVerificationCode(r);
            case "confirm_verification_code": return confirmVerificationCode(r);
            case "register": return register(r);
            case "account_details": return accountDetails(r);
            case "account_update": return accountUpdate(r);
            case "update_password": return updatePassword(r);
            case "users/delete": return deleteUser(r);
            case "subscribeNotification": return subscribe(r);
            case "patients": return patients(r);
            case "cases": return cases(r);
            case "submitted_patients": return submittedPatients(r);
            case "tasks": return tasks(r);
            case "mark_task_done": return markTaskDone(r);
            case "all_series": return allSeries(r);
            case "series": return series(r);
            case "pre_populate_table": return prePopulateTable(r);
            case "get_profile": return getProfile(r);
            case "search_patient": return searchPatient(r);
            case "check_id_unique": return checkIdUnique(r);
            case "events": return events(r);
            case "update_event": return updateEvent(r);
            case "notifications": return notifications(r);
            case "mark_read_notification": return markReadNotification(r);
            case "unread_count": return unreadCount(r);
            case "user_list": return userList(r);
            case "prior_case_data": return priorCaseData(r);
            case "patients/he_list": return heList(r);
            case "patients/he_dispense_treatments": return dispense(r);
            default: return fail(404, "Unknown API path: " + name);
        }
    }

    /** The caller: x-access-token header or field, else username/email + password fields. */
    JsonObject caller(Req r) {
        JsonObject u = store.userByToken(r.header("x-access-token"));
        if (u == null) {
            u = store.userByToken(r.get("x-access-token"));
        }
        if (u == null) {
            String name = r.get("username") != null ? r.get("username") : r.get("email");
            u = store.login(name, r.get("password"));
        }
        return u;
    }

    private static JsonObject unauthenticated() {
        return fail(401, "Unauthenticated.");
    }

    static String contactKey(String phoneOrEmail) {
        String s = Store.nz(phoneOrEmail).trim();
        return s.contains("@") ? s.toLowerCase(Locale.ROOT) : s.replaceAll("\\D", "");
    }

    // ---- login and registration ----

    private JsonObject login(Req r) {
        String username = r.get("username");
        String googleId = r.get("google_id");
        JsonObject user;
        String keyPassword;
        if (!Store.empty(username)) {
            user = store.login(username, r.get("password"));
            keyPassword = r.get("password");
        } else if (!Store.empty(googleId)) {
            user = Store.find(store.users, "google_id", googleId);
            if (user == null) {
                JsonObject none = ok(null);
                none.addProperty("message", "No account is linked to this sign-in id.");
                none.add("resources", new JsonObject());
                none.addProperty("public_key", publicKeyPem());
                return none;
            }
            keyPassword = Crypto.randomHex(12);
            user.addProperty("temporary_password", keyPassword);
        } else {
            user = null;
            keyPassword = null;
        }
        if (user == null) {
            JsonObject o = new JsonObject();
            o.addProperty("code", 401);
            o.addProperty("error", "Login failed.");
            return o;
        }
        user.addProperty("language", Store.nz(r.get("language")));
        user.addProperty("device_key", Store.nz(r.get("key")));
        String base = r.base();
        JsonObject out = ok(null);
        boolean temporary = Store.usesTemporaryPassword(user, keyPassword);
        out.add("user", userReply(user, keyPassword, temporary ? keyPassword : null, base));
        List<Integer> groupIds = Store.ids(user, "groups");
        JsonArray groups = new JsonArray();
        for (JsonObject g : store.groups) {
            if (groupIds.contains((int) Store.num(g, "id"))) {
                JsonObject copy = g.deepCopy();
                copy.addProperty("icon", absolute(base, Store.str(g, "icon")));
                groups.add(copy);
            }
        }
        out.add("groups", groups);
        JsonArray forms = new JsonArray();
        for (JsonObject q : store.questionnaires) {
            if (groupIds.contains((int) Store.num(q, "group_id"))) {
                forms.add(questionnaireReply(q, user, base));
            }
        }
        out.add("questionnaires", forms);
        JsonObject resources = new JsonObject();
        for (Map.Entry<String, JsonElement> e : store.resources.entrySet()) {
            JsonArray urls = new JsonArray();
            e.getValue().getAsJsonArray().forEach(u -> urls.add(absolute(base, u.getAsString())));
            resources.add(e.getKey(), urls);
        }
        out.add("resources", resources);
        out.addProperty("public_key", publicKeyPem());
        return out;
    }

    private String publicKeyPem() {
        return Crypto.pem("PUBLIC KEY", store.serverKeys().getPublic().getEncoded());
    }

    private JsonObject userReply(JsonObject user, String keyPassword, String temporaryPassword, String base) {
        JsonObject u = new JsonObject();
        u.addProperty("id", Store.num(user, "id"));
        for (String key : new String[] {"username", "email", "name", "org_identifier", "access_token"}) {
            u.addProperty(key, Store.nz(Store.str(user, key)));
        }
        u.addProperty("password", Store.str(user, "password_hash"));
        String[] key = Crypto.encryptPrivateKey(store.userKeys(user).getPrivate(), keyPassword);
        u.addProperty("private_key", key[0]);
        u.addProperty("private_key_iv", key[1]);
        JsonObject org = store.org(Store.str(user, "org_identifier"));
        if (org != null && org.has("config")) {
            JsonObject config = org.getAsJsonObject("config").deepCopy();
            config.addProperty("logo", absolute(base, Store.str(config, "logo")));
            u.add("org_config", config);
        }
        u.addProperty("need_update_profile", Store.bool(user, "need_update_profile"));
        u.add("patient_fields", user.has("patient_fields") ? user.get("patient_fields") : new JsonObject());
        if (Store.str(user, "google_id") != null) {
            u.addProperty("google_id", Store.str(user, "google_id"));
        }
        if (temporaryPassword != null) {
            u.addProperty("temporary_password", temporaryPassword);
        }
        u.add("groups", store.names(user, "groups", store.groups));
        u.add("facilities", store.names(user, "facilities", store.facilities));
        u.add("roles", store.names(user, "roles", store.roles));
        return u;
    }

    private JsonObject questionnaireReply(JsonObject q, JsonObject user, String base) {
        JsonObject copy = q.deepCopy();
        for (String flag : Store.SERVER_FLAGS) {
            copy.remove(flag);
        }
        copy.addProperty("icon", Store.empty(Store.str(q, "icon")) ? "null" : absolute(base, Store.str(q, "icon")));
        if (!copy.has("external_url")) {
            copy.addProperty("external_url", "");
        } else if (!Store.empty(Store.str(q, "external_url"))) {
            copy.addProperty("external_url", absolute(base, Store.str(q, "external_url")));
        }
        if (!copy.has("is_followup")) {
            copy.addProperty("is_followup", false);
        }
        if (!copy.has("author")) {
            JsonObject org = store.org(Store.str(user, "org_identifier"));
            copy.addProperty("author", org == null ? "" : Store.str(org, "name"));
        }
        return copy;
    }

    private JsonObject invite(String code) {
        JsonObject inv = Store.find(store.invites, "code", Store.nz(code).trim());
        return inv == null || Store.bool(inv, "used") ? null : inv;
    }

    private JsonObject checkInviteCode(Req r) {
        JsonObject inv = invite(r.get("invite_code"));
        if (inv == null) {
            return fail(404, "Invalid invite code.");
        }
        JsonObject org = store.org(Store.str(inv, "organisation"));
        JsonObject organization = new JsonObject();
        organization.addProperty("identifier", Store.str(org, "identifier"));
        organization.addProperty("name", Store.str(org, "name"));
        organization.addProperty("logo", absolute(r.base(), Store.str(org.getAsJsonObject("config"), "logo")));
        JsonArray messages = new JsonArray();
        if (org.has("registration_messages")) {
            messages.add(org.get("registration_messages").toString());
        }
        organization.add("registration_messages", messages);
        JsonObject out = ok(organization);
        out.add("organization", organization);
        if (inv.has("user")) {
            out.add("user", inv.get("user"));
        }
        return out;
    }

    private JsonObject sendVerificationCode(Req r) {
        boolean byPhone = !"email".equalsIgnoreCase(r.get("method"));
        String contact = contactKey(byPhone ? r.get("phone_number") : r.get("email"));
        if (byPhone ? contact.length() < 6 : !contact.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return fail(400, byPhone ? "Invalid phone number." : "Invalid email address.");
        }
        if (!byPhone && Store.find(store.users, "email", contact) != null) {
            return fail(409, "This email is already registered.");
        }
        String code = String.format("%04d", Crypto.randomInt(10000));
        store.codes.put(contact, code);
        store.verified.remove(contact);
        System.out.println("verification code for " + contact + ": " + code);
        JsonObject out = ok(null);
        out.addProperty("message", "A verification code was sent to " + contact + ".");
        return out;
    }

    private JsonObject confirmVerificationCode(Req r) {
        boolean byPhone = !"email".equalsIgnoreCase(r.get("method"));
        String contact = contactKey(byPhone ? r.get("phone_number") : r.get("email"));
        String code = store.codes.get(contact);
        if (code == null || !code.equals(Store.nz(r.get("verification_code")).trim())) {
            return fail(400, "Invalid verification code.");
        }
        store.verified.add(contact);
        return ok(null);
    }

    private JsonObject register(Req r) {
        JsonObject inv = invite(r.get("invite_code"));
        if (inv == null) {
            return fail(404, "Invalid invite code.");
        }
        JsonObject org = store.org(Store.str(inv, "organisation"));
        String username = Store.nz(r.get("username")).trim().toLowerCase(Locale.ROOT);
        String email = Store.nz(r.get("email")).trim().toLowerCase(Locale.ROOT);
        String password = Store.nz(r.get("password"));
        String phone = contactKey(r.get("phone"));
        if (username.isEmpty() || !username.matches("[a-z0-9._-]+")) {
            return fail(400, "Invalid username.");
        }
        if (store.userByNameOrEmail(username) != null) {
            return fail(409, "This username is already taken.");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || Store.find(store.users, "email", email) != null) {
            return fail(409, "This email is invalid or already registered.");
        }
        if (password.length() < 6) {
            return fail(400, "The password must have at least 6 characters.");
        }
        if (!(store.verified.contains(phone) || store.verified.contains(email))) {
            return fail(403, "The phone number or email has not been verified.");
        }
        JsonObject defaults = org.has("defaults") ? org.getAsJsonObject("defaults") : new JsonObject();
        JsonObject u = new JsonObject();
        u.addProperty("id", Store.nextId(store.users));
        u.addProperty("username", username);
        u.addProperty("email", email);
        u.addProperty("given_name", Store.nz(r.get("given_name")).trim());
        u.addProperty("surname", Store.nz(r.get("surname")).trim());
        u.addProperty("name", Store.fullName(u));
        u.addProperty("phone", phone);
        u.addProperty("title", "");
        u.addProperty("org_identifier", Store.str(org, "identifier"));
        for (String key : new String[] {"groups", "facilities", "roles"}) {
            u.add(key, defaults.has(key) ? defaults.get(key).deepCopy() : new JsonArray());
        }
        u.addProperty("need_update_profile", Store.bool(defaults, "need_update_profile"));
        if (!Store.empty(r.get("google_id"))) {
            u.addProperty("google_id", r.get("google_id"));
        }
        u.addProperty("gcm_registration_id", Store.nz(r.get("gcm_registration_id")));
        u.addProperty("device_key", Store.nz(r.get("key")));
        u.addProperty("access_token", Crypto.randomHex(16));
        store.setPassword(u, password);
        store.users.add(u);
        inv.addProperty("used", true);
        inv.addProperty("user_id", Store.num(u, "id"));
        JsonObject data = new JsonObject();
        data.addProperty("id", Store.num(u, "id"));
        data.addProperty("username", username);
        return ok(data);
    }

    // ---- account ----

    private static JsonObject accountDetail(JsonObject user) {
        JsonObject d = new JsonObject();
        for (String key : new String[] {"title", "given_name", "surname", "phone", "username", "email"}) {
            d.addProperty(key, Store.nz(Store.str(user, key)));
        }
        d.addProperty("display_name", Store.str(user, "name"));
        return d;
    }

    private JsonObject accountDetails(Req r) {
        JsonObject user = caller(r);
        return user == null ? unauthenticated() : ok(accountDetail(user));
    }

    private JsonObject accountUpdate(Req r) {
        JsonObject user = caller(r);
        if (user == null) {
            return unauthenticated();
        }
        String username = Store.nz(r.get("username")).trim();
        String email = Store.nz(r.get("email")).trim();
        JsonObject other = store.userByNameOrEmail(username);
        if (!username.isEmpty() && other != null && other != user) {
            return fail(409, "This username is already taken.");
        }
        other = Store.find(store.users, "email", email);
        if (!email.isEmpty() && other != null && other != user) {
            return fail(409, "This email is already registered.");
        }
        for (String key : new String[] {"username", "email", "given_name", "surname", "phone", "title"}) {
            String v = r.get(key);
            if (v != null && !(v.isBlank() && (key.equals("username") || key.equals("email")))) {
                user.addProperty(key, v.trim());
            }
        }
        user.addProperty("name", Store.fullName(user));
        return ok(accountDetail(user));
    }

    private JsonObject updatePassword(Req r) {
        JsonObject user = store.userByToken(r.header("x-access-token"));
        if (user == null) {
            user = store.userByNameOrEmail(r.get("username"));
        }
        if (user == null) {
            return unauthenticated();
        }
        String next = Store.nz(r.get("new_password"));
        if (!Store.checkPassword(user, r.get("old_password"))) {
            return fail(400, "The current password is wrong.");
        }
        if (next.length() < 6) {
            return fail(400, "The new password must have at least 6 characters.");
        }
        if (!next.equals(r.get("confirm_password"))) {
            return fail(400, "The new passwords do not match.");
        }
        store.setPassword(user, next);
        return ok(null);
    }

    private JsonObject deleteUser(Req r) {
        JsonObject user = caller(r);
        if (user == null) {
            return unauthenticated();
        }
        store.users.remove(user);
        store.sessions.values().removeIf(id -> id == Store.num(user, "id"));
        System.out.println("account deleted: " + Store.str(user, "username"));
        return ok(null);
    }

    private JsonObject subscribe(Req r) {
        JsonObject s = new JsonObject();
        r.form.forEach(s::addProperty);
        JsonObject user = caller(r);
        s.addProperty("user_id", user == null ? 0 : Store.num(user, "id"));
        s.addProperty("received_at", Store.now());
        store.subscriptions.add(s);
        return ok(null);
    }

    // ---- patients and cases ----

    private static JsonObject listData(int page, int limit, int total, String key, List<JsonObject> items) {
        JsonObject d = new JsonObject();
        d.addProperty("page", page);
        d.addProperty("limit", limit);
        d.addProperty("total", total);
        d.add(key, Store.array(items));
        return d;
    }

    private JsonObject patients(Req r) {
        JsonObject user = caller(r);
        if (user == null) {
            return unauthenticated();
        }
        List<JsonObject> all = Store.changedSince(store.visiblePatients(store.facilityIds(user)), r.get("last_updated_at"));
        int page = r.getInt("page", 1);
        int limit = r.getInt("limit", 500);
        return ok(listData(page, limit, all.size(), "patients", Store.page(all, page, limit)));
    }

    private static JsonObject caseDto(JsonObject c) {
        JsonObject d = new JsonObject();
        for (String key : new String[] {"id", "patient_id", "facility_id", "questionnaire_id", "created_at", "updated_at",
            "case_uuid", "table_id"}) {
            if (c.has(key)) {
                d.add(key, c.get(key));
            }
        }
        d.add("questions", c.has("questions") ? c.get("questions") : new JsonArray());
        return d;
    }

    private JsonObject cases(Req r) {
        JsonObject user = caller(r);
        if (r.get("case_id") != null) {
            if (user == null) {
                return unauthenticated();
            }
            JsonObject c = store.caseById(r.getInt("case_id", 0));
            if (c == null || !store.canSee(user, c)) {
                return fail(404, "Case not found.");
            }
            JsonObject d = new JsonObject();
            JsonArray list = new JsonArray();
            list.add(caseDto(c));
            d.add("cases", list);
            return ok(d);
        }
        if (user == null) {
            return unauthenticated();
        }
        Set<Long> facilities = store.facilityIds(user);
        List<JsonObject> visible = new ArrayList<>();
        for (JsonObject c : store.cases) {
            if (facilities.contains(Store.num(c, "facility_id"))
                    || Store.num(c, "user_id") == Store.num(user, "id")) {
                visible.add(c);
            }
        }
        List<JsonObject> all = Store.changedSince(Store.byId(visible), r.get("last_updated_at"));
        int page = r.getInt("page", 1);
        int limit = r.getInt("limit", 500);
        List<JsonObject> dtos = new ArrayList<>();
        Store.page(all, page, limit).forEach(c -> dtos.add(caseDto(c)));
        return ok(listData(page, limit, all.size(), "cases", dtos));
    }

    /** A patient as the app's net.model.Patient list rows read it. */
    private JsonObject patientRow(JsonObject p) {
        JsonObject d = new JsonObject();
        d.addProperty("id", Store.str(p, "identifier"));
        d.addProperty("internal_id", Store.num(p, "id"));
        d.addProperty("name", Store.fullName(p));
        for (String key : new String[] {"given_name", "surname", "phone", "email", "gender", "dob", "facility_id"}) {
            d.add(key, p.has(key) ? p.get(key) : null);
        }
        return d;
    }

    private JsonObject submittedPatients(Req r) {
        JsonObject user = caller(r);
        if (user == null) {
            return unauthenticated();
        }
        long formId = r.getInt("questionnaire_id", 0);
        JsonArray out = new JsonArray();
        for (JsonObject p : store.visiblePatients(store.facilityIds(user))) {
            boolean submitted = formId <= 0;
            for (JsonObject c : store.casesOfPatient(p)) {
                submitted |= Store.num(c, "questionnaire_id") == formId;
            }
            if (submitted) {
                out.add(patientRow(p));
            }
        }
        return ok(out);
    }

    private JsonObject searchPatient(Req r) {
        JsonObject user = store.login(r.get("email"), r.get("password"));
        if (user == null) {
            user = caller(r);
        }
        if (user == null) {
            return unauthenticated();
        }
        String name = Store.nz(r.get("name")).trim().toLowerCase(Locale.ROOT);
        long facility = r.getInt("fid", 0);
        JsonArray out = new JsonArray();
        for (JsonObject p : store.visiblePatients(store.facilityIds(user))) {
            String text = (Store.fullName(p) + " " + Store.nz(Store.str(p, "identifier"))).toLowerCase(Locale.ROOT);
            if (text.contains(name) && (facility <= 0 || Store.num(p, "facility_id") == facility)) {
                out.add(patientRow(p));
            }
        }
        return ok(out);
    }

    private JsonObject checkIdUnique(Req r) {
        JsonObject d = new JsonObject();
        d.addProperty("is_valid", !Store.empty(r.get("id")) && store.patient(r.get("id")) == null);
        return ok(d);
    }

    private JsonObject getProfile(Req r) {
        JsonObject user = caller(r);
        if (user == null) {
            return unauthenticated();
        }
        JsonObject latest = null;
        for (JsonObject c : store.cases) {
            JsonObject form = store.questionnaire(Store.num(c, "questionnaire_id"));
            if (form != null && Store.bool(form, "is_profile") && Store.num(c, "user_id") == Store.num(user, "id")
                    && (latest == null || Store.num(c, "id") > Store.num(latest, "id"))) {
                latest = c;
            }
        }
        if (latest == null) {
            return ok(new JsonObject());
        }
        JsonObject d = latest.has("answers") ? latest.getAsJsonObject("answers").deepCopy() : new JsonObject();
        d.add("questions", latest.get("questions"));
        d.addProperty("case_id", Store.num(latest, "id"));
        d.addProperty("case_uuid", Store.str(latest, "case_uuid"));
        d.addProperty("facility_id", Store.num(latest, "facility_id"));
        d.addProperty("procedure_id", Store.num(latest, "questionnaire_id"));
        JsonObject patient = store.patient(Store.str(latest, "patient_id"));
        d.addProperty("patient_id", patient == null ? "" : Store.str(patient, "identifier"));
        return ok(d);
    }

    /** Rows of the child questionnaire's cases for the patient, as TableHeaderElement fills a table. */
    private JsonObject prePopulateTable(Req r) {
        JsonObject patient = store.patient(r.get("patient"));
        long formId = r.getInt("questionnaire_id", 0);
        List<Long> columns = new ArrayList<>();
        try {
            for (JsonObject col : Store.objects(JsonParser.parseString(Store.nz(r.get("columns"))).getAsJsonArray())) {
                long qid = Store.num(col, col.has("question_id") ? "question_id" : col.has("questionId") ? "questionId" : "id");
                columns.add(qid);
            }
        } catch (RuntimeException e) {
            return fail(400, "columns must be a JSON array");
        }
        List<JsonObject> rows = new ArrayList<>();
        if (patient != null) {
            for (JsonObject c : store.casesOfPatient(patient)) {
                if (Store.num(c, "questionnaire_id") == formId) {
                    rows.add(c);
                }
            }
        }
        long unique = r.getInt("unique_field", 0);
        long order = r.getInt("order_field", 0);
        Map<String, JsonObject> byUnique = new LinkedHashMap<>();
        for (JsonObject c : rows) {
            byUnique.put(unique > 0 ? answerOf(c, unique) : Store.str(c, "id"), c);
        }
        rows = new ArrayList<>(byUnique.values());
        if (order > 0) {
            rows.sort(Comparator.comparing(c -> answerOf(c, order)));
        }
        JsonArray data = new JsonArray();
        for (JsonObject c : rows) {
            JsonObject row = new JsonObject();
            row.addProperty("case_id", Store.num(c, "id"));
            JsonArray cells = new JsonArray();
            for (long qid : columns) {
                JsonObject cell = new JsonObject();
                cell.addProperty("qid", qid);
                JsonObject answer = new JsonObject();
                answer.addProperty("text", answerOf(c, qid));
                JsonObject value = new JsonObject();
                value.add("answer", answer);
                cell.add("value", value);
                cells.add(cell);
            }
            row.add("data", cells);
            data.add(row);
        }
        return ok(data);
    }

    private static String answerOf(JsonObject c, long questionId) {
        for (JsonObject item : Store.objects(c.getAsJsonArray("questions"))) {
            if (Store.num(item, "id") == questionId) {
                return Store.answerText(item);
            }
        }
        return "";
    }

    /** The latest case of the patient (and form), answers of questions marked use_prior_data. */
    private JsonObject priorCaseData(Req r) {
        JsonObject patient = store.patient(r.get("patient_identifier"));
        long formId = r.getInt("questionnaire_id", 0);
        JsonObject latest = null;
        if (patient != null) {
            for (JsonObject c : store.casesOfPatient(patient)) {
                if (formId <= 0 || Store.num(c, "questionnaire_id") == formId) {
                    latest = c;
                }
            }
        }
        JsonArray answers = new JsonArray();
        if (latest != null) {
            Map<Long, JsonObject> questions = Store.questionMap(store.questionnaire(Store.num(latest, "questionnaire_id")));
            for (JsonObject item : Store.objects(latest.getAsJsonArray("questions"))) {
                JsonObject q = questions.get(Store.num(item, "id"));
                if (q == null || !Store.bool(q, "use_prior_data")) {
                    continue;
                }
                JsonObject a = new JsonObject();
                a.addProperty("question_id", Store.num(item, "id"));
                if (item.has("answerIds")) {
                    a.add("value", item.get("answerIds"));
                } else if (Store.num(item, "answerId") > 0) {
                    a.addProperty("value", Store.num(item, "answerId"));
                } else {
                    a.addProperty("value", Store.answerText(item));
                }
                answers.add(a);
            }
        }
        JsonObject d = new JsonObject();
        d.addProperty("case_id", latest == null ? 0 : Store.num(latest, "id"));
        d.add("answers", answers);
        return ok(d);
    }

    private JsonObject userList(Req r) {
        JsonObject user = caller(r);
        if (user == null) {
            return unauthenticated();
        }
        String org = Store.empty(r.get("org")) ? Store.str(user, "org_identifier") : r.get("org");
        List<String> wanted = new ArrayList<>();
        for (String s : Store.nz(r.get("roles")).split(",")) {
            if (!s.isBlank()) {
                wanted.add(s.trim().toLowerCase(Locale.ROOT));
            }
        }
        long facility = r.getInt("facility_id", 0);
        JsonArray out = new JsonArray();
        for (JsonObject u : store.users) {
            boolean roleOk = wanted.isEmpty();
            for (Map.Entry<String, JsonElement> role : store.names(u, "roles", store.roles).entrySet()) {
                roleOk |= wanted.contains(role.getKey()) || wanted.contains(role.getValue().getAsString().toLowerCase(Locale.ROOT));
            }
            if (Store.nz(org).equalsIgnoreCase(Store.str(u, "org_identifier")) && roleOk
                    && (facility <= 0 || store.facilityIds(u).contains(facility))) {
                JsonObject d = new JsonObject();
                d.addProperty("id", Store.num(u, "id"));
                d.addProperty("username", Store.str(u, "username"));
                d.addProperty("email", Store.str(u, "email"));
                d.addProperty("first_name", Store.str(u, "given_name"));
                d.addProperty("last_name", Store.str(u, "surname"));
                d.addProperty("name", Store.str(u, "name"));
                out.add(d);
            }
        }
        return ok(out);
    }

    // ---- tasks and series ----

    private JsonObject taskDto(JsonObject t) {
        JsonObject d = t.deepCopy();
        JsonObject owner = store.user(Store.num(t, "owner_id"));
        d.addProperty("task_owner", owner == null ? null : Store.str(owner, "name"));
        JsonObject p = store.patient(Store.str(t, "patient_id"));
        if (p != null) {
            JsonObject patient = new JsonObject();
            for (String key : new String[] {"dob", "gender", "surname", "given_name", "phone", "identifier"}) {
                patient.add(key, p.get(key));
            }
            d.add("patient", patient);
        }
        return d;
    }

    private JsonObject tasks(Req r) {
        JsonObject user = caller(r);
        if (user == null) {
            return unauthenticated();
        }
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject t : store.tasks) {
            if (Store.num(t, "owner_id") == Store.num(user, "id")) {
                mine.add(t);
            }
        }
        List<JsonObject> all = Store.changedSince(Store.byId(mine), r.get("last_updated_at"));
        int page = r.getInt("page", 1);
        int limit = r.getInt("limit", 100);
        List<JsonObject> dtos = new ArrayList<>();
        Store.page(all, page, limit).forEach(t -> dtos.add(taskDto(t)));
        return ok(listData(page, limit, all.size(), "tasks", dtos));
    }

    private JsonObject markTaskDone(Req r) {
        JsonObject user = caller(r);
        if (user == null) {
            return unauthenticated();
        }
        JsonObject task = Store.find(store.tasks, "id", r.get("id"));
        if (task == null || Store.num(task, "owner_id") != Store.num(user, "id")) {
            return fail(404, "Task not found.");
        }
        task.addProperty("task_status", "Done");
        task.addProperty("updated_at", Store.now());
        return ok(taskDto(task));
    }

    private JsonObject seriesTable(Req r) {
        return Store.find(store.series, "search_id", r.get("search_id"));
    }

    private JsonObject allSeries(Req r) {
        if (caller(r) == null) {
            return unauthenticated();
        }
        JsonObject table = seriesTable(r);
        if (table == null) {
            return fail(404, "Unknown series " + r.get("search_id"));
        }
        List<JsonArray> rows = new ArrayList<>();
        table.getAsJsonArray("rows").forEach(e -> rows.add(e.getAsJsonArray()));
        JsonArray data = new JsonArray();
        for (JsonArray row : Store.page(rows, r.getInt("page", 1), r.getInt("limit", 300))) {
            JsonObject o = new JsonObject();
            for (int i = 0; i < row.size(); i++) {
                o.add(String.valueOf(i), row.get(i));
            }
            data.add(o);
        }
        return ok(data);
    }

    /**
     * Distinct values of column "position" among the rows whose earlier columns match "data" (the
     * chosen parent values, separated by "|" or ","), each as [english, translated].
     */
    private JsonObject series(Req r) {
        JsonObject table = seriesTable(r);
        if (table == null) {
            return fail(404, "Unknown series " + r.get("search_id"));
        }
        int position = r.getInt("position", 0);
        List<String> parents = new ArrayList<>();
        for (String s : Store.nz(r.get("data")).split("[|,]")) {
            if (!s.isBlank()) {
                parents.add(s.trim());
            }
        }
        JsonObject translations = table.has("translations") && table.getAsJsonObject("translations").has(Store.nz(r.get("lang")))
                ? table.getAsJsonObject("translations").getAsJsonObject(r.get("lang")) : new JsonObject();
        List<String> values = new ArrayList<>();
        for (JsonElement e : table.getAsJsonArray("rows")) {
            JsonArray row = e.getAsJsonArray();
            boolean match = position < row.size();
            for (int i = 0; match && i < Math.min(parents.size(), position); i++) {
                match = row.get(i).getAsString().equalsIgnoreCase(parents.get(i));
            }
            if (match && !values.contains(row.get(position).getAsString())) {
                values.add(row.get(position).getAsString());
            }
        }
        JsonArray data = new JsonArray();
        for (String v : values) {
            JsonArray pair = new JsonArray();
            pair.add(v);
            pair.add(translations.has(v) ? translations.get(v).getAsString() : v);
            data.add(pair);
        }
        return ok(data);
    }

    // ---- events and notifications ----

    private static JsonObject eventDto(JsonObject e) {
        JsonObject d = e.deepCopy();
        d.remove("user_id");
        return d;
    }

    private JsonObject events(Req r) {
        JsonObject user = caller(r);
        if (user == null) {
            return unauthenticated();
        }
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject e : store.events) {
            if (Store.num(e, "user_id") == Store.num(user, "id")) {
                mine.add(e);
            }
        }
        List<JsonObject> all = Store.changedSince(Store.byId(mine), r.get("from"));
        int page = r.getInt("page", 1);
        int limit = r.getInt("limit", 100);
        List<JsonObject> dtos = new ArrayList<>();
        Store.page(all, page, limit).forEach(e -> dtos.add(eventDto(e)));
        return ok(listData(page, limit, all.size(), "events", dtos));
    }

    private JsonObject updateEvent(Req r) {
        JsonObject user = caller(r);
        if (user == null) {
            return unauthenticated();
        }
        long id = r.getInt("id", 0);
        int caseId = r.getInt("case_id", 0); // the event a calendar form's case made on upload, when no id is sent
        JsonObject event = id > 0 ? Store.find(store.events, "id", String.valueOf(id))
                : caseId > 0 ? Store.find(store.events, "case_id", String.valueOf(caseId)) : null;
        if (id > 0 && (event == null || Store.num(event, "user_id") != Store.num(user, "id"))) {
            return fail(404, "Event not found.");
        }
        for (String key : new String[] {"event_start_date", "event_end_date"}) {
            if (!Store.empty(r.get(key)) && !r.get(key).matches("\\d{4}-\\d{2}-\\d{2}")) {
                return fail(400, key + " must be yyyy-MM-dd.");
            }
        }
        if (event == null) {
            if (Store.empty(r.get("event_name"))) {
                return fail(400, "event_name is required.");
            }
            event = new JsonObject();
            event.addProperty("id", Store.nextId(store.events));
            event.addProperty("case_id", caseId);
            event.addProperty("user_id", Store.num(user, "id"));
            store.events.add(event);
        }
        for (String key : Store.EVENT_KEYS) {
            if (r.get(key) != null) {
                event.addProperty(key, r.get(key));
            }
        }
        event.addProperty("updated_at", Store.now());
        return ok(eventDto(event));
    }

    private JsonObject notificationDto(JsonObject n, String base) {
        JsonObject d = new JsonObject();
        d.addProperty("notification_id", Store.str(n, "id"));
        d.addProperty("content", Store.str(n, "content"));
        d.addProperty("icon", absolute(base, Store.str(n, "icon")));
        d.addProperty("action", Store.str(n, "action"));
        d.addProperty("action_type", Store.num(n, "action_type"));
        d.addProperty("case_id", Store.num(n, "case_id"));
        d.addProperty("patient_id", Store.str(n, "patient_id"));
        d.addProperty("is_read", Store.bool(n, "is_read"));
        d.addProperty("created_at", Store.str(n, "created_at"));
        JsonArray buttons = new JsonArray();
        for (JsonObject b : Store.objects(n.has("buttons") ? n.getAsJsonArray("buttons") : null)) {
            JsonObject copy = b.deepCopy();
            copy.addProperty("url", absolute(base, Store.str(b, "url")));
            buttons.add(copy);
        }
        d.add("buttons", buttons);
        return d;
    }

    private List<JsonObject> notificationsOf(JsonObject user, boolean unreadOnly) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject n : store.notifications) {
            if (Store.num(n, "user_id") == Store.num(user, "id") && !(unreadOnly && Store.bool(n, "is_read"))) {
                out.add(n);
            }
        }
        out.sort(Comparator.comparing((JsonObject n) -> Store.nz(Store.str(n, "created_at"))).reversed());
        return out;
    }

    private JsonObject notifications(Req r) {
        JsonObject user = caller(r);
        if (user == null) {
            return unauthenticated();
        }
        List<JsonObject> list = notificationsOf(user, "1".equals(r.get("unread")));
        JsonArray out = new JsonArray();
        Store.page(list, r.getInt("page", 1), r.getInt("limit", 20)).forEach(n -> out.add(notificationDto(n, r.base())));
        return ok(out);
    }

    private JsonObject markReadNotification(Req r) {
        JsonObject n = Store.find(store.notifications, "id", r.get("id"));
        JsonObject user = caller(r);
        if (n == null || (user != null && Store.num(n, "user_id") != Store.num(user, "id"))) {
            return fail(404, "Notification not found.");
        }
        n.addProperty("is_read", true);
        return ok(null);
    }

    private JsonObject unreadCount(Req r) {
        JsonObject user = caller(r);
        return user == null ? unauthenticated() : ok(new JsonPrimitive(notificationsOf(user, true).size()));
    }

    // ---- HE dispensing ----

    private String heUpdatedAt(JsonObject p) {
        String latest = Store.nz(Store.str(p, "updated_at"));
        for (JsonObject[] t : store.treatments(p)) {
            String u = Store.nz(Store.str(t[2], "updated_at"));
            latest = u.compareTo(latest) > 0 ? u : latest;
        }
        return latest;
    }

    private JsonObject heList(Req r) {
        JsonObject user = caller(r);
        Set<Long> facilities = user == null ? Set.of() : store.facilityIds(user);
        String patientId = r.get("patient_id");
        String keyword = Store.nz(r.get("keyword")).trim().toLowerCase(Locale.ROOT);
        long facility = r.getInt("facility_id", 0);
        long since = Store.parseTime(r.get("last_updated_at"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : store.hePatients) {
            long f = Store.num(p, "facility_id");
            String name = (Store.nz(Store.str(p, "given_name")) + " " + Store.nz(Store.str(p, "surname")) + " "
                    + Store.str(p, "patient_id")).toLowerCase(Locale.ROOT);
            if ((facilities.isEmpty() || facilities.contains(f)) && (facility <= 0 || f == facility)
                    && (Store.empty(patientId) || patientId.trim().equalsIgnoreCase(Store.str(p, "patient_id")))
                    && name.contains(keyword)
                    && (since < 0 || Store.parseTime(heUpdatedAt(p)) >= since - 24L * 3600 * 1000)) {
                JsonObject copy = p.deepCopy();
                copy.addProperty("updated_at", heUpdatedAt(p));
                found.add(copy);
            }
        }
        int page = r.getInt("page", 1);
        int limit = r.getInt("limit", 0);
        JsonObject out = ok(null);
        out.addProperty("page", page);
        out.addProperty("limit", limit);
        out.add("patients", Store.array(Store.page(found, page, limit)));
        return out;
    }

    private JsonObject dispense(Req r) {
        JsonArray input;
        try {
            input = JsonParser.parseString(r.bodyText()).getAsJsonObject().getAsJsonArray("input");
        } catch (RuntimeException e) {
            input = null;
        }
        if (input == null) {
            return fail(400, "The body must be JSON {\"input\":[...]}.");
        }
        JsonObject user = caller(r);
        JsonArray updated = new JsonArray();
        JsonArray duplicates = new JsonArray();
        List<String> problems = new ArrayList<>();
        for (JsonObject d : Store.objects(input)) {
            long treatmentId = Store.num(d, "treatment_id");
            JsonObject[] found = store.treatments(null).stream()
                    .filter(t -> Store.num(t[2], "id") == treatmentId).findFirst().orElse(null);
            if (found == null || Store.num(found[1], "id") != Store.num(d, "prescription_id")) {
                problems.add("Unknown treatment " + treatmentId + " of prescription " + Store.str(d, "prescription_id") + ".");
                continue;
            }
            String pkg = Store.str(d, "unique_package_number");
            if (!Store.empty(pkg) && usedElsewhere(pkg, treatmentId)) {
                duplicates.add(pkg);
                problems.add("Package already dispensed: " + pkg + ".");
                continue;
            }
            if ("Delivered".equals(Store.str(found[2], "status"))) {
                updated.add(treatmentId);
                continue;
            }
            String now = Store.now();
            found[2].addProperty("status", "Delivered");
            found[2].addProperty("unique_package_number", pkg);
            found[2].addProperty("updated_at", now);
            found[0].addProperty("updated_at", now);
            JsonObject record = d.deepCopy();
            record.addProperty("patient_id", Store.str(found[0], "patient_id"));
            record.addProperty("user_id", user == null ? 0 : Store.num(user, "id"));
            record.addProperty("received_at", now);
            store.dispensations.add(record);
            updated.add(treatmentId);
        }
        JsonObject out = problems.isEmpty() ? ok(updated) : fail(duplicates.size() > 0 ? 409 : 404, String.join(" ", problems));
        out.add("data", updated);
        out.add("updated_ids", updated);
        out.add("duplicate_package_numbers", duplicates);
        return out;
    }

    private boolean usedElsewhere(String pkg, long treatmentId) {
        for (JsonObject[] t : store.treatments(null)) {
            if (pkg.equalsIgnoreCase(Store.str(t[2], "unique_package_number")) && Store.num(t[2], "id") != treatmentId) {
                return true;
            }
        }
        return false;
    }
}
