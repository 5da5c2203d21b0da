/*
 * Screen for the review task. One button opens this app's market details page, and the other lets
 * the user pick an image. The picked image is copied to a cache file inside a TaskUtil loading
 * task and uploaded as comment evidence. The pick comes back through onActivityResult under
 * PICK_IMAGE, and the server's message, or a fallback text, is shown as a toast.
 */
package cn.aldelio.chengyu_lequ.activity.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import cn.aldelio.chengyu_lequ.R;
import cn.aldelio.chengyu_lequ.activity.BaseActivity;

import com.torderia.common.utils.ToastUtil;
import com.torderia.common.utils.dataloader.DataLoaderCoreUser;
import com.torderia.common.utils.task.TaskDelegator;
import com.torderia.common.utils.task.TaskUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The comment task, opened from the task guide: go to the app's market page to write a review,
 * then upload the screenshot of it as evidence.
 */
public class LikeActivity extends BaseActivity {

    /**
     * Request code that ties startActivityForResult in the upload click to its result in
     * onActivityResult.
     */
    private static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_like);

        //去应用市场评论
        findViewById(R.id.go_to_market).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market URI is built from getPackageName(), so the link follows whatever
                // application id is installed.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            }
        });

        //选择评论截图
        findViewById(R.id.upload_evidence).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                // The chosen image comes back through onActivityResult with PICK_IMAGE as the
                // request code.
                startActivityForResult(intent, PICK_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns without a toast for any other request, a cancelled pick, or a result that
        // carries no image Uri.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        final Uri uri = data.getData();
        TaskUtil.loadingTask(this, new TaskDelegator() {
            @Override
            public void processTask() {
                // The picked image is copied to a cache file first, because the upload takes a File.
                File file = new File(getCacheDir(), "comment_evidence.jpg");
                // The cache file name is fixed, so each pick overwrites the previous copy.
                if (!copyToFile(uri, file)) {
                    ToastUtil.show("读取图片失败");
                    return;
                }
                JSONObject result = new DataLoaderCoreUser().addCommentEvidence(LikeActivity.this, file);
                // A null reply has already been toasted by the data loader.
                if (result != null) {
                    try {
                        // The reply's message is shown whatever it reports; a reply without one
                        // gets the parse-error text instead.
                        if (result.has("message")) {
                            ToastUtil.show(result.getString("message"));
                        } else {
                            ToastUtil.show("解析异常");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 复制图片到文件，失败时返回 false。
     */
    private boolean copyToFile(Uri uri, File file) {
        try {
            // openInputStream can return null when the provider gives no stream, and that counts
            // as a failed copy.
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) {
                return false;
            }
            try {
                // FileOutputStream truncates an existing file, so a smaller image leaves no bytes
                // of the one before.
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    // The nested finally blocks close the output before the input, and each closes
                    // even when a read or write throws; that IOException then reaches the catch
                    // and yields false.
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
