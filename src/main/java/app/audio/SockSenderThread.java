/*
 * Sends queued packets on a background thread so producers do not wait on the network. enqueue
 * appends records to pendingItems under its lock and wakes the thread. run moves everything
 * pending into batch, sends each record through owner.send via sendPacket, and between batches
 * reports network and call state changes to the engine. requestStop lets the thread send what is
 * already queued and then exit. clearQueues discards both queues after an error.
 */
package app.audio;

import android.os.SystemClock;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class SockSenderThread extends Thread
{
    /**
     * Filled by producers and emptied by run. Compound steps synchronize on the list itself, which
     * is also the monitor that wait and notifyAll use.
     */
    public List pendingItems = null;
    /**
     * Holds one batch taken out of pendingItems, so sending happens without holding that lock.
     */
    public List batch = null;
    public volatile boolean stopRequested = false;
    /**
     * Set once a stop is seen. The loop then ends at the start of the next pass, so at most one
     * more batch goes out.
     */
    public boolean draining = false;
    public SockTransport owner;
    public AppContext engine = null;
    public long sendStartMs = 0L;
    /**
     * Creation time of the last packet handled, reset to zero while the queue is empty or cleared.
     */
    public long lastItemMs = 0L;

    public SockSenderThread(final SockTransport inOwner) {
        owner = inOwner;
        engine = owner.engine;
        final Object state = engine.callState;
        pendingItems = Collections.synchronizedList(new LinkedList());
        batch = Collections.synchronizedList(new LinkedList());
    }

    public final void clearQueues() {
        try {
            lastItemMs = 0L;
            if (!pendingItems.isEmpty()) {
                engine.log(5, "EVENT, socksender reset a", false);
                synchronized (pendingItems) { pendingItems.clear(); }
            }
            if (!batch.isEmpty()) {
                engine.log(5, "EVENT, socksender reset b", false);
                batch.clear();
            }
            lastItemMs = 0L;
        } catch(Throwable t) {
            engine.logException(3, "SockSenderReset", t);
        }
    }

    public final boolean sendPacket(final int inKind, final byte[] inData, final int inLen) {
        final boolean verbose = AppContext.verbose;
        sendStartMs = SystemClock.elapsedRealtime();
        boolean ret = owner.send(owner.getChannel(), owner.getRemote(), inData, inLen, inKind);
        // A send slower than 900 ms is logged only while engine.slowSendCount is above 3. The
        // message shows whole seconds, so 1500 ms reads as 1 sec.
        if (engine.slowSendCount > 3 && (SystemClock.elapsedRealtime() - sendStartMs) > 900L) {
            engine.lastWarnMs = SystemClock.elapsedRealtime();
            engine.log(4, "WARNING, sock sender send took " + Long.toString((SystemClock.elapsedRealtime() - sendStartMs) / 1000L) + " sec for " + inData.length + " bytes", false);
        }
        sendStartMs = SystemClock.elapsedRealtime();
        return ret;
    }

    public final boolean enqueue(final LogRecord inRec) {
        // Returns false only when the queue does not exist. Otherwise the record is accepted and
        // the waiting sender is woken.
        if (pendingItems == null) return false;
        synchronized (pendingItems) {
            pendingItems.add(inRec);
            pendingItems.notifyAll();
            return true;
        }
    }

    public final void requestStop() {
        try {
            stopRequested = true;
            try {
                // notifyAll outside a block synchronized on pendingItems throws
                // IllegalMonitorStateException. The catch then runs, and the placeholder enqueue,
                // which takes the lock, does the waking.
                if (pendingItems != null) pendingItems.notifyAll();
            } catch(Throwable ignored) {
                // 98222 marks a wake-up placeholder, not a packet to send
                enqueue(new LogRecord(null, 98222, null, 0));
            }
        } catch(Throwable ignored) {}
    }

    @Override
    public final void run() {
        int netState;
        int sectionId;
        try {
            AppContext.tagThread("socksender");
            setName("socksender");
            lastItemMs = 0L;
            netState = 0;
            sectionId = 1;
        } catch(Throwable fatal) {
            AppContext.fatal("FATALCATCH: jhf5fdssd56gf");
            return;
        }
        // Each pass checks for a stop, reports state changes, waits for items, takes a batch and
        // sends it. A failure in a pass is logged with sectionId, which marks the last step
        // reached.
        try {
            while (true) {
                if (draining) break;
                try {
                    if (stopRequested) {
                        draining = true;
                        if (pendingItems.isEmpty()) break;
                    }
                    sectionId = 2;
                    // Each state call fires only on a change: 1 is network up with no call, 3 is
                    // any active call, and 2 is network down with no call.
                    if (netState != 1 && engine.isNetworkUp() && !engine.isCallActive()) {
                        netState = 1;
                        engine.startState("tss1");
                    } else if (netState != 3 && engine.isCallActive()) {
                        netState = 3;
                        engine.holdState("tss2");
                    } else if (netState != 2 && !engine.isNetworkUp() && !engine.isCallActive()) {
                        netState = 2;
                        engine.idleState("tss3");
                    }
                    if (stopRequested && pendingItems.isEmpty()) break;
                    SystemClock.elapsedRealtime();
                    long lptime0;
                    synchronized (pendingItems) {
                        while (true) {
                            sectionId = 6;
                            if (!pendingItems.isEmpty()) break;
                            lastItemMs = 0L;
                            // Waits 2 s while the engine is inactive and no stop is pending,
                            // otherwise 400 ms, then checks again. enqueue cuts the wait short.
                            if (!stopRequested && engine != null && !engine.active) {
                                pendingItems.wait(2000L);
                            } else {
                                pendingItems.wait(400L);
                            }
                        }
                        if (pendingItems.isEmpty()) {
                            AppContext.sleepMs(10L);
                            continue;
                        }
                        sectionId = 2501;
                        lptime0 = SystemClock.elapsedRealtime();
                        batch.clear();
                        // Copying and clearing under one lock means items enqueued during the send
                        // land in the next batch.
                        for (int n = 0; n < pendingItems.size(); n++) {
                            final LogRecord rec = (LogRecord)pendingItems.get(n);
                            batch.add(rec);
                        }
                        sectionId = 2502;
                        pendingItems.clear();
                    }
                    // Holding the lock for more than 400 ms while taking the batch is logged as a
                    // delay.
                    if ((SystemClock.elapsedRealtime() - lptime0) > 400L) {
                        engine.lastWarnMs = SystemClock.elapsedRealtime();
                        if (engine.logLevel >= 5) {
                            engine.log(5, "WARNING,delayed oop socksender synchronized list get2 " + Long.toString(SystemClock.elapsedRealtime() - lptime0), false);
                        }
                    }
                    final int queuedCount = batch.size();
                    boolean bulkDropped = false;
                    for (int idx = 0; idx < queuedCount; idx++) {
                        sectionId = 8;
                        final LogRecord pkt = (LogRecord)batch.get(idx);
                        // Null entries and placeholders are skipped without sending.
                        if (pkt == null || pkt.kind == 98222) {
                            sectionId = 9;
                            if (engine.logLevel >= 4) {
                                engine.log(4, "WARNING, socksender buff null", false);
                            }
                            continue;
                        }
                        sectionId = 8002;
                        // A batch of more than 15 becomes stale at the first item older than 2 s.
                        // Example: with 20 queued and item 3 aged 2.5 s, items 0 to 2 go out as
                        // usual; from item 3 on, kind 5 items are dropped and other kinds are
                        // still sent.
                        if (!bulkDropped && queuedCount > 15) {
                            if ((SystemClock.elapsedRealtime() - pkt.createdAt) > 2000L) {
                                bulkDropped = true;
                                sectionId = 8019;
                                engine.lastWarnMs = SystemClock.elapsedRealtime();
                                if (engine.logLevel >= 5) {
                                    engine.log(5, "WARNING,delayed oop for socksender buff item r " + Long.toString(SystemClock.elapsedRealtime() - pkt.createdAt) + " " + Integer.toString(queuedCount) + ". drop all rtp", false);
                                }
                            }
                        }
                        lastItemMs = pkt.createdAt;
                        // once the backlog is stale, packets of kind 5 are skipped
                        if (!bulkDropped || pkt.kind != 5) {
                            sendPacket(pkt.kind, pkt.data, pkt.length);
                        }
                        pkt.length = 0;
                        // Items handled more than 900 ms after creation are logged as late,
                        // whether they were sent or dropped.
                        if ((SystemClock.elapsedRealtime() - pkt.createdAt) > 900L) {
                            sectionId = 8011;
                            engine.lastWarnMs = SystemClock.elapsedRealtime();
                            if (engine.logLevel >= 5) {
                                engine.log(5, "WARNING,delayed oop for socksender buff item a " + Long.toString(SystemClock.elapsedRealtime() - pkt.createdAt) + " " + Integer.toString(queuedCount), false);
                            }
                        }
                    }
                    sectionId = 8018;
                    batch.clear();
                    sectionId = 16;
                } catch(Throwable t) {
                    engine.logException(3, "tsocksenderthread " + Integer.toString(sectionId), t);
                    if (!stopRequested) AppContext.sleepMs(20L);
                    // After an error, everything still queued is discarded rather than retried.
                    // The 20 ms pause is skipped when stopping.
                    clearQueues();
                    try { batch.clear(); } catch(Throwable ignored) {}
                }
            }
            requestStop();
        } catch(Throwable fatal) { AppContext.fatal("FATALCATCH: jhf5fdssd56gf"); }
    }
}
