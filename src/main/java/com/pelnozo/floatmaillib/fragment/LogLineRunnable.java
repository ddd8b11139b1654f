/*
 * Runs on the UI thread to insert one new log line at position 0 of the fragment's adapter, so the
 * newest line appears first.
 */
package com.pelnozo.floatmaillib.fragment;

class LogLineRunnable implements Runnable {
    final LogFragment.LogListener owner;
    private final String line;

    LogLineRunnable(LogFragment.LogListener listener, String line) {
        owner = listener;
        this.line = line;
    }

    @Override
    public void run() {
        owner.fragment.adapter.insert(line, 0);
        owner.fragment.adapter.notifyDataSetChanged();
    }
}
