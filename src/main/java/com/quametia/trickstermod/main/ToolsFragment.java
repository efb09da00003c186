/*
 * Tools screen that inflates optional panels only where the device or kernel supports them. It
 * loads the current state of ADB over Wi-Fi, the hostname and, if shown, the bootloader modder in
 * one background BundleTask. refreshContent later reloads only ADB and the hostname.
 */
package com.quametia.trickstermod.main;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.quametia.trickstermod.AppConstants;
import com.quametia.trickstermod.ConfigManager;
import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TricksterUtils;
import com.quametia.trickstermod.tool.AdbWireless;
import com.quametia.trickstermod.tool.BootloaderModder;
import com.quametia.trickstermod.tool.BundleTask;
import com.quametia.trickstermod.tool.HostnameSetter;
import com.quametia.trickstermod.tool.SettingsAction;

import java.io.IOException;
import java.util.ArrayList;

public class ToolsFragment extends BaseFragment {
    private HostnameSetter hostnameSetter;
    private AdbWireless adbWireless;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ConfigManager cm = ConfigManager.getInstance();

        View view = inflater.inflate(R.layout.fragment_tool, container, false);
        hostnameSetter = (HostnameSetter) view.findViewById(R.id.hostnameSetter);
        adbWireless = (AdbWireless) view.findViewById(R.id.adbWireless);

        // Create an intent to detect whether AppOps summary can be launched
        Intent si = new Intent();
        // On KitKat and later, the AppOps page is reached through the main Settings activity with
        // the fragment name as an extra; earlier releases address a dedicated
        // AppOpsSummaryActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            si.setClassName("com.android.settings",
                    "com.android.settings.Settings");
            si.setAction(Intent.ACTION_MAIN);
            si.addCategory(Intent.CATEGORY_DEFAULT);
            si.putExtra(":android:show_fragment",
                    "com.android.settings.applications.AppOpsSummary");
        } else {
            si.setClassName("com.android.settings",
                    "com.android.settings.Settings$AppOpsSummaryActivity");
        }
        // If AppOps summary can be launched then show the shortcut
        if (getActivity().getPackageManager().resolveActivity(si, 0) != null
                && !TricksterUtils.isVersionAtLeast(new int[]{4, 4, 2}, Build.VERSION.RELEASE)) {
            // Inflated only when the intent resolves and isVersionAtLeast returns false for {4, 4,
            // 2} against the release string.
            ViewStub appOpsStub = (ViewStub) view.findViewById(R.id.appOpsLauncher);
            appOpsStub.inflate();
        }

        // Stays null when the device lacks bootloader mod support, which keeps its getter out of
        // the load list below.
        BootloaderModder bootloaderModder;

        if (AppConstants.deviceModel.supportsBootloaderMod()) {
            bootloaderModder = (BootloaderModder) ((ViewStub) view.findViewById(R.id.bootloaderModder)).inflate();
        } else {
            bootloaderModder = null;
        }

        // A null kernel partition means the backup and restore panel is never inflated.
        if (AppConstants.deviceModel.getKernelPartition() != null) {
            ((ViewStub) view.findViewById(R.id.kernelBackupRestore)).inflate();
        }

        // If loading the properties fails, the error is ignored and the color panel stays
        // uninflated.
        try {
            // Check whether this kernel supports the N4_GADV_SCREEN color setting
            if (!TextUtils.isEmpty(cm.loadProperties().getProperty("N4_GADV_SCREEN"))) {
                ((ViewStub) view.findViewById(R.id.n4ColorSetter)).inflate();
            }
        } catch (IOException e) {
            // Do nothing
        }

        // The initial load runs only on first creation, not when the fragment is recreated from
        // saved state.
        if (savedInstanceState == null) {
            ArrayList<SettingsAction> loaders = new ArrayList<>();
            loaders.add(adbWireless.getGetter());
            loaders.add(hostnameSetter.getGetter());

            if (bootloaderModder != null) {
                loaders.add(bootloaderModder.getGetter());
            }

            // Getters are passed in list order: ADB, then hostname, then the bootloader modder
            // when present.
            new BundleTask().execute(getActivity(),
                    loaders.toArray(new SettingsAction[loaders.size()]));
        }

        super.fragmentView = view;

        return view;
    }

    @Override
    public void refreshContent() {
        // The bootloader getter is left out, so only ADB and the hostname reload.
        new BundleTask().execute(getActivity(), new SettingsAction[]{
                adbWireless.getGetter(), hostnameSetter.getGetter()
        });
    }
}
