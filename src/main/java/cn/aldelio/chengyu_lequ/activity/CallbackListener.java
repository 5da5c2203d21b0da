package cn.aldelio.chengyu_lequ.activity;

/**
 * 回调接口，例如 BaseActivity.setOnActivityBack 在界面回到前台时调用。
 */
public interface CallbackListener {
    /**
     * Called on the main thread when BaseActivity.onResume runs it.
     */
    void handle();
}
