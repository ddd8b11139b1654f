package com.pelnozo.floatmaillib;

import android.content.Context;

/**
 * Export and import of account and alert data. Shell until the issue "Export and import" fills it.
 */
public class DataTransfer {
    private static final String TODO = "filled by the issue \"Export and import\"";

    public static void exportData(Context context, int what) {
        throw new UnsupportedOperationException(TODO);
    }

    public static boolean importData(Context context, String filePath) {
        throw new UnsupportedOperationException(TODO);
    }
}
