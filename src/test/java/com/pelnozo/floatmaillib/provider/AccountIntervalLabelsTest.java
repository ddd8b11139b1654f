/*
 * Checks that every label in the check-interval string array parses to its interval in
 * milliseconds, and that each interval turns back into the same label. It also checks the fallback
 * taken when a label or a value is not in the list.
 */
package com.pelnozo.floatmaillib.provider;

import android.content.Context;

import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.provider.MailProviderContract.AccountSettings.IntervalLabels;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The check interval labels that CheckIntervalDialog lists and the account editor stores. */
@RunWith(RobolectricTestRunner.class)
public class AccountIntervalLabelsTest {

    @Test
    public void everyListedLabelParsesAndLabelsBack() {
        Context cxt = RuntimeEnvironment.getApplication();
        String[] labels = cxt.getResources().getStringArray(AppResources.Arrays.check_interval);
        // Interval in milliseconds for each label, in array order: -1 first, then 1, 5, 10, 15, 30
        // and 60 minutes; the length check below keeps the two lists aligned.
        int[] values = { -1, 60000, 300000, 600000, 900000, 1800000, 3600000 };
        assertEquals(values.length, labels.length);
        for (int i = 0; i < labels.length; i++) {
            assertEquals(values[i], IntervalLabels.parseIntervalLabel(cxt, labels[i]));
            assertEquals(labels[i], IntervalLabels.getIntervalLabel(cxt, values[i]));
        }
        // A label that is not in the array falls back to 600000 ms rather than failing.
        assertEquals(600000, IntervalLabels.parseIntervalLabel(cxt, "Every week"));
        // A value that is not listed falls back the same way: 42 ms gets labels[3], the label that
        // parses to 600000.
        assertEquals(labels[3], IntervalLabels.getIntervalLabel(cxt, 42));
    }
}
