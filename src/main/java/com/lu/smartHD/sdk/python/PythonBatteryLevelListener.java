package com.lu.smartHD.sdk.python;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class PythonBatteryLevelListener {
    private Context context;
    private IntentFilter intentFilter;
    private Thread thread;
    private boolean running = true;
    private int batteryLevel = Integer.MIN_VALUE;
    private int chargingState = Integer.MIN_VALUE;

    private void readBatteryState() {
        Context ctx = context;
        if (ctx == null) {
            return;
        }
        Intent batteryStatus = ctx.registerReceiver(null, intentFilter);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL ? 1:0;
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int batteryPct = level * 100 / scale;
        if (isCharging != chargingState || batteryPct != batteryLevel) {
            chargingState = isCharging;
            batteryLevel = batteryPct;
            updateBattProperties(isCharging, batteryPct);
        }
    }

    public static PythonBatteryLevelListener create(Context context) {
        return new PythonBatteryLevelListener(context);
    }

    public void stop() {
        context = null;
        running = false;
        thread.interrupt();
    }

    protected PythonBatteryLevelListener(Context context) {
        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        this.context = context;
        thread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        while (running) {
                            readBatteryState();
                            try {
                                Thread.sleep(20 * 1000);
                            } catch (InterruptedException e) {
                                running = false;
                            }
                        }
                    }
                }
        );
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setDaemon(true);
        thread.start();
    }

    private native void updateBattProperties(int isCharging, int batteryLevel);
}
