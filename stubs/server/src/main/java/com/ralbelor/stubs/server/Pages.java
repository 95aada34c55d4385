// Stand-in: part of the replacement of the app's server, for runs and tests on this machine.
// The portal's web pages (plain HTML built from the stored data) and generated PNG images.
package com.ralbelor.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

final class Pages {
    private static final List<String> PRIVATE = List.of("home/patient", "users/profile", "event/calendar",
            "dashboard/index", "chat", "visits", "cases", "schools");

    private final Store store;

    Pages(Store store) {
        this.store = store;
    }

    /**
     * Serves CUST + [org/] + [m/] + [home/mobileLogin/] + page. Private pages need the user: header or
     * field x-access-token, a POST of email (or username) and password, or the session cookie.
     */
    Server.Reply serve(Server.Req r) {
        List<String> segs = new ArrayList<>();
        for (String s : r.path.split("/")) {
            if (!s.isEmpty()) {
                segs.add(s);
            }
        }
        while (!segs.isEmpty()) {
            if (segs.get(0).equals("m") || store.org(segs.get(0)) != null) {
                segs.remove(0);
            } else if (segs.size() > 1 && segs.get(0).equals("home") && segs.get(1).equals("mobileLogin")) {
                segs.subList(0, 2).clear();
            } else {
                break;
            }
        }
        String path = String.join("/", segs);
        String lang = Store.empty(r.get("lang")) ? "en" : r.get("lang");
        String open = publicPage(path, r, lang);
        if (open != null) {
            return Server.Reply.html(200, open, null);
        }
        boolean known = PRIVATE.contains(path)
                || (segs.size() == 4 && segs.get(0).equals("patients") && segs.get(1).equals("view"))
                || (segs.size() == 3 && segs.get(0).equals("cases") && segs.get(1).equals("view"))
                || (segs.size() == 3 && segs.get(0).equals("invoices") && segs.get(1).equals("pay"));
        if (!known) {
            return Server.Reply.html(404, notFound(r.path), null);
        }
        String cookie = null;
        JsonObject user = store.userByToken(r.header("x-access-token"));
        if (user == null) {
            user = store.userByToken(r.get("x-access-token"));
        }
        if (user == null && r.form.containsKey("password")) {
            user = store.login(r.form.containsKey("email") ? r.form.get("email") : r.form.get("username"), r.form.get("password"));
        }
        if (user != null) {
            String sid = Crypto.randomHex(16);
            store.sessions.put(sid, (int) Store.num(user, "id"));
            cookie = "sid=" + sid + "; Path=/; HttpOnly";
        } else if (r.cookie("sid") != null && store.sessions.containsKey(r.cookie("sid"))) {
            user = store.user(store.sessions.get(r.cookie("sid")));
        }
        if (user == null) {
            String msg = r.form.containsKey("password") ? "<p class=\"error\">Login failed.</p>" : "";
            return Server.Reply.html(401, page("Sign in", null, lang, msg + loginForm()), null);
        }
        String html = privatePage(segs, path, user, r, lang);
        return html == null ? Server.Reply.html(404, notFound(r.path), cookie) : Server.Reply.html(200, html, cookie);
    }

    // ---- pages without sign-in ----

