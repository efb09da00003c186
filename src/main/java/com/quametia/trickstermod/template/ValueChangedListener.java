/*
 * Empty marker interface; NumberGroupSetting registers itself with StepSetting children through
 * it.
 */
package com.quametia.trickstermod.template;

public interface ValueChangedListener {
}
