/*
 * Lists CPU time in state from a bundle keyed by state number as text, each value a long array
 * whose first entry is the time in milliseconds and whose second is shown beside it as the share.
 * Key "-1" carries the total, "0" deep sleep and the rest frequencies in MHz; rows are sorted
 * numerically and frequencies with zero time go to a not-used line under the total. The setter is
 * the getter, so pushes and the warp box only trigger a fresh read, and the last bundle is kept
 * for a view restore.
 */
package com.quametia.trickstermod.tool;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quametia.trickstermod.R;
import com.quametia.trickstermod.SavedState;
import com.quametia.trickstermod.TricksterUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * CPU time in state: each frequency's time and share, deep sleep and the total. With warp on, the
 * times count from the moment warp was turned on.
 */
public class CpuStats extends BaseSettingsFragmentView implements CompoundButton.OnCheckedChangeListener {
    /**
     * Numeric order: "-1" (elapsed time) first, then "0" (deep sleep), then the frequencies.
     */
    static final Comparator<String> stateComparator = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            // Keys must parse as longs, else NumberFormatException. Example: "384", "1512", "-1",
            // "0" sort to -1, 0, 384, 1512, where string order would put "1512" before "384".
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        }
    };

    private CpuTimeInStateReader getter;
    private CheckBox warpBox;
    private LinearLayout statesLayout;
    private TextView statusView;
    private Bundle state;

    public CpuStats(Context context) {
        this(context, null);
    }

    public CpuStats(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CpuStats(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @Override
    protected void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.tool_cpu_stats, this, true);
        warpBox = (CheckBox) findViewById(R.id.checkWarp);
        statesLayout = (LinearLayout) findViewById(R.id.layoutStates);
        statusView = (TextView) findViewById(R.id.textStatus);
        // The warp box starts from the stored setting; its listener is attached after, so this
        // does not trigger a read.
        warpBox.setChecked(kernelSettings.isCpuStatsWarp());
        warpBox.setOnCheckedChangeListener(this);
        setOrientation(VERTICAL);
        setPadding(0, 10, 0, 10);
    }

    @Override
    public SettingsAction getGetter() {
        if (getter == null) {
            getter = new CpuTimeInStateReader();
            getter.setViewId(getId());
        }
        return getter;
    }

    /**
     * Nothing is written back: a push reads the stats again.
     */
    @Override
    public SettingsAction getSetter() {
        return getGetter();
    }

    @Override
    public void onBundleReceived(Bundle b) {
        state = b;
        // Rows are cleared first so a new read replaces them instead of adding to them.
        statesLayout.removeAllViews();
        // Only "-1" means the kernel gives no time-in-state statistics.
        if (b.size() <= 1) {
            statusView.setText(R.string.cpu_stats_na_kernel);
            return;
        }
        List<String> keys = new ArrayList<>(b.keySet());
        Collections.sort(keys, stateComparator);
        List<String> unused = new ArrayList<>();
        // The first key after sorting is "-1", the total, which goes in the status line instead of
        // a row.
        for (String key : keys.subList(1, keys.size())) {
            long[] state = b.getLongArray(key);
            // A frequency with zero time joins the unused list; deep sleep gets a row even at
            // zero.
            if (state[0] == 0 && !"0".equals(key)) {
                unused.add(key);
                continue;
            }
            // Deep sleep uses its string resource; a frequency key such as "1512" is shown as
            // "1512 MHz".
            String name = "0".equals(key) ? getResources().getString(R.string.deep_sleep) : key + " MHz";
            TextView row = new TextView(getContext());
            row.setText(getResources().getString(R.string.state_text, name, formatDuration(state[0]), state[1]));
            statesLayout.addView(row);
        }
        String status = getResources().getString(R.string.total_state_time, formatDuration(b.getLongArray("-1")[0]));
        if (!unused.isEmpty()) {
            // Unused keys are joined in sorted order, for example "384, 1512", on a second line.
            status += "\n" + getResources().getString(R.string.not_used_states, TextUtils.join(", ", unused));
        }
        statusView.setText(status);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning warp on stores the current times as offsets on the next read; off drops them.
        kernelSettings.setCpuStatsWarp(isChecked);
        // A fresh read is asked for at once so the list reflects the new warp setting.
        pullBundle();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable p = super.onSaveInstanceState();
        return new SavedState(p, state);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // The stats last shown are shown again; a tab that never received them stays empty.
        if (ss.getBundle() != null) {
            onBundleReceived(ss.getBundle());
        }
    }

    private String formatDuration(long millis) {
        long[] t = TricksterUtils.splitDurationMillis(millis);
        // t[0] is the day count: 0 uses hhmmss with only t[1] to t[3], 1 uses dd_hhmmss and 2 or
        // more dds_hhmmss.
        if (t[0] == 0) {
            return getResources().getString(R.string.hhmmss, t[1], t[2], t[3]);
        }
        return getResources().getString(t[0] == 1 ? R.string.dd_hhmmss : R.string.dds_hhmmss, t[0], t[1], t[2], t[3]);
    }
}
