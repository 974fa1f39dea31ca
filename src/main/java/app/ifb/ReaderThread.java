package app.ifb;

import app.log.Logger;

import java.io.IOException;

/**
 * A thread that reads one packet after another until it is stopped or reading fails.
 */
public abstract class ReaderThread implements Runnable {

    private final Object resource;
    private final Thread thread;
    private volatile boolean running;

    protected ReaderThread(Object resource, String name) {
        this.resource = resource;
        this.thread = new Thread(this, name);
    }

    protected abstract void readPacket() throws IOException;

    public boolean isRunning() {
        return running;
    }

    public void start() {
        running = true;
        thread.start();
    }

    public void stop() {
        running = false;
        thread.interrupt();
    }

    @Override
    public void run() {
        while (running) {
            try {
                readPacket();
            } catch (IOException e) {
                if (running) {
                    Logger.error("ReaderThread", thread.getName() + " of " + resource + " stopped: " + e);
                }
                running = false;
            }
        }
    }
}
