// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk, 穿山甲): no network, plain views reading 广告.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * 模板（banner）广告：render() 直接渲染成功，交出一个写着"广告"的文字控件。
 */
public class TTNativeExpressAd {

    private final Context context;
    private final float width;
    private final float height;
    private ExpressAdInteractionListener listener;

    TTNativeExpressAd(Context context, float width, float height) {
        this.context = context;
        this.width = width;
        this.height = height;
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderSuccess(View view, float width, float height);

        void onRenderFail(View view, String msg, int code);
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * Always succeeds at once with a plain text view; the SDK renders the ad template and may
     * report onRenderFail.
     */
    public void render() {
        TextView view = new TextView(context);
        view.setText("广告");
        view.setGravity(Gravity.CENTER);
        listener.onRenderSuccess(view, width, height);
    }
}
