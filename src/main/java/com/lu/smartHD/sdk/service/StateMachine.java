/*
 * Serializes connection-state changes: setState posts each request to the worker thread, where the
 * current ConnectionState accepts, replaces or refuses it, and an accepted state notifies the
 * listener through onEnter. updateFromConnection turns ping and subscription results into a
 * request, and setProfile sets the RecordingMode that every transition consults.
 */
package com.lu.smartHD.sdk.service;

import app.log.Logger;
import network.StateListener;

public class StateMachine {
        private ConnectionState state = ConnectionState.NONE;
        private RecordingMode profile = RecordingMode.LIVE;
        private StateListener listener;
        private SmartManager.WorkerThread dispatcher;

        public RecordingMode getMode() {
                return this.profile;
        }

        public StateMachine(StateListener listener, SmartManager.WorkerThread dispatcher) {
                this.listener = listener;
                this.dispatcher = dispatcher;
        }

        public ConnectionState getState() {
                return this.state;
        }

        /**
         * A successful ping gives READY with a subscription and ONLINE_NO_LICENSE without; a
         * failed ping gives OFFLINE_LICENSED or OFFLINE the same way.
         */
        void updateFromConnection(boolean pingOk, boolean checkSubscription) {
                ConnectionState status;
                if (pingOk) {
                        if (checkSubscription) {
                                status = ConnectionState.READY;
                        } else {
                                status = ConnectionState.ONLINE_NO_LICENSE;
                        }
                } else if (checkSubscription) {
                        status = ConnectionState.OFFLINE_LICENSED;
                } else {
                        status = ConnectionState.OFFLINE;
                }

                setState(status);
        }

        public void setState(final ConnectionState requestedState) {
                // The change happens later on the dispatcher's thread, so getState() right after
                // this call may still return the old state; state and profile are read when the
                // task runs.
                dispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                                final ConnectionState newState = state.transition(requestedState, profile);
                                if (newState != null) {
                                        state = newState;
                                        Logger.info("LuSmartStateMachine","RequestedState= "+requestedState +"onStateEntered: "+newState);
                                        newState.onEnter(listener);
                                } else {
                                        Logger.warn("LuSmartStateMachine","state not accepted, can not switch from " + state + " to " + requestedState);
                                }
                        }
                });
        }

        /**
         * Writes NONE directly on the caller's thread, skipping the transition rules and firing no
         * callback.
         */
        void reset() {
                this.state = ConnectionState.NONE;
        }

        public void setDispatcher(SmartManager.WorkerThread dispatcher) {
                this.dispatcher = dispatcher;
        }

        void setProfile(final RecordingMode profile, boolean pingOk, boolean checkSubscription) {
                this.profile = profile;
                // The profile is stored before the request is posted, so the transition sees it;
                // STORE_ONLY asks for READY whatever the checks report.
                if (profile == RecordingMode.STORE_ONLY) {
                        setState(ConnectionState.READY);
                } else {
                        updateFromConnection(pingOk, checkSubscription);
                }
        }
}
