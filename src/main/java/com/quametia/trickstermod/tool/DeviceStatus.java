/*
 * Shows live device readings (CPU load, memory, per-core clocks, GPU clock, battery and CPU
 * temperature, and voltages) as labelled progress-bar rows that are filled from each stats Intent
 * passed to onStats. initView maps row keys to their views in a SparseArray. A row may start as a
 * ViewStub, and showStatusRow or showVoltage inflate it on first use and swap the result into the
 * map. Each inflation is recorded in a Bundle so that onRestoreInstanceState can re-inflate the
 * same rows after the view is recreated. Temperatures arrive in tenths of a degree Celsius and are
 * shown in Celsius or Fahrenheit according to the kernel settings.
 */
package com.quametia.trickstermod.tool;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quametia.trickstermod.R;
import com.quametia.trickstermod.SavedState;
import com.quametia.trickstermod.TricksterUtils;
import com.quametia.trickstermod.tool.helper.StatsListener;

import java.text.DecimalFormat;

public class DeviceStatus extends BaseSettingsView implements StatsListener {

    /**
     * Shared "#.#" format with at most one decimal place, so 90.5 stays "90.5" and 3.0 becomes
     * "3"; memory figures use it as well as temperatures.
     */
    private static final DecimalFormat temperatureFormat = new DecimalFormat("#.#");

    /**
     * Maps each row key to its row view: resource ids for the fixed rows and 0–7 for the core
     * rows. A value may still be a ViewStub until its row is first shown.
     */
    private SparseArray<View> views;
    /**
     * Battery health labels, indexed by the health code from the stats Intent.
     */
    private String[] batteryStatusNames;
    /**
     * Maps the string form of each inflated row key to an id; it is saved and restored with the
     * view state.
     */
    private Bundle inflatedIds = new Bundle();

    public DeviceStatus(Context context) {
        this(context, null);
    }

    public DeviceStatus(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeviceStatus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        views = new SparseArray<>();

        initView();
    }

    private String getMaxTemp() {
        return kernelSettings.isTempUnitInF() ? "212°F" : "100°C";
    }

    private String getMinTemp() {
        return kernelSettings.isTempUnitInF() ? "32°F" : "0°C";
    }

    private String formatTemperature(float temperature) {
        // Converts Celsius to Fahrenheit, e.g. 32.5 gives 9 * 32.5 / 5 + 32 = 90.5. Celsius mode
        // uses String.valueOf instead, so 32.5 prints as "32.5" without the shared format.
        return kernelSettings.isTempUnitInF() ? temperatureFormat.format(9 * temperature / 5 + 32) : String.valueOf(temperature);
    }

    private String getTempUnit() {
        return getResources().getString(kernelSettings.isTempUnitInF() ? R.string.unit_f : R.string.unit_c);
    }

