/*
 * Shows the app's own preference screen: each control is filled from AppPrefs in onCreateView and
 * every change is written straight back, with no apply step. Check boxes and switches go through
 * onCheckedChanged, while buttons open dialogs for the delay, duration, icon, language and theme.
 * The color service switch also starts or stops ServiceMakoColor and exists only when the kcal
 * sysfs file is present.
 */
package com.quametia.trickstermod.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.quametia.trickstermod.AppPrefs;
import com.quametia.trickstermod.IconAuthor;
import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TrApp;
import com.quametia.trickstermod.TricksterUtils;
import com.quametia.trickstermod.service.ServiceMakoColor;

import java.io.File;

public class FragmentSettings extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	Button delayButton;
	Button durationButton;
	Button iconButton;

	private CheckBox kernelSettingsBox;
	private CheckBox hostnameBox;
	private CheckBox sysctlBox;
	private CheckBox notificationBox;
	private Switch colorServiceSwitch;
	private Switch tempUnitSwitch;
	private Button languageButton;
	private Button themeButton;
	private TrApp app = TrApp.getInstance();
	private AppPrefs prefs = AppPrefs.getInstance();

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Controls are matched by identity against the fields set in onCreateView;
		// colorServiceSwitch stays null when the kcal file is missing, so its branch only matches
		// once it has been inflated.
		if(button == this.kernelSettingsBox) {
			this.prefs.setSetOnBoot(isChecked);
		}
		else if(button == this.hostnameBox) {
			this.prefs.setHostnameSetOnBoot(isChecked);
		}
		else if(button == this.sysctlBox) {
            this.prefs.setSysctlSetOnBoot(isChecked);
        }
		else if(button == this.notificationBox) {
            this.prefs.setSetOnBootNotification(isChecked);
        }
		else if(button == this.colorServiceSwitch) {
			this.prefs.setColorService(isChecked);
			// The preference is saved first, then the service is started or stopped to match the
			// new value.
			Intent intent = new Intent(this.app, ServiceMakoColor.class);
			if(isChecked) {
				this.app.startService(intent);
			}
			else {
				this.app.stopService(intent);
			}
		}
		else if(button == this.tempUnitSwitch) {
			this.prefs.setTempUnitInF(isChecked);
		}
	}

	@Override
	public void onClick(View view) {
		// Each button only opens a dialog fragment; nothing is written to prefs here.
		if(view == this.delayButton) {
			new DelayDialogFragment().show(getFragmentManager(), null);
		}
		else if(view == this.durationButton) {
			new DurationDialog().show(getFragmentManager(), null);
		}
		else if(view == this.iconButton) {
			new IconDialogFragment().show(getFragmentManager(), null);
		}
		else if(view == languageButton) {
			new LanguageDialogFragment().show(getFragmentManager(), null);
		}
		else if(view == themeButton) {
			new ThemeDialogFragment().show(getFragmentManager(), null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_settings, container, false);

		
		this.kernelSettingsBox = (CheckBox) view.findViewById(R.id.pref_sob_kernel_settings);
		this.hostnameBox = (CheckBox)view.findViewById(R.id.pref_sob_hostname);
		this.sysctlBox = (CheckBox) view.findViewById(R.id.pref_sob_sysctl);
		this.notificationBox = (CheckBox) view.findViewById(R.id.pref_sob_notification);
		this.delayButton = (Button) view.findViewById(R.id.pref_sob_delay);
		this.tempUnitSwitch = (Switch)view.findViewById(R.id.pref_temp_unit);
		this.durationButton = (Button) view.findViewById(R.id.pref_agp_duration);
		this.iconButton = (Button) view.findViewById(R.id.pref_icon);
		this.languageButton = (Button)view.findViewById(R.id.pref_language);
		this.themeButton = (Button)view.findViewById(R.id.pref_theme);
		
		// Checked states are set before any listener is attached further down, so loading them
		// does not fire onCheckedChanged and rewrite prefs.
		this.kernelSettingsBox.setChecked(this.prefs.isSetOnBoot()); 
		this.hostnameBox.setChecked(this.prefs.isHostnameSetOnBoot());
		this.sysctlBox.setChecked(this.prefs.isSysctlSetOnBoot());
		this.notificationBox.setChecked(this.prefs.isSetOnBootNotification());
		this.tempUnitSwitch.setChecked(this.prefs.isTempUnitInF());
		int d = this.prefs.getSetOnBootDelay();
		// A value of 0 shows the disabled label; e.g. delay 30 fills the format with "30", delay 0
		// with the disabled string.
		this.delayButton.setText(getString(R.string.pref_sob_delay, (d == 0) ? getString(R.string.pref_disabled_item) : String.valueOf(d)));
		d = this.prefs.getApplyGracePeriod();
		this.durationButton.setText(getString(R.string.pref_agp_duration, (d == 0) ? getString(R.string.pref_disabled_item) : String.valueOf(d)));

		// The stored icon is an ordinal into IconAuthor.values().
		int iconIndex = this.prefs.getIcon();
		this.iconButton.setText(IconAuthor.values()[iconIndex].getAuthorName());

		// Language codes and names are parallel arrays: the index of the stored locale among the
		// codes selects the displayed name.
		this.languageButton.setText(this.app.getLanguageNames()[TricksterUtils.indexOfString(this.app.getLanguageCodes(), this.prefs.getLocale())]);

		// The stored theme is an index into the themes string array.
		this.themeButton.setText(getActivity().getResources().getStringArray(R.array.themes)[prefs.getTheme()]);

		this.kernelSettingsBox.setOnCheckedChangeListener(this);
		this.hostnameBox.setOnCheckedChangeListener(this);
		this.sysctlBox.setOnCheckedChangeListener(this);
		this.notificationBox.setOnCheckedChangeListener(this);
		this.delayButton.setOnClickListener(this);
		this.durationButton.setOnClickListener(this);
		this.tempUnitSwitch.setOnCheckedChangeListener(this);
		this.iconButton.setOnClickListener(this);
		this.languageButton.setOnClickListener(this);
		this.themeButton.setOnClickListener(this);

		// The color service option is only offered when the kcal control exists
		ViewStub stub = (ViewStub)view.findViewById(R.id.pref_color_service);
		// When the file is absent the stub stays unexpanded and no switch or listener is created.
		final File colorFile = new File("/sys/devices/platform/kcal_ctrl.0/kcal");
		if(colorFile.exists()) {
			this.colorServiceSwitch = (Switch)stub.inflate().findViewById(R.id.pref_color_service);
			// Here too the saved value is applied before the listener, so inflating does not start
			// or stop the service.
			this.colorServiceSwitch.setChecked(this.prefs.isColorServiceEnabled());
			this.colorServiceSwitch.setOnCheckedChangeListener(this);
		}

		this.fragmentView = view;
		return view;
	}
}
