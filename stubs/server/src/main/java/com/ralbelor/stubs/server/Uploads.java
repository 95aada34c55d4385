// Stand-in: part of the replacement of the app's server, for runs and tests on this machine.
// The chunked case upload of UploadCaseWorker: start, resume, chunks, then the package is
// decrypted, its signature checked, unzipped and stored as a case.
package com.ralbelor.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class Uploads {
    static final int CHUNK = 64 * 1024;
    static final String ANSWERS_ENTRY = "answers.json";

    private final Store store;
    private final Map<String, Transfer> transfers = new HashMap<>();

    private static final class Transfer {
        byte[] data;
        boolean[] received;
        JsonObject result;
    }

    Uploads(Store store) {
        this.store = store;
    }

    /** POST {uuid} with {"size":n,"key":"device"}: a new transfer (or the result of a finished one). */
    JsonObject start(String uuid, String body) {
        Transfer done = transfers.get(uuid);
        if (done != null && done.result != null) {
            return done.result;
        }
        long size;
        try {
            size = Store.num(JsonParser.parseString(body).getAsJsonObject(), "size");
        } catch (RuntimeException e) {
            return corrupt("the start request is not JSON with a size");
        }
        if (size <= 0 || size > 256L * 1024 * 1024) {
            return corrupt("invalid upload size " + size);
        }
        Transfer t = new Transfer();
        t.data = new byte[(int) size];
        t.received = new boolean[(int) ((size + CHUNK - 1) / CHUNK)];
        transfers.put(uuid, t);
        return next(t);
    }

    /** GET {uuid}: what is still missing. Unknown uuid: an empty range, which makes the app start over. */
    JsonObject resume(String uuid) {
        Transfer t = transfers.get(uuid);
        if (t == null) {
            return restart();
        }
        return t.result != null ? t.result : next(t);
    }

    /** POST {uuid}/{chunk} with the bytes [start,end) of the package. */
    JsonObject chunk(String uuid, String chunkId, byte[] bytes, String base) {
        Transfer t = transfers.get(uuid);
        if (t == null) {
            return restart();
        }
        if (t.result != null) {
            return t.result;
        }
        int index;
        try {
            index = Integer.parseInt(chunkId);
        } catch (NumberFormatException e) {
            return next(t);
        }
        if (index < 0 || index >= t.received.length) {
            return next(t);
        }
        int start = index * CHUNK;
        int end = Math.min(t.data.length, start + CHUNK);
        if (bytes.length != end - start) {
            return next(t);
        }
        System.arraycopy(bytes, 0, t.data, start, bytes.length);
        t.received[index] = true;
        for (boolean got : t.received) {
            if (!got) {
                return next(t);
            }
        }
        t.result = finish(t.data, base);
        t.data = null;
        return t.result;
    }

    private static JsonObject next(Transfer t) {
        int done = 0;
        int missing = -1;
        for (int i = 0; i < t.received.length; i++) {
            if (t.received[i]) {
                done++;
            } else if (missing < 0) {
                missing = i;
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("status", "pending");
        r.addProperty("chunk", String.valueOf(missing));
        r.addProperty("start", missing * CHUNK);
        r.addProperty("end", Math.min(t.data.length, (missing + 1) * CHUNK));
        r.addProperty("percent", done * 100 / t.received.length);
        return r;
    }

    private static JsonObject restart() {
        JsonObject r = new JsonObject();
        r.addProperty("status", "pending");
        r.addProperty("chunk", "0");
        r.addProperty("start", 0);
        r.addProperty("end", 0);
        r.addProperty("percent", 0);
        return r;
    }

    private static JsonObject corrupt(String error) {
        JsonObject r = new JsonObject();
        r.addProperty("status", "corrupt");
        r.addProperty("error", error);
        return r;
    }

    private JsonObject finish(byte[] data, String base) {
        Crypto.Opened opened;
        try {
            opened = Crypto.open(data, store.serverKeys().getPrivate(), store::signerKey);
        } catch (IOException e) {
            return corrupt(e.getMessage());
        }
        JsonObject user = store.userBySigningId(opened.signingId());
        String answersText = null;
        JsonArray attached = new JsonArray();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(opened.zip()))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                byte[] content = zip.readAllBytes();
                if (ANSWERS_ENTRY.equals(e.getName())) {
                    answersText = new String(content, StandardCharsets.UTF_8);
                } else {
                    JsonObject f = new JsonObject();
                    f.addProperty("name", e.getName());
                    f.addProperty("size", content.length);
                    attached.add(f);
                }
            }
        } catch (IOException e) {
            return corrupt("the package is not a readable zip: " + e.getMessage());
        }
        if (answersText == null) {
            return corrupt("the package has no " + ANSWERS_ENTRY);
        }
        JsonObject answers;
        JsonObject c;
        try {
            answers = JsonParser.parseString(answersText).getAsJsonObject();
            c = store.saveCase(user, answers, attached);
        } catch (RuntimeException e) {
            return corrupt("the answers cannot be stored: " + e.getMessage());
        }
        System.out.println("upload stored as case " + Store.str(c, "id") + " from " + opened.signingId());
        return finished(user, c, base);
    }

    /** The finished reply, with what the case's questionnaire asks for. */
    private JsonObject finished(JsonObject user, JsonObject c, String base) {
        JsonObject form = store.questionnaire(Store.num(c, "questionnaire_id"));
        JsonObject r = new JsonObject();
        r.addProperty("status", "finished");
        r.addProperty("case_id", Store.num(c, "id"));
        r.addProperty("case_uuid", Store.str(c, "case_uuid"));
        if (form.has("invoice") && form.get("invoice").isJsonObject()) {
            JsonObject invoice = form.getAsJsonObject("invoice").deepCopy();
            invoice.addProperty("id", Store.nextId(store.invoices));
            invoice.addProperty("case_id", Store.num(c, "id"));
            invoice.addProperty("user_id", Store.num(user, "id"));
            invoice.addProperty("status", "unpaid");
            invoice.addProperty("created_at", Store.now());
            store.invoices.add(invoice);
            r.addProperty("invoice_id", Store.num(invoice, "id"));
        }
        String next = Store.str(form, "next_page_url");
        if (!Store.empty(next)) {
            JsonObject patient = store.patient(Store.str(c, "patient_id"));
            next = next.replace("{case_id}", Store.str(c, "id"))
                    .replace("{facility_id}", Store.str(c, "facility_id"))
                    .replace("{patient_id}", Store.nz(Store.str(patient, "identifier")));
            r.addProperty("next_page_url", Server.absolute(base, next));
        }
        if (form.has("reward") && form.get("reward").isJsonObject()) {
            JsonObject reward = form.getAsJsonObject("reward").deepCopy();
            reward.addProperty("id", Store.nextId(store.rewards));
            reward.addProperty("date", Store.now().substring(0, 10));
            reward.addProperty("icon", Server.absolute(base, Store.str(reward, "icon")));
            reward.addProperty("user_id", Store.num(user, "id"));
            reward.addProperty("case_id", Store.num(c, "id"));
            store.rewards.add(reward);
            r.add("reward", reward);
        }
        if (Store.bool(form, "facilities_reply")) {
            r.add("facilities", store.names(user, "facilities", store.facilities));
        }
        if (Store.bool(form, "is_profile")) {
            r.addProperty("need_update_profile", Store.bool(user, "need_update_profile"));
        }
        return r;
    }
}
