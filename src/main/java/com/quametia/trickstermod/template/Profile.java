/*
 * Holds a named list of setting values and a fixed flag, and converts the values to and from one
 * string joined by the separator of COLON_PATTERN.
 */
package com.quametia.trickstermod.template;

import android.text.TextUtils;

import com.quametia.trickstermod.TricksterUtils;

public class Profile {
	private String name;
	private String[] values; // do not change members in runtime!
	private boolean fixed;

	public Profile(String name, String values, boolean fixed) {
		this.name = name;
		this.values = splitValues(values);
		this.fixed = fixed;
	}

	public Profile(String name, String[] values, boolean fixed) {
		this.name = name;
		this.values = values;
		this.fixed = fixed;
	}

	public static String joinValues(String[] values) {
		return TextUtils.join(TricksterUtils.COLON_PATTERN.toString(), values);
	}

	public static String[] splitValues(String values) {
		return TricksterUtils.COLON_PATTERN.split(values);
	}

	/**
	 * The joined values act as the profile's identity: ProfileSetting keys both its index map and
	 * its stored profiles by them, so two profiles with equal values share one key.
	 */
	public String getHashValue() {
		return joinValues(values);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getValues() {
		return values;
	}

	public boolean isFixed() {
		return fixed;
	}

	@Override
	public String toString() {
		return "Profile{" + this.getName() + ";" + this.getHashValue() + ";"
				+ this.isFixed() + "}";
	}
}
