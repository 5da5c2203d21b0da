package cn.aldelio.chengyu_lequ.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The application (the manifest's android:name): it keeps the started activities, so that
 * exit() can close them all, and remembers the one resumed last.
 */
public class AppController extends Application {

    /**
     * Set in onCreate and null before that, so helpers such as ToastUtil and MyUtils must not run
     * earlier.
     */
    private static AppController instance;

    // 已启动且未销毁的界面
    private final List<Activity> activities = new ArrayList<>();
    // 最后一个 onResume 的界面
    private Activity frontActivity;

    public static AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Added at creation and removed at destruction, so the list holds the activities
                // that are still alive.
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Not cleared on pause, so this may name an activity that is paused or stopped.
                frontActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
                // Cleared only when the destroyed one is still the front one; otherwise another
                // has resumed since.
                if (frontActivity == activity) {
                    frontActivity = null;
                }
            }
        });
    }

    /**
     * The activity resumed last, or null once it is destroyed. UpdateService compares it with its
     * own activity to know whether that one is in front.
     */
    public Activity getFrontActivity() {
        return frontActivity;
    }

    /**
     * 退出应用：关闭所有界面后结束进程。Never System.exit, which under Robolectric would end the
     * test JVM.
     */
    public void exit() {
        // A copy, because finishing may call back onActivityDestroyed, which removes from the list.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
