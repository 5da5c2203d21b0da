package cn.aldelio.chengyu_lequ.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every activity: alerts that may be asked for from any thread, the runtime permission
 * check, and a callback run once when the activity comes back to the front.
 */
public class BaseActivity extends Activity {

    /**
     * Identifies the permission request made by checkAndRequestPermission.
     */
    private static final int REQUEST_PERMISSION_CODE = 1024;

    /**
     * The manifest's dangerous permissions, the ones that must be granted at run time.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * The permissions of PERMISSIONS not granted yet; checkPermission() fills it again each time.
     */
    protected List<String> lackedPermission = new ArrayList<>();

    // 界面回到前台时调用一次
    private volatile CallbackListener onActivityBack;

    @Override
    protected void onResume() {
        super.onResume();
        // Read once into a local, because the field is volatile and setOnActivityBack may replace
        // it in the meantime.
        CallbackListener listener = onActivityBack;
        if (listener != null) {
            // Forgotten before it runs, so it is called only once.
            onActivityBack = null;
            // The field was cleared first, so a listener that calls setOnActivityBack again is
            // kept for the next resume.
            listener.handle();
        }
    }

    /**
     * The next onResume calls the listener once and then forgets it.
     */
    public void setOnActivityBack(CallbackListener listener) {
        // Replaces any listener that has not run yet; passing null cancels it.
        onActivityBack = listener;
    }

    /**
     * 提示框，确定调用 l1，取消调用 l2。
     */
    public void makeAlert(String title, String message, DialogInterface.OnClickListener l1, DialogInterface.OnClickListener l2) {
        makeAlert(title, message, l1, l2, "确定", "取消");
    }

    /**
     * 提示框，按钮 text1 调用 l1，text2 调用 l2。 It cannot be cancelled, so only a button closes it;
     * a null listener just closes it. The dialog is built and shown on the UI thread, so worker
     * threads may call this.
     */
    public void makeAlert(final String title, final String message, final DialogInterface.OnClickListener l1,
                          final DialogInterface.OnClickListener l2, final String text1, final String text2) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(BaseActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(text1, l1)
                        .setNegativeButton(text2, l2)
                        .show();
            }
        });
    }

    /**
     * 检查权限，把未授予的权限放入 lackedPermission。
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void checkPermission() {
        // Cleared first, so a permission granted since the last call drops out.
        lackedPermission.clear();
        for (String permission : PERMISSIONS) {
            // Context.checkSelfPermission exists only from API 23; @TargetApi only silences lint,
            // so callers must check the SDK level first.
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                lackedPermission.add(permission);
            }
        }
    }

    /**
     * 检查并申请缺少的权限。 The result is not awaited here: the activity resumes when the
     * system prompt closes, and the splash checks again then.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void checkAndRequestPermission() {
        checkPermission();
        // Nothing is requested when all are granted, so no system prompt appears.
        if (lackedPermission.size() > 0) {
            requestPermissions(lackedPermission.toArray(new String[lackedPermission.size()]), REQUEST_PERMISSION_CODE);
        }
    }
}
