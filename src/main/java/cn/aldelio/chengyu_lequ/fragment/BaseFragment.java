package cn.aldelio.chengyu_lequ.fragment;

import android.app.Fragment;

import com.torderia.common.utils.ToastUtil;

/**
 * Base of the tab fragments.
 */
public class BaseFragment extends Fragment {

    /**
     * 加载数据；MainActivity calls it on every added fragment, subclasses load their own data.
     */
    public void loadData() {
    }

    /**
     * Through ToastUtil, so worker threads may call it too.
     */
    protected void makeToast(String message) {
        // Goes through ToastUtil's application context, so it also works while the fragment is
        // detached.
        ToastUtil.show(message);
    }
}