    private String publicPage(String path, Server.Req r, String lang) {
        JsonObject site = store.site;
        String email = r.form.get("email");
        if (path.startsWith("videochat/")) {
            return page("Video call", null, lang, "<p>Room " + esc(path.substring("videochat/".length())) + ". No call service runs here.</p>");
        }
        switch (path) {
            case "home/forgot_password":
            case "home/forgot_username": {
                String kind = path.endsWith("password") ? "password" : "username";
                String body;
                if (!Store.empty(email) && !r.form.containsKey("password")) {
                    store.recordRequest(kind, email);
                    body = "<p class=\"done\">If an account uses " + esc(email) + ", a " + kind + " reminder was sent.</p>";
                } else {
                    body = "<form method=\"post\"><label>Email <input name=\"email\" type=\"email\"></label>"
                            + "<button type=\"submit\">Send</button></form>";
                }
                return page("Forgot " + kind, null, lang, body);
            }
            case "home/register": {
                String code = r.get("invite_code");
                JsonObject inv = Store.find(store.invites, "code", Store.nz(code).trim());
                StringBuilder body = new StringBuilder();
                if (!Store.empty(code)) {
                    if (inv == null || Store.bool(inv, "used")) {
                        body.append("<p class=\"error\">Invalid invite code.</p>");
                    } else {
                        JsonObject org = store.org(Store.str(inv, "organisation"));
                        body.append("<p class=\"org\">Invitation to ").append(esc(Store.str(org, "name")))
                                .append(". Register in the app with this code.</p>");
                        JsonObject messages = org.has("registration_messages") ? org.getAsJsonObject("registration_messages") : new JsonObject();
                        for (Map.Entry<String, JsonElement> m : messages.entrySet()) {
                            body.append("<div class=\"message\">").append(m.getValue().isJsonObject()
                                    ? Store.nz(Store.str(m.getValue().getAsJsonObject(), "value")) : esc(m.getValue().getAsString())).append("</div>");
                        }
                    }
                }
                body.append("<form method=\"post\"><label>Invite code <input name=\"invite_code\"></label>"
                        + "<button type=\"submit\">Check</button></form>");
                return page("Register", null, lang, body.toString());
            }
            case "home/info": {
                StringBuilder body = new StringBuilder("<div>" + Store.nz(Store.str(site, "info")) + "</div><h2>Organisations</h2><ul>");
                for (JsonObject org : store.orgs) {
                    List<String> names = new ArrayList<>();
                    for (JsonObject f : store.facilities) {
                        if (Store.str(org, "identifier").equals(Store.str(f, "organisation"))) {
                            names.add(esc(Store.str(f, "name")));
                        }
                    }
                    body.append("<li>").append(esc(Store.str(org, "name"))).append(": ").append(String.join(", ", names)).append("</li>");
                }
                return page("About", null, lang, body + "</ul>");
            }
            case "home/faq": {
                StringBuilder body = new StringBuilder("<dl>");
                for (JsonObject qa : Store.objects(site.has("faq") ? site.getAsJsonArray("faq") : null)) {
                    body.append("<dt>").append(esc(Store.str(qa, "q"))).append("</dt><dd>").append(esc(Store.str(qa, "a"))).append("</dd>");
                }
                return page("Frequently asked questions", null, lang, body + "</dl>");
            }
            case "home/contact": {
                JsonObject c = site.has("contact") ? site.getAsJsonObject("contact") : new JsonObject();
                StringBuilder body = new StringBuilder("<dl>");
                for (Map.Entry<String, JsonElement> e : c.entrySet()) {
                    body.append("<dt>").append(esc(e.getKey())).append("</dt><dd>").append(esc(e.getValue().getAsString())).append("</dd>");
                }
                return page("Contact", null, lang, body + "</dl>");
            }
            case "home/privacy":
                return page("Privacy policy", null, lang, "<div>" + Store.nz(Store.str(site, "privacy")) + "</div>");
            case "home/terms":
                return page("Terms of use", null, lang, "<div>" + Store.nz(Store.str(site, "terms")) + "</div>");
            default:
                return null;
        }
    }

    // ---- pages of the signed-in user ----

