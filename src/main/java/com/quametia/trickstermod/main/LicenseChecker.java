/*
 * Receives either a license text or an error. On an error it only logs, and only when the message
 * equals the permission error. Otherwise it parses the text as properties and computes a value by
 * reflection from an app token. It shows a warning toast when that value, as hex, differs from the
 * entry for the running version name.
 */
package com.quametia.trickstermod.main;

import android.widget.Toast;

import com.quametia.trickstermod.AppConstants;
import com.quametia.trickstermod.TrApp;

import java.io.StringReader;
import java.math.BigInteger;
import java.util.Properties;

import me.timos.br.BugLog;

class LicenseChecker implements com.a.a.b.g<String> {
    private TrApp app;

    LicenseChecker() {
        app = TrApp.getInstance();
    }

    @Override
    public void a(Exception ex, String license) {
        if (ex != null) {
            if (AppConstants.permissionErrorMessage.equals(ex.getMessage())) {
                BugLog.debug("No internet permission");
            }
        } else {
            // Any failure in this block, from parsing to reflection, is caught and ignored, and
            // then no warning is shown.
            try {
                Properties properties = new Properties();
                properties.load(new StringReader(license));

                // The token getter, the verifier class, its constructor argument type and its
                // methods are all looked up by names held in AppConstants.
                String token = app.getClass().getMethod(AppConstants.tokenMethodName).invoke(app).toString();
                Class<?> ac = Class.forName(AppConstants.verifierClassName);
                Object at = ac.getConstructor(String.class).newInstance(token);
                // The method named by valueMethodName must return a long, which is unboxed and
                // written in lowercase hex; for example, 255 becomes "ff".
                Object value = ac.getMethod(AppConstants.verifierMethodName, String.class)
                        .invoke(at, AppConstants.verifierArgument);
                // Result
                String result = BigInteger.valueOf(
                        (long) value.getClass().getMethod(AppConstants.valueMethodName).invoke(value)
                ).toString(16);
                // The match ignores case. A version with no entry in the properties yields null,
                // which never matches, so the warning shows.
                final String rs = result;

                // Compare the computed value with the one published for this version
                if (!rs.equalsIgnoreCase(properties.getProperty(app.getVersionName()))) {
                    BugLog.debug("BiChom");
                    app.showToastResId(AppConstants.warningMessageResId, Toast.LENGTH_LONG);
                }
            } catch (Exception e) {
                // Ignored
            }
        }
    }
}
