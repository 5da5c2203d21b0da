package cn.aldelio.chengyu_lequ.fragment;

import cn.aldelio.chengyu_lequ.R;
import cn.aldelio.chengyu_lequ.fragment.main.MainFragment;
import cn.aldelio.chengyu_lequ.fragment.main.PersonalFragment;

/**
 * Builds the fragment of a bottom tab.
 */
public class FragmentFactory {

    /**
     * @param viewId the checked RadioButton's view id (MainActivity passes it, not a position)
     * @return a new fragment for that tab, or null for an unknown id
     */
    public static BaseFragment getInstanceByIndex(int viewId) {
        // Only these two ids are known; a new tab needs a branch here, or callers receive null.
        if (viewId == R.id.game) {
            return new MainFragment();
        } else if (viewId == R.id.personal) {
            return new PersonalFragment();
        }
        return null;
    }
}