    private String privatePage(List<String> segs, String path, JsonObject user, Server.Req r, String lang) {
        String base = r.base() + Store.nz(Store.str(user, "org_identifier")) + "/m/home/mobileLogin/";
        switch (segs.get(0) + (segs.size() > 1 ? "/" + segs.get(1) : "")) {
            case "home/patient": {
                List<String[]> rows = new ArrayList<>();
                for (JsonObject p : store.visiblePatients(store.facilityIds(user))) {
                    String link = base + "patients/view/" + Store.num(p, "facility_id") + "/" + Store.str(p, "identifier");
                    rows.add(new String[] {a(link, Store.str(p, "identifier")), esc(Store.fullName(p)), esc(Store.str(p, "dob")),
                        esc(Store.str(p, "gender")), esc(Store.str(p, "patient_status")), facilityName(Store.num(p, "facility_id")),
                        String.valueOf(store.casesOfPatient(p).size())});
                }
                return page("Patients", user, lang, table(rows, "Id", "Name", "Born", "Gender", "Status", "Facility", "Cases"));
            }
            case "users/profile": {
                JsonObject org = store.org(Store.str(user, "org_identifier"));
                String body = "<dl>" + dd("Name", Store.str(user, "name")) + dd("Username", Store.str(user, "username"))
                        + dd("Email", Store.str(user, "email")) + dd("Phone", Store.str(user, "phone"))
                        + dd("Title", Store.str(user, "title")) + dd("Organisation", org == null ? "" : Store.str(org, "name"))
                        + dd("Facilities", joinNames(store.names(user, "facilities", store.facilities)))
                        + dd("Roles", joinNames(store.names(user, "roles", store.roles)))
                        + dd("Groups", joinNames(store.names(user, "groups", store.groups))) + "</dl>";
                List<String[]> rows = new ArrayList<>();
                for (JsonObject w : store.rewards) {
                    if (Store.num(w, "user_id") == Store.num(user, "id")) {
                        rows.add(new String[] {esc(Store.str(w, "name")), esc(Store.str(w, "value")), esc(Store.str(w, "status_text")), esc(Store.str(w, "date"))});
                    }
                }
                return page("Profile", user, lang, body + "<h2>Rewards</h2>" + table(rows, "Reward", "Value", "Status", "Date"));
            }
            case "event/calendar": {
                List<JsonObject> mine = new ArrayList<>();
                for (JsonObject e : store.events) {
                    if (Store.num(e, "user_id") == Store.num(user, "id")) {
                        mine.add(e);
                    }
                }
                mine.sort(Comparator.comparing(e -> Store.nz(Store.str(e, "event_start_date")) + Store.nz(Store.str(e, "event_start_time"))));
                List<String[]> rows = new ArrayList<>();
                for (JsonObject e : mine) {
                    rows.add(new String[] {esc(Store.str(e, "event_start_date")), esc(Store.str(e, "event_start_time")),
                        esc(Store.str(e, "event_name")), esc(Store.str(e, "event_type")), esc(Store.str(e, "event_location"))});
                }
                List<String[]> tasks = new ArrayList<>();
                for (JsonObject t : Store.byId(store.tasks)) {
                    if (Store.num(t, "owner_id") == Store.num(user, "id")) {
                        tasks.add(new String[] {esc(Store.str(t, "due_date")), esc(Store.str(t, "task_name")), esc(Store.str(t, "task_status"))});
                    }
                }
                return page("Calendar", user, lang, "<h2>Events</h2>" + table(rows, "Date", "Time", "Event", "Type", "Location")
                        + "<h2>Tasks</h2>" + table(tasks, "Due", "Task", "Status"));
            }
            case "dashboard/index": {
                long openTasks = store.tasks.stream().filter(t -> Store.num(t, "owner_id") == Store.num(user, "id")
                        && !"Done".equals(Store.str(t, "task_status"))).count();
                long unread = store.notifications.stream().filter(n -> Store.num(n, "user_id") == Store.num(user, "id")
                        && !Store.bool(n, "is_read")).count();
                long unpaid = store.invoices.stream().filter(i -> Store.num(i, "user_id") == Store.num(user, "id")
                        && "unpaid".equals(Store.str(i, "status"))).count();
                String body = "<dl>" + dd("Patients", String.valueOf(store.visiblePatients(store.facilityIds(user)).size()))
                        + dd("Cases", String.valueOf(visibleCases(user).size()))
                        + dd("Open tasks", String.valueOf(openTasks)) + dd("Unread notifications", String.valueOf(unread))
                        + dd("Unpaid invoices", String.valueOf(unpaid)) + "</dl>";
                return page("Dashboard", user, lang, body);
            }
            case "chat": {
                String text = r.form.get("message");
                if (!Store.empty(text)) {
                    JsonObject m = new JsonObject();
                    m.addProperty("user_id", Store.num(user, "id"));
                    m.addProperty("from", Store.str(user, "name"));
                    m.addProperty("text", text.trim());
                    m.addProperty("created_at", Store.now());
                    store.messages.add(m);
                }
                StringBuilder body = new StringBuilder("<ul class=\"messages\">");
                for (JsonObject m : store.messages) {
                    if (Store.num(m, "user_id") == Store.num(user, "id")) {
                        body.append("<li><b>").append(esc(Store.str(m, "from"))).append("</b> ")
                                .append(esc(Store.str(m, "text"))).append(" <small>").append(esc(Store.str(m, "created_at"))).append("</small></li>");
                    }
                }
                body.append("</ul><form method=\"post\"><input name=\"message\"><button type=\"submit\">Send</button></form>");
                return page("Chat", user, lang, body.toString());
            }
            case "visits":
            case "cases": {
                List<String[]> rows = new ArrayList<>();
                List<JsonObject> list = visibleCases(user);
                if (path.equals("visits")) {
                    list.removeIf(c -> Store.num(c, "user_id") != Store.num(user, "id"));
                }
                list.sort(Comparator.comparing((JsonObject c) -> Store.nz(Store.str(c, "created_at"))).reversed());
                for (JsonObject c : list) {
                    rows.add(caseRow(c, base));
                }
                String title = path.equals("visits") ? "My visits" : "Cases";
                return page(title, user, lang, table(rows, "Case", "Form", "Patient", "Created"));
            }
            case "schools": {
                List<String[]> rows = new ArrayList<>();
                for (long id : store.facilityIds(user)) {
                    JsonObject f = store.facility(id);
                    long count = store.patients.stream().filter(p -> Store.num(p, "facility_id") == id).count();
                    rows.add(new String[] {facilityName(id), esc(Store.str(f, "organisation")), String.valueOf(count)});
                }
                return page("Schools", user, lang, table(rows, "Name", "Organisation", "Patients"));
            }
            case "patients/view": {
                JsonObject p = store.patient(segs.get(3));
                if (p == null || !store.facilityIds(user).contains(Store.num(p, "facility_id"))) {
                    return null;
                }
                String body = "<dl>" + dd("Name", Store.fullName(p)) + dd("Id", Store.str(p, "identifier"))
                        + dd("Born", Store.str(p, "dob")) + dd("Phone", Store.str(p, "phone"))
                        + dd("Facility", Store.str(store.facility(Store.num(p, "facility_id")), "name")) + "</dl>";
                List<String[]> rows = new ArrayList<>();
                store.casesOfPatient(p).forEach(c -> rows.add(caseRow(c, base)));
                return page("Patient " + Store.fullName(p), user, lang, body + table(rows, "Case", "Form", "Patient", "Created"));
            }
            case "cases/view": {
                JsonObject c = store.caseById(parse(segs.get(2)));
                if (c == null || !store.canSee(user, c)) {
                    return null;
                }
                JsonObject form = store.questionnaire(Store.num(c, "questionnaire_id"));
                Map<Long, JsonObject> questions = Store.questionMap(form);
                List<String[]> rows = new ArrayList<>();
                for (JsonObject item : Store.objects(c.getAsJsonArray("questions"))) {
                    JsonObject q = questions.get(Store.num(item, "id"));
                    rows.add(new String[] {esc(q == null ? "#" + Store.str(item, "id") : Store.str(q, "question")), esc(Store.answerText(item))});
                }
                List<String[]> attached = new ArrayList<>();
                for (JsonObject f : Store.objects(c.has("files") ? c.getAsJsonArray("files") : null)) {
                    attached.add(new String[] {esc(Store.str(f, "name")), esc(Store.str(f, "size"))});
                }
                List<String[]> children = new ArrayList<>();
                for (JsonObject child : store.cases) {
                    if (Store.num(child, "table_id") == Store.num(c, "id")) {
                        children.add(caseRow(child, base));
                    }
                }
                JsonObject patient = store.patient(Store.str(c, "patient_id"));
                String body = "<dl>" + dd("Form", Store.str(form, "title")) + dd("Patient", patient == null ? "" : Store.fullName(patient))
                        + dd("Facility", Store.str(store.facility(Store.num(c, "facility_id")), "name"))
                        + dd("Created", Store.str(c, "created_at")) + "</dl>" + table(rows, "Question", "Answer")
                        + "<h2>Files</h2>" + table(attached, "File", "Bytes") + "<h2>Rows</h2>" + table(children, "Case", "Form", "Patient", "Created");
                return page("Case " + Store.str(c, "id"), user, lang, body);
            }
            case "invoices/pay": {
                JsonObject invoice = Store.find(store.invoices, "id", segs.get(2));
                if (invoice == null || Store.num(invoice, "user_id") != Store.num(user, "id")) {
                    return null;
                }
                // A billing stand-in: Pay takes no payment, and the invoice stays unpaid.
                String note = "1".equals(r.form.get("pay")) ? "<p class=\"error\">Payment can't be taken here.</p>" : "";
                String body = note + "<dl>" + dd("Description", Store.str(invoice, "description")) + dd("Amount",
                        Store.nz(Store.str(invoice, "amount")) + " " + Store.nz(Store.str(invoice, "currency")))
                        + dd("Case", Store.str(invoice, "case_id")) + dd("Status", Store.str(invoice, "status")) + "</dl>"
                        + ("unpaid".equals(Store.str(invoice, "status"))
                        ? "<form method=\"post\"><input type=\"hidden\" name=\"pay\" value=\"1\"><button type=\"submit\">Pay</button></form>" : "");
                return page("Invoice " + Store.str(invoice, "id"), user, lang, body);
            }
            default:
                return null;
        }
    }