    @Override
    protected void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.tool_device_status, this, true);

        views.put(R.id.viewCpuUsage, findViewById(R.id.viewCpuUsage));
        views.put(R.id.viewMemStats, findViewById(R.id.viewMemStats));
        views.put(R.id.viewBatteryTemp, findViewById(R.id.viewBatteryTemp));
        views.put(R.id.viewCpuTemp, findViewById(R.id.viewCpuTemp));
        views.put(R.id.viewOmapVolts, findViewById(R.id.viewOmapVolts));
        views.put(R.id.viewGpuFreq, findViewById(R.id.viewGpuFreq));

        // Core rows are keyed by their zero-based core index
        views.put(0, findViewById(R.id.viewCore1));
        views.put(1, findViewById(R.id.viewCore2));
        views.put(2, findViewById(R.id.viewCore3));
        views.put(3, findViewById(R.id.viewCore4));
        views.put(4, findViewById(R.id.viewCore5));
        views.put(5, findViewById(R.id.viewCore6));
        views.put(6, findViewById(R.id.viewCore7));
        views.put(7, findViewById(R.id.viewCore8));

        this.setOrientation(LinearLayout.VERTICAL);
        this.setPadding(0, 10, 0, 10);

        // The labels come from one resource string split on semicolons, so each label's position
        // in that string must match its health code.
        batteryStatusNames = TricksterUtils.SEMICOLON_PATTERN.split(
                getResources().getString(R.string.battery_status));
    }

    /**
     * Each block handles one reading and runs only when its extra is present with a usable value.
     * An Intent carrying only some readings therefore updates just those rows and leaves the
     * others as last shown.
     */
    @Override
    public void onStats(Intent data) {
        int cpuUsage = data.getIntExtra("cpu_usage", -1);
        if (cpuUsage > -1) {
            showStatusRow(
                    R.id.viewCpuUsage,
                    getResources().getString(R.string.cpu_usage, cpuUsage),
                    "0%", "100%",
                    cpuUsage, 100
            );
        }

        // Both values must be nonzero; a missing extra defaults to 0 and skips the row.
        int memTotal = data.getIntExtra("mem_total", 0);
        int memUsed = data.getIntExtra("mem_used", 0);
        if (memTotal != 0 && memUsed != 0) {
            // Divided by 1024 and formatted to one decimal, e.g. 3072 gives "3" and 1536 gives
            // "1.5"; the progress bar still uses the raw integers.
            String memTotalStr = temperatureFormat.format(memTotal / 1024f);
            String memUsedStr = temperatureFormat.format(memUsed / 1024f);

            showStatusRow(
                    R.id.viewMemStats,
                    getResources().getString(R.string.mem_stats,
                            memUsedStr, memTotalStr),
                    "0MB", memTotalStr,
                    memUsed, memTotal
            );
        }

        // max_freq gates the core rows and serves as the shared maximum for every core's progress
        // bar and right label.
        int maxFreq = data.getIntExtra("max_freq", -1);
        if (maxFreq > -1) {
            int[] coreSpeeds = data.getIntArrayExtra("core_speeds");
            // Defaults to one core when the count is missing. Each index below the count reads
            // core_speeds and fills the core row keyed by that index.
            int numOfCores = data.getIntExtra("num_of_cores", 1);

            for (int i = 0; i < numOfCores; i++) {
                // A speed of 0 is shown as offline in the main text, with an empty progress bar.
                if (coreSpeeds[i] == 0) {
                    showStatusRow(
                            i,
                            getResources().getString(R.string.corex,
                                    i, getResources().getString(R.string.offline),
                                    ""),
                            getResources().getString(R.string.offline),
                            String.valueOf(maxFreq),
                            coreSpeeds[i], maxFreq
                    );
                } else {
                    showStatusRow(
                            i,
                            getResources().getString(R.string.corex,
                                    i, coreSpeeds[i], "MHz"),
                            getResources().getString(R.string.offline),
                            String.valueOf(maxFreq),
                            coreSpeeds[i], maxFreq
                    );
                }
            }
        }

        // Element 0 is the current GPU clock and element 1 its maximum, which becomes the bar's
        // total.
        int[] gpuFreq = data.getIntArrayExtra("gpu_freq");
        if (gpuFreq != null) {
            showStatusRow(
                    R.id.viewGpuFreq,
                    getResources().getString(R.string.gpu_freq, gpuFreq[0]),
                    "0", String.valueOf(gpuFreq[1]),
                    gpuFreq[0], gpuFreq[1]
            );
        }

        int temperature = data.getIntExtra("temperature", -1);
        if (temperature > -1) {
            // Converts tenths of a degree, e.g. 325 becomes 32.5. The bar then shows (int) 32.5 =
            // 32 out of 100, which fits the 0–100 °C (32–212 °F) end labels in either unit.
            float temp = temperature / 10f;

            // A missing health code defaults to BATTERY_HEALTH_GOOD; any code at or past the end
            // of the label array falls back to entry 1.
            int health = data.getIntExtra("health", BatteryManager.BATTERY_HEALTH_GOOD);
            String status;
            if (health >= batteryStatusNames.length) status = batteryStatusNames[1];
            else status = batteryStatusNames[health];

            showStatusRow(
                    R.id.viewBatteryTemp,
                    getResources().getString(R.string.battery_temp, formatTemperature(temp), status, getTempUnit()),
                    getMinTemp(), getMaxTemp(),
                    (int) temp, 100
            );
        }

        // Uses the same tenths convention as the battery, but the bar uses integer division, so
        // 457 fills 45 of 100.
        int cpuTemp = data.getIntExtra("cpu_temp", -1);
        if (cpuTemp > -1) {
            showStatusRow(
                    R.id.viewCpuTemp,
                    getResources().getString(R.string.cpu_temp, formatTemperature(cpuTemp / 10f), getTempUnit()),
                    getMinTemp(), getMaxTemp(),
                    cpuTemp / 10, 100
            );
        }

        // Each voltage needs a positive value; the -1 default and 0 both leave its label
        // untouched.
        int coreVol = data.getIntExtra("core_vol", -1);
        if (coreVol > 0) {
            showVoltage(R.id.textCoreVol, coreVol, R.string.core_vol);
        }

        int ivaVol = data.getIntExtra("iva_vol", -1);
        if (ivaVol > 0) {
            showVoltage(R.id.textIvaVol, ivaVol, R.string.iva_vol);
        }

        int mpuVol = data.getIntExtra("mpu_vol", -1);
        if (mpuVol > 0) {
            showVoltage(R.id.textMpuVol, mpuVol, R.string.mpu_vol);
        }
    }

    /**
     * Saves only the ids of inflated rows; the readings themselves are not saved and reappear with
     * the next onStats call.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable p = super.onSaveInstanceState();
        return new SavedState(p, inflatedIds);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any other state type goes straight to the superclass, and no rows are re-inflated.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        inflatedIds = ss.getBundle();

        // Each key is the string form of a row key, and the stored int is the id looked up in the
        // fresh layout, where it is cast to ViewStub. The inflated view is put back under the
        // parsed key so later updates find it.
        for (String id : inflatedIds.keySet()) {
            int viewId = inflatedIds.getInt(id);

            ViewStub viewStub = (ViewStub) findViewById(viewId);
            final View inflatedLayout = viewStub.inflate();

            views.put(Integer.valueOf(id), inflatedLayout);
        }
    }

    /**
     * All three voltages live in one shared layout. Whichever voltage arrives first inflates it,
     * and each call then shows and fills only its own label.
     */
    private void showVoltage(int viewId, int voltage, int labelId) {
        View voltLayout = views.get(R.id.viewOmapVolts);
        if (voltLayout instanceof ViewStub) {
            voltLayout = ((ViewStub) voltLayout).inflate();
            views.put(R.id.viewOmapVolts, voltLayout);

            // Recorded under its own resource id so that a restore re-inflates the shared layout.
            inflatedIds.putInt(String.valueOf(R.id.viewOmapVolts), R.id.viewOmapVolts);
        }

        TextView volts = (TextView) voltLayout.findViewById(viewId);
        volts.setVisibility(VISIBLE);
        volts.setText(getResources().getString(labelId, voltage));
    }

    /**
     * The `leftText` argument fills the left label and `rightText` the right.
     */
    private void showStatusRow(int viewId, String mainText, String leftText, String rightText, int cur, int total) {
        // Inflates the row lazily: the first call replaces the stub in the map with the inflated
        // layout and records it, and later calls reuse that layout.
        View view = views.get(viewId);
        if (view instanceof ViewStub) {
            view = ((ViewStub) view).inflate();
            views.put(viewId, view);
            // Stores the inflated layout's id under the row key; for core rows that key is the
            // core index, not a resource id.
            inflatedIds.putInt(String.valueOf(viewId), view.getId());
        }

        TextView textStatus = (TextView) view.findViewById(R.id.textStatus);
        textStatus.setText(mainText);

        TextView textLeft = (TextView) view.findViewById(R.id.textLeft);
        textLeft.setText(leftText);

        TextView textRight = (TextView) view.findViewById(R.id.textRight);
        textRight.setText(rightText);

        ProgressBar progBar = (ProgressBar) view.findViewById(R.id.progBar);
        // Max is set before progress so the new progress is not clamped to the previous maximum.
        progBar.setMax(total);
        progBar.setProgress(cur);
    }
}
