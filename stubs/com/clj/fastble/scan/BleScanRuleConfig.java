/*
 * Part of the stand-in for the FastBle library (com.clj.fastble), which no registry here serves:
 * which devices BleManager.scan reports.
 */
package com.clj.fastble.scan;

import java.util.UUID;

public class BleScanRuleConfig {

    private UUID[] serviceUuids = new UUID[0];
    private String[] deviceNames = new String[0];
    private boolean fuzzy;

    public UUID[] getServiceUuids() {
        return serviceUuids;
    }

    /**
     * True when no names are set, or the name is one of them (contains one, when fuzzy).
     */
    public boolean matchesName(String name) {
        if (deviceNames.length == 0) {
            return true;
        }
        for (String wanted : deviceNames) {
            if (name != null && (fuzzy ? name.contains(wanted) : name.equals(wanted))) {
                return true;
            }
        }
        return false;
    }

    /**
     * There is no setScanTimeOut here, so a scan always stops after BleManager's fixed 10 seconds.
     */
    public static class Builder {

        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setServiceUuids(UUID[] uuids) {
            config.serviceUuids = uuids;
            return this;
        }

        public Builder setDeviceName(boolean fuzzy, String... names) {
            config.fuzzy = fuzzy;
            config.deviceNames = names;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
