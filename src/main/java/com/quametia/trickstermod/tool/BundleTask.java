/*
 * Runs SettingsAction objects and routes each result bundle to the settings view that asked for
 * it. applyActions executes each action and publishes its bundle with the view id under a fixed
 * key. deliverBundle strips that key and looks up the view inside the fragment shown in the
 * container.
 */
package com.quametia.trickstermod.tool;

import android.app.Fragment;
import android.os.Bundle;

import com.quametia.trickstermod.BackgroundTask;
import com.quametia.trickstermod.R;

public class BundleTask extends BackgroundTask {
   @Override
   protected Object doInBackground(Object[] params) {
      return applyActions((SettingsAction[]) params);
   }

   @Override
   protected void onProgressUpdate(Object[] bundles) {
      deliverBundle((Bundle[]) bundles);
   }

   protected Void applyActions(SettingsAction... actions) {
      for (SettingsAction action : actions) {
         Bundle b = action.execute();
         // The target view id travels inside the result bundle
         b.putInt("SDLGSDFLGJHRWEGL", action.getViewId());
         publishProgress(new Bundle[] { b });
      }
      return null;
   }

   protected void deliverBundle(Bundle... bundles) {
      if (bundles.length > 0 && bundles[0] != null) {
         Bundle b = bundles[0];
         int viewId = b.getInt("SDLGSDFLGJHRWEGL");
         b.remove("SDLGSDFLGJHRWEGL");
         // A result is dropped if no fragment sits in the container, if the fragment is not
         // visible, or if no view with that id is found.
         Fragment fr = getFragmentManager().findFragmentById(R.id.fragment_container);
         if (fr != null && fr.isVisible()) {
            BaseSettingsFragmentView targetView = (BaseSettingsFragmentView) fr.getView().findViewById(viewId);
            if (targetView != null) {
               targetView.onBundleReceived(b);
            }
         }
      }
   }
}
