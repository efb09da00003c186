/*
 * Background service that saves or restores a global settings profile as a Java properties file.
 * The "backup_op" extra chooses the path and "backup_path" names the file. A backup walks setting
 * definitions through the config manager's shell, starting from "all". It then reads the current
 * values and stores them together with the kernel version. A restore loads the file, drops the
 * kernel version, and passes the remaining strings to preferences and then to the config manager.
 */
package com.quametia.trickstermod.tool.helper;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.quametia.trickstermod.AppPrefs;
import com.quametia.trickstermod.ConfigManager;
import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TrApp;
import com.quametia.trickstermod.TricksterUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import me.timos.br.BugLog;

public class ServiceGlobalProfile extends IntentService {
	private TrApp app = TrApp.getInstance();
	private ConfigManager configManager = ConfigManager.getInstance();
   public ServiceGlobalProfile() {
      super(ServiceGlobalProfile.class.getName());
   }

   // Collects the current values of all plain settings, descending into screens
   private void loadDefinitions(String kernelSetting, Properties out) throws IOException {
      // The output is parsed as properties: each name maps to a semicolon-separated definition
      // whose first element is its type.
      String rawDefinitions = configManager.runShell("define " + kernelSetting);
      Properties defs = new Properties();
      // Output containing "ctrl_na" leaves defs empty, which ends this branch of the walk.
      if (!TextUtils.isEmpty(rawDefinitions) && ! rawDefinitions.contains("ctrl_na"))
         defs.load(new StringReader(rawDefinitions));
      if (!defs.isEmpty()) {
         StringBuilder buffer = new StringBuilder();
         for (String prefName : defs.stringPropertyNames()) {
            String definition = defs.getProperty(prefName);
            String[] prefElements = TricksterUtils.SEMICOLON_PATTERN.split(definition);
            String prefType = prefElements[0];
            // The settings inside a screen are found by asking for the definition of its name plus
            // "_VIEW".
            if (prefType.equals("screen")) {
               loadDefinitions(prefName + "_VIEW", out);
            } else if (!Character.isUpperCase(prefType.charAt(0))
                    && !prefType.equals("group") && !prefType.equals("pic")
                    && !prefType.equals("profile")) {
               // Types that start with an uppercase letter, and the group, pic and profile types,
               // are skipped. The remaining names are collected so they can be read together.
               buffer.append(" ").append(prefName);
            }
         }
         if (buffer.length() > 0) {
            // All collected names go into one call, for example "get a b", and its properties
            // output is merged into out.
            rawDefinitions = configManager.runShell("get" + buffer.toString());
            out.load(new StringReader(rawDefinitions));
         }
      }
   }

   @Override
   protected void onHandleIntent(Intent workIntent) {
      if (workIntent.getBooleanExtra("backup_op", false)) {
         try {
            Properties backup = new Properties();
            loadDefinitions("all", backup);
            // An empty result means no values could be read, so no file is written.
            if (backup.isEmpty()) {
               BugLog.error("Couldn't backup kernel settings"); 
               return;
            }
            backup.setProperty("kernel_info", app.getKernelVersion());
            try (FileOutputStream out = new FileOutputStream(workIntent.getStringExtra("backup_path"))) {
               backup.store(out, "");
            }
            app.showToastResId(R.string.backup_successfully, Toast.LENGTH_SHORT);
			} catch (Exception e) {
            BugLog.errorWithCause("Couldn't backup kernel settings", e);
         }
      } else {
         try {
            restoreBackup(workIntent);
         } catch (Exception e) {
            BugLog.errorWithCause("Couldn't restore kernel settings", e);
         }
      }
   }

   private void restoreBackup(Intent workIntent) throws IOException {
      String backupPath = workIntent.getStringExtra("backup_path");
      Properties backup = new Properties();
      try (FileInputStream in = new FileInputStream(backupPath)) {
         backup.load(in);
      }
      // kernel_info is added only when a backup is written, so it is removed before the values are
      // applied.
      backup.remove("kernel_info");
      Bundle b = new Bundle();
      for (String rawKey : backup.stringPropertyNames()) {
         b.putString(rawKey, backup.getProperty(rawKey));
      }
      AppPrefs.getInstance().restoreSettings(b);
      configManager.applyBundle(b);
      app.showToastResId(R.string.global_profile_restored, Toast.LENGTH_SHORT);
   }
}
