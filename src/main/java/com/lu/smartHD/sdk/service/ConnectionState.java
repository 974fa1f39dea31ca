/*
 * Models the connection and recording life cycle as states. Each state decides which requested
 * next state it accepts and which listener callback fires on entry. transition takes the requested
 * state and the current RecordingMode and returns the state to enter: usually the request itself,
 * sometimes a substitute such as READY or RECORDING_STOPPED, or null to refuse it. StateMachine
 * applies the result and then calls onEnter on it, and a recording runs RECORDING_STARTED,
 * RECORDING, RECORDING_STOPPED and back to READY.
 */
package com.lu.smartHD.sdk.service;

import network.StateListener;

public enum ConnectionState {
    /**
     * The starting state, and the one reset returns to; it fires no callback and only OFFLINE or
     * ONLINE leave it, so a first request for READY, for example, is refused.
     */
    NONE {
        @Override
        void onEnter(StateListener listener) {
        }

        @Override
        ConnectionState transition(ConnectionState newState, RecordingMode profile) {
            switch (newState) {
                case OFFLINE:
                case ONLINE:
                    return newState;
            }
            return null;
        }
    },
    OFFLINE {
        @Override
        void onEnter(StateListener listener) {
            listener.onOffline();
        }

        @Override
        ConnectionState transition(ConnectionState newState, RecordingMode profile) {
            switch (newState) {
                case ONLINE:
                case CHECK_LICENSE:
                case READY:
                    return newState;
            }
            return null;
        }
    },
    OFFLINE_LICENSED {
        @Override
        void onEnter(StateListener listener) {
            listener.onIdle();
        }

        @Override
        ConnectionState transition(ConnectionState newState, RecordingMode profile) {
            switch (newState) {
                case ONLINE:
                case READY:
                    return newState;
            }
            return null;
        }
    },
    ONLINE {
        @Override
        void onEnter(StateListener listener) {
            listener.onOnline();
        }

        @Override
        ConnectionState transition(ConnectionState newState, RecordingMode profile) {
            switch (newState) {
                case OFFLINE:
                    // In STORE_ONLY mode losing the connection leads to READY instead of OFFLINE,
                    // so the listener gets onReady rather than onOffline.
                    if (profile == RecordingMode.STORE_ONLY) {
                        return READY;
                    }
                    return newState;
                case CHECK_LICENSE:
                case READY:
                    return newState;
            }
            return null;
        }
    },
    CHECK_LICENSE {
        @Override
        void onEnter(StateListener listener) {
            listener.onCheckLicense();
        }

        @Override
        ConnectionState transition(ConnectionState newState, RecordingMode profile) {
            // In STORE_ONLY any request, even one for CHECK_LICENSE itself, moves on to READY
            // without waiting for the license result.
            if (profile == RecordingMode.STORE_ONLY) {
                return READY;
            }
            switch (newState) {
                case OFFLINE:
                case READY:
                case ONLINE_NO_LICENSE:
                    return newState;
            }
            return null;
        }
    },
    ONLINE_NO_LICENSE {
        @Override
        void onEnter(StateListener listener) {
            listener.onNoLicense();
        }

        @Override
        ConnectionState transition(ConnectionState newState, RecordingMode profile) {
            switch (newState) {
                case ONLINE:
                case OFFLINE:
                case CHECK_LICENSE:
                case READY:
                    return newState;
            }
            return null;
        }
    },
    READY {
        @Override
        void onEnter(StateListener listener) {
            listener.onReady();
        }

        @Override
        ConnectionState transition(ConnectionState newState, RecordingMode profile) {
            switch (newState) {
                case ONLINE:
                    // ONLINE while ready keeps READY, but READY is still entered again, so onReady
                    // fires once more.
                    return READY;
                case CHECK_LICENSE:
                case RECORDING_STARTED:
                    return newState;
                case OFFLINE:
                case OFFLINE_LICENSED:
                case ONLINE_NO_LICENSE:
                    // As in ONLINE, STORE_ONLY keeps READY when the connection or the license is
                    // lost; other modes go to the requested state.
                    if (profile == RecordingMode.STORE_ONLY) {
                        return READY;
                    }
                    return newState;
            }
            return null;
        }
    },
    RECORDING_STARTED {
        @Override
        void onEnter(StateListener listener) {
            listener.onStartRecording();
        }

        @Override
        ConnectionState transition(ConnectionState newState, RecordingMode profile) {
            switch (newState) {
                // Losing the connection while recording starts ends in RECORDING_STOPPED rather
                // than an offline state; from there only READY is accepted.
                case OFFLINE:
                case OFFLINE_LICENSED:
                    return RECORDING_STOPPED;
                case RECORDING:
                case RECORDING_STOPPED:
                    return newState;
            }
            return null;
        }
    },

    RECORDING {
        @Override
        void onEnter(StateListener listener) {
            listener.onStatusRefresh();
        }

        @Override
        ConnectionState transition(ConnectionState newState, RecordingMode profile) {
            // Only RECORDING_STOPPED leaves RECORDING; an OFFLINE request is refused here, unlike
            // in RECORDING_STARTED.
            switch (newState) {
                case RECORDING_STOPPED:
                    return newState;
            }
            return null;
        }
    },
    RECORDING_STOPPED {
        @Override
        void onEnter(StateListener listener) {
            listener.onStopRecording();
        }

        @Override
        ConnectionState transition(ConnectionState newState, RecordingMode profile) {
            switch (newState) {
                case READY:
                    return newState;
            }
            return null;
        }
    };

    /**
     * Returns null to refuse; a request naming the current state is refused by every state except
     * CHECK_LICENSE in STORE_ONLY mode, which turns it into READY.
     */
    abstract ConnectionState transition(ConnectionState newState, RecordingMode profile);

    /**
     * StateMachine stores the new state before calling this, so getState() already returns it
     * during the callback.
     */
    abstract void onEnter(StateListener listener);


}
