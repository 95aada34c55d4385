package com.ralbelor.sync.helper;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Base of the sync helpers that write their rows through a content provider.
 */
public abstract class BaseSyncHelper {

    /**
     * Runs the operations in one batch on the provider of this authority (in one transaction, see
     * sync.provider.TableProvider). An empty list does nothing.
     */
    protected void applyBatch(ContentResolver resolver, String authority, ArrayList<ContentProviderOperation> operations)
            throws RemoteException, OperationApplicationException {
        if (operations.isEmpty()) {
            return;
        }
        resolver.applyBatch(authority, operations);
    }
}
