/*
 * Info screen showing the device model, the device name, the kernel version and the donation
 * status. CPU stats are loaded once in the background, and device status is refreshed live while
 * the fragment is resumed. onResume and onPause start and stop that periodic refresh on a
 * single-thread scheduler, which onDestroy shuts down.
 */
package com.quametia.trickstermod.main;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quametia.trickstermod.AppConstants;
import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TrApp;
import com.quametia.trickstermod.tool.BundleTask;
import com.quametia.trickstermod.tool.CpuStats;
import com.quametia.trickstermod.tool.DeviceStatus;
import com.quametia.trickstermod.tool.SettingsAction;
import com.quametia.trickstermod.tool.helper.SystemStatsMonitor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class InfoFragment extends BaseFragment {

    private SystemStatsMonitor infoHelper;
    private TextView donateStatusView;
    /**
     * One scheduler thread per fragment instance. After onDestroy calls shutdownNow, any new
     * scheduling on it would be rejected.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture refreshTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrApp app = TrApp.getInstance();

        View view = inflater.inflate(R.layout.fragment_info, container, false);
        donateStatusView = (TextView) view.findViewById(R.id.textDonateStatus);

        // This must run after donateStatusView is assigned, because refreshContent writes to it.
        refreshContent();

        TextView deviceStats = (TextView) view.findViewById(R.id.textDeviceInfo);
        deviceStats.setText(Html.fromHtml(getString(R.string.device_infos,
                AppConstants.deviceModel.getModelName(), Build.DEVICE, app.getKernelVersion())));

        CpuStats cpuStats = (CpuStats) view.findViewById(R.id.cpuStats);

        // Skipped when the fragment is recreated from saved state.
        if (savedInstanceState == null) {
            new BundleTask().execute(getActivity(), new SettingsAction[]{cpuStats.getGetter()});
        }

        DeviceStatus deviceStatus = (DeviceStatus) view.findViewById(R.id.deviceStatus);
        infoHelper = new SystemStatsMonitor(getActivity(), deviceStatus);

        // Handing the view to BaseFragment turns on its scroll saving and restoring.
        super.fragmentView = view;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        startRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        scheduler.shutdownNow();
    }

    @Override
    public void refreshContent() {
        donateStatusView.setText(Html.fromHtml(
                getString(R.string.donate_status, getString(TrApp.getInstance().isPremium() ?
                        R.string.message_donated : R.string.no))));
    }

    private void startRefresh() {
        // The null check keeps a repeated onResume from scheduling a second task.
        if (refreshTask == null) {
            infoHelper.start();
            // The task runs at once and then every 3 seconds on the scheduler thread, not the main
            // thread.
            refreshTask = scheduler.scheduleAtFixedRate(infoHelper, 0, 3, TimeUnit.SECONDS);
        }
    }

    private void stopRefresh() {
        if (refreshTask != null) {
            // cancel(true) interrupts a run in progress. The field is cleared so the next
            // startRefresh schedules again, and closeAll runs only after the cancel.
            refreshTask.cancel(true);
            refreshTask = null;
            infoHelper.closeAll();
        }
    }
}
