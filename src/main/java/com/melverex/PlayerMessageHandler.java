/*
 * Runs a worker thread that takes queued PlayerMessages in arrival order and passes each to the
 * subclass's handle method. putMessage adds to an unbounded deque, start spawns the worker, and
 * stop clears the loop flag and interrupts the thread so a blocked take wakes up. Calling handle
 * directly skips the queue and runs on the caller's thread.
 */
package com.melverex;

import com.melverex.util.LogUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public abstract class PlayerMessageHandler {
    private static final String TAG = LogUtils.makeLogTag(PlayerMessageHandler.class);
    Thread mThread;

    private BlockingQueue<PlayerMessage> mQueue = new LinkedBlockingDeque<>();
    private boolean mCycle;

    public PlayerMessageHandler() {
    }

    public void putMessage(PlayerMessage message) {
        try {
            mQueue.put(message);
        } catch (InterruptedException e) {
            LogUtils.LOGW(TAG, "Put event is interrupted");
            e.printStackTrace();
        }
    }

    public void start() {
        mCycle = true;
        mThread = new Thread(mRunnable);
        mThread.start();
    }

    public void stop() {
        // The flag is cleared before the interrupt, so when take throws, the worker finds the flag
        // false and leaves its loop; messages still queued are not handled.
        mCycle = false;
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    public abstract void handle(PlayerMessage message);

    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtils.LOGD(TAG, "Starting...");
            while (mCycle) {
                try {
                    final PlayerMessage message = mQueue.take();
                    handle(message);

                } catch (InterruptedException e) {
                    LogUtils.LOGW(TAG, "Cycle is interrupted");
                    e.printStackTrace();
                }
            }
        }
    };

}
