/*
 * Persists sync state per user and per entity in one SharedPreferences store: a Gson-serialized
 * SyncRecord, the last sync timestamp and a count of API calls. Each key joins the username and
 * entity name with underscores, so each user and entity gets its own entries.
 */
package com.ralbelor.sync.adapter;

import android.text.TextUtils;

import com.ralbelor.ClickApplication;
import com.ralbelor.util.SharedPreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class SyncRecorder {
    /**
     * Entity names used inside keys; the sync helpers pass EVENT and TASK as the entity argument.
     */
    public static final String PATIENT = "patient";
    public static final String CASE = "case";
    public static final String EVENT = "event1";
    public static final String TASK = "task4";
	private static final String PREFERENCE_NAME = "SyncRecord";
	private static final String SYNC_TIME = "sync_time";
    private static final String CALL_API_TIME = "call_api_time";

	public static void saveRecord(String username, String entity, SyncRecord record) {
		SharedPreferenceUtils spUtils = new SharedPreferenceUtils(ClickApplication.getInstance(), PREFERENCE_NAME);
		Gson gson = new GsonBuilder().create();

		spUtils.put(getKey(username, entity), gson.toJson(record));
	}

	public static SyncRecord getRecord(String username, String entity) {
		SharedPreferenceUtils spUtils = new SharedPreferenceUtils(ClickApplication.getInstance(), PREFERENCE_NAME);
		Gson gson = new GsonBuilder().create();

		// A missing or empty entry yields SyncRecord(0, 1, 0, 0): no last update, page index 1
		// (the first page, as the sync loops also start from 1), no progress and a total of zero.
		String json = spUtils.get(getKey(username, entity), null);
		if (TextUtils.isEmpty(json))
			return new SyncRecord(0, 1, 0, 0);

		return gson.fromJson(json, SyncRecord.class);
	}

	public static void saveSyncTime(String username, String entity, long lastUpdated) {
		SharedPreferenceUtils spUtils = new SharedPreferenceUtils(ClickApplication.getInstance(), PREFERENCE_NAME);
		spUtils.put(getSyncTimeKey(username, entity), lastUpdated);
	}

	public static long getSyncTime(String username, String entity) {
		SharedPreferenceUtils spUtils = new SharedPreferenceUtils(ClickApplication.getInstance(), PREFERENCE_NAME);
		// Defaults to 0 when never saved, which the sync helpers turn into new Date(0), so the
		// first run asks for everything since the epoch.
		return spUtils.get(getSyncTimeKey(username, entity), 0L);
	}

    private static String getKey(String username, String entity) {
        // For username u1 and entity patient, the record key is u1_patient; getSyncTimeKey gives
        // u1_patient_sync_time and getCallApiTimeKey gives u1_patient_call_api_time.
        return String.format("%s_%s", username, entity);
    }

	private static String getSyncTimeKey(String username, String entity) {
		return String.format("%s_%s_%s", username, entity, SYNC_TIME);
	}

    public static void trackCallApiTime(String username, String entity) {
        SharedPreferenceUtils spUtils = new SharedPreferenceUtils(ClickApplication.getInstance(), PREFERENCE_NAME);
        // Starts from 0 when the key is absent, so the first call stores 1.
        int callApiTime = spUtils.get(getCallApiTimeKey(username, entity), 0) + 1;

        spUtils.put(getCallApiTimeKey(username, entity), callApiTime);
    }

    public static int getCallApiTime(String username, String entity) {
        SharedPreferenceUtils spUtils = new SharedPreferenceUtils(ClickApplication.getInstance(), PREFERENCE_NAME);
        return spUtils.get(getCallApiTimeKey(username, entity), 0);
    }

    private static String getCallApiTimeKey(String username, String entity) {
        return String.format("%s_%s_%s", username, entity, CALL_API_TIME);
    }

	public static void clear() {
		// All keys of every user and entity live in this one store named by PREFERENCE_NAME.
		new SharedPreferenceUtils(ClickApplication.getInstance(), PREFERENCE_NAME).clear();
	}

	public static class SyncRecord {
		private long lastUpdated;
		private int pageIndex;
		private int progress;
		private int total;

		/**
		 * The no-argument constructor gives Gson an instance to fill when getRecord parses stored
		 * JSON.
		 */
		public SyncRecord() {
		}

		public SyncRecord(long lastUpdated, int pageIndex, int progress, int total) {
			this.lastUpdated = lastUpdated;
			this.pageIndex = pageIndex;
			this.progress = progress;
			this.total = total;
		}

		public long getLastUpdated() {
			return lastUpdated;
		}

		public void setLastUpdated(long lastUpdated) {
			this.lastUpdated = lastUpdated;
		}

		public int getPageIndex() {
			return pageIndex;
		}

		public void setPageIndex(int pageIndex) {
			this.pageIndex = pageIndex;
		}

		public int getProgress() {
			return progress;
		}

		public int getTotal() {
			return total;
		}
	}
}
