/*
 * Repeating timer built on an Android Handler. start posts a single delegate Runnable, which
 * re-posts itself each interval and then runs the current tick handler, until stop removes it. The
 * ticking flag keeps a second start from queueing a second chain.
 */
package net.dralevo.aioha.aiohome;

import android.os.Handler;

public class BTimer {

        private Handler handler;
        private Runnable delegate;
        private Runnable tickHandler;

        private long interval;
        private boolean ticking;

        public long getInterval() {
            return interval;
        }
        public void setInterval(long interval) {
            this.interval = interval;
        }
        public boolean isTicking() {
            return ticking;
        }

        public BTimer(long interval) {
            this.interval = interval;
            // Handler() binds to the constructing thread's Looper, so ticks run on that thread.
            handler = new Handler();
        }

        public BTimer(long interval, Runnable onTick) {
            this.interval = interval;
            setOnTickHandler(onTick);

            handler = new Handler();
        }

        public void start(long interval, Runnable onTick)  {
            if (ticking) return;

            this.interval = interval;
            setOnTickHandler(onTick);

            handler.postDelayed(delegate, this.interval);
            ticking = true;
        }

        public void start() {
            if (ticking) return;

            handler.postDelayed(delegate, this.interval);
            ticking = true;
        }

        public void stop() {
            handler.removeCallbacks(delegate);
            ticking = false;
        }

        public void setOnTickHandler(Runnable onTick) {
            // A null handler is ignored and the previous one is kept.
            if (onTick == null) return;

            tickHandler = onTick;
            // The one delegate reads tickHandler on every tick, so a queued tick never outlives it
            // and stop() always removes it.
            if (delegate != null) return;

            delegate = new Runnable() {
                @Override
                public void run() {
                    if (tickHandler == null) return;

                    // Re-posting before the tick spaces ticks start to start. It also reads
                    // interval afresh, so setInterval takes effect from the next tick.
                    handler.postDelayed(delegate, interval);
                    tickHandler.run();
                }
            };
        }

    }
