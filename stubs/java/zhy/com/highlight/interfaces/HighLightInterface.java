// Stand-in for the highlight-overlay library's callback interfaces.
package zhy.com.highlight.interfaces;

import zhy.com.highlight.view.HightLightView;

public interface HighLightInterface {
    interface OnClickCallback {
        void onClick();
    }

    interface OnRemoveCallback {
        void onRemove();
    }

    interface OnShowCallback {
        void onShow(HightLightView hightLightView);
    }
}
