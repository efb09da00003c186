/*
 * Exposes the shared AppConstants.deviceModel under a package-private alias.
 */
package com.quametia.trickstermod;

/**
 * The feature tier of the running device.
 */
class FeatureTierHolder {
    static final DeviceModel level = AppConstants.deviceModel;
}
