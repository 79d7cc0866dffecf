/*
 * Keeps a static record of which activity is in front and runs a registered callback after a delay
 * once an activity pauses, unless an activity resumes first. Timers do nothing until
 * setOnBackgroundListener has created the handler.
 */
package be.teltadex.tetsuki;

import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

public class TetsukiActivity extends FragmentActivity {

    private static Runnable onBackgroundListener;
    private static int backgroundListenerDelay;
    static TetsukiActivity foreGround=null;
    static Handler delayHandler;


    static void setOnBackgroundListener(Runnable runnable,int delay) {
        stopTimer();
        onBackgroundListener=runnable;
        backgroundListenerDelay=delay;
        // The no-argument Handler binds to the calling thread's looper, so this must be called on
        // a thread that has one.
        delayHandler=new Handler();
    }

    public static TetsukiActivity getForegroundActivity() {
        return foreGround;
    }

    static void stopTimer() {
        if (delayHandler==null) return;
        delayHandler.removeCallbacks(onBackgroundListener);
    }

    static void startTimer() {
        if (delayHandler==null) return;
        stopTimer();
        delayHandler.postDelayed(onBackgroundListener, backgroundListenerDelay);
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreGround=this;
        stopTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        startTimer();
    }

    @Override
    protected void onDestroy() {
        // A newer activity may already have set itself in onResume, so only clear the field if it
        // still points here.
        if (foreGround != null&&foreGround==this) {
            foreGround=null;
        }
        super.onDestroy();
    }

}
