/*
 * Lists the four recording modes. For each it gives whether the mode sends live video, stores
 * locally or both, the profile name and primary and secondary bitrates it uses, and the string key
 * it is saved under. fromKey turns a saved key back into a mode. The connection states and
 * StateMachine read the mode, and STORE_ONLY makes them keep or request READY.
 */
package com.lu.smartHD.sdk.service;

import resources.BitrateConstants;

public enum RecordingMode {
    LIVE {
        @Override
        public String getProfileName() {
            return "PROFILE_BALANCED";
        }

        @Override
        public int getPrimaryBitrate() {
            return BitrateConstants.LIVE_BITRATE;
        }

        @Override
        public int getSecondaryBitrate() {
            return BitrateConstants.LIVE_BITRATE;
        }

        @Override
        public String getKey() {
            return LIVE_KEY;
        }

        @Override
        public boolean isLiveEnabled() {
            return true;
        }

        @Override
        public boolean isStoreEnabled() {
            return false;
        }

        @Override
        boolean canTransitionTo(RecordingMode target) {
            return target == STORE_AND_FORWARD;
        }
    },
    STORE_AND_FORWARD {
        @Override
        public String getProfileName() {
            return "PROFILE_STORE_AND_FORWARD";
        }

        @Override
        public int getPrimaryBitrate() {
            return BitrateConstants.STORE_AND_FORWARD_PRIMARY_BITRATE;
        }

        @Override
        public int getSecondaryBitrate() {
            return BitrateConstants.STORE_AND_FORWARD_SECONDARY_BITRATE;
        }

        @Override
        public String getKey() {
            return STORE_AND_FORWARD_KEY;
        }

        @Override
        public boolean isLiveEnabled() {
            return false;
        }

        @Override
        public boolean isStoreEnabled() {
            return true;
        }

        @Override
        boolean canTransitionTo(RecordingMode target) {
            return target == LIVE;
        }
    },
    /**
     * Shares LIVE's profile name and differs from it by storing as well and by its own primary and
     * secondary bitrates.
     */
    LIVE_AND_STORE {
        @Override
        public String getProfileName() {
            return "PROFILE_BALANCED";
        }

        @Override
        public int getPrimaryBitrate() {
            return BitrateConstants.LIVE_AND_STORE_PRIMARY_BITRATE;
        }

        @Override
        public int getSecondaryBitrate() {
            return BitrateConstants.LIVE_AND_STORE_SECONDARY_BITRATE;
        }

        @Override
        public String getKey() {
            return LIVE_AND_STORE_KEY;
        }

        @Override
        public boolean isLiveEnabled() {
            return true;
        }

        @Override
        public boolean isStoreEnabled() {
            return true;
        }

        @Override
        boolean canTransitionTo(RecordingMode target) {
            return target == STORE_AND_FORWARD;
        }
    },
    /**
     * Shares STORE_AND_FORWARD's profile name but uses one bitrate for both streams.
     */
    STORE_ONLY {
        @Override
        public String getProfileName() {
            return "PROFILE_STORE_AND_FORWARD";
        }

        @Override
        public int getPrimaryBitrate() {
            return BitrateConstants.STORE_ONLY_BITRATE;
        }

        @Override
        public int getSecondaryBitrate() {
            return BitrateConstants.STORE_ONLY_BITRATE;
        }

        @Override
        public String getKey() {
            return STORE_KEY;
        }

        @Override
        public boolean isLiveEnabled() {
            return false;
        }

        @Override
        public boolean isStoreEnabled() {
            return true;
        }

        @Override
        boolean canTransitionTo(RecordingMode target) {
            return target == LIVE;
        }
    };

    /**
     * getKey returns these values and fromKey matches against them, so each must stay distinct for
     * a key to map back to one mode.
     */
    public static String LIVE_KEY = "live";
    public static String STORE_AND_FORWARD_KEY = "storeAndForward";
    public static String LIVE_AND_STORE_KEY = "liveAndStore";
    public static String STORE_KEY = "store";

    public abstract String getProfileName();

    public abstract int getPrimaryBitrate();

    public abstract int getSecondaryBitrate();

    public abstract String getKey();

    public abstract boolean isLiveEnabled();

    public abstract boolean isStoreEnabled();

    /**
     * Each mode allows one target: LIVE and LIVE_AND_STORE allow STORE_AND_FORWARD,
     * STORE_AND_FORWARD and STORE_ONLY allow LIVE; every other target, the mode itself included,
     * gives false.
     */
    abstract boolean canTransitionTo(RecordingMode target);

    /** The name the screens show, e.g. "Store and forward". */
    public String getTitle() {
        // Keeps the first letter of the constant, lower-cases the rest and turns underscores into
        // spaces: LIVE_AND_STORE gives "Live and store".
        return name().charAt(0) + name().substring(1).toLowerCase().replace('_', ' ');
    }

    /** Only the live modes have a video delay; the engine reports delay changes only for them. */
    public boolean hasVideoDelay() {
        return isLiveEnabled();
    }

    /**
     * Checks values() in declaration order and returns the first mode with an equal key; an
     * unknown key falls back to LIVE, and a null key throws NullPointerException from key.equals.
     */
    public static RecordingMode fromKey(String key) {
        for (RecordingMode profile: RecordingMode.values()) {
            if (key.equals(profile.getKey())) {
                return profile;
            }
        }
        return LIVE;
    }
}