    private List<JsonObject> visibleCases(JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : Store.byId(store.cases)) {
            if (store.canSee(user, c)) {
                out.add(c);
            }
        }
        return out;
    }

    private String[] caseRow(JsonObject c, String base) {
        JsonObject form = store.questionnaire(Store.num(c, "questionnaire_id"));
        JsonObject p = store.patient(Store.str(c, "patient_id"));
        return new String[] {a(base + "cases/view/" + Store.str(c, "id"), "#" + Store.str(c, "id")),
            esc(form == null ? "" : Store.str(form, "title")), esc(p == null ? "" : Store.fullName(p)), esc(Store.str(c, "created_at"))};
    }

    private String facilityName(long id) {
        JsonObject f = store.facility(id);
        return esc(f == null ? "" : Store.str(f, "name"));
    }

    private static String joinNames(JsonObject names) {
        List<String> out = new ArrayList<>();
        names.entrySet().forEach(e -> out.add(e.getValue().getAsString()));
        return String.join(", ", out);
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---- HTML ----

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String a(String href, String text) {
        return "<a href=\"" + esc(href) + "\">" + esc(text) + "</a>";
    }

    private static String dd(String term, String value) {
        return "<dt>" + esc(term) + "</dt><dd>" + esc(value) + "</dd>";
    }

    /** A table; cells are HTML already escaped. */
    private static String table(List<String[]> rows, String... headers) {
        if (rows.isEmpty()) {
            return "<p class=\"empty\">Nothing here yet.</p>";
        }
        StringBuilder sb = new StringBuilder("<table><tr>");
        Arrays.stream(headers).forEach(h -> sb.append("<th>").append(esc(h)).append("</th>"));
        sb.append("</tr>");
        for (String[] row : rows) {
            sb.append("<tr>");
            Arrays.stream(row).forEach(cell -> sb.append("<td>").append(cell).append("</td>"));
            sb.append("</tr>");
        }
        return sb.append("</table>").toString();
    }

    private static String loginForm() {
        return "<form method=\"post\"><label>Email or username <input name=\"email\"></label>"
                + "<label>Password <input name=\"password\" type=\"password\"></label><button type=\"submit\">Sign in</button></form>";
    }

    static String page(String title, JsonObject user, String lang, String body) {
        String who = user == null ? "" : "<p class=\"user\">Signed in as " + esc(Store.str(user, "name"))
                + " (" + esc(Store.str(user, "username")) + ")</p>";
        return "<!DOCTYPE html><html lang=\"" + esc(lang) + "\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:16px}table{border-collapse:collapse}"
                + "td,th{border:1px solid #ccc;padding:4px 8px;text-align:left}.error{color:#b00}</style></head><body>"
                + who + "<h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    static String notFound(String path) {
        return page("Not found", null, "en", "<p>No page at " + esc(path) + ".</p>");
    }

    /** A 32x32 PNG of one colour ("#rrggbb"). */
    static byte[] png(String color) {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int rgb;
        try {
            rgb = Color.decode(color).getRGB();
        } catch (RuntimeException e) {
            rgb = Color.GRAY.getRGB();
        }
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
