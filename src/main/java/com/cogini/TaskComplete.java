package com.cogini;

/**
 * Callbacks of a finished background sync (auth/SynchronizeTask).
 */
public class TaskComplete {

    public interface OnTaskCompleted {
        void onTaskCompleted();

        /**
         * The server refused the stored credentials.
         */
        void onSessionExpired();
    }
}
