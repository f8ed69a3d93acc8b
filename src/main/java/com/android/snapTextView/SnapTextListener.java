package com.android.snapTextView;

/** Told when the snap caption bar is touched (selected) and when a drag of it ends (changed). */
public interface SnapTextListener {

    void onSnapTextSelected(SnapTextView view);

    /**
     * Sent only when a drag actually moved the bar, not for a plain tap.
     */
    void onSnapTextChanged(SnapTextView view);
}
