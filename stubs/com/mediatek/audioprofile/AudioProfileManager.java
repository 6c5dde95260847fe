/*
 * Stand-in for MediaTek's device framework class com.mediatek.audioprofile.AudioProfileManager,
 * which only MTK firmware carries. It holds the members util.PowerConsumptionControl calls and
 * keeps each profile's vibration flag in memory.
 */
package com.mediatek.audioprofile;

import java.util.HashMap;
import java.util.Map;

public class AudioProfileManager {
    private final Map<String, Boolean> mVibration = new HashMap<String, Boolean>();

    public void setVibrationEnabled(String profileKey, boolean enabled) {
        mVibration.put(profileKey, enabled);
    }

    public boolean isVibrateOnTouchEnabled(String profileKey) {
        Boolean enabled = mVibration.get(profileKey);
        return enabled == null || enabled;
    }
}
