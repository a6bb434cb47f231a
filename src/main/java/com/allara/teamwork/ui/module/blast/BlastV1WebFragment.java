/*
 * Builds the browser fragment for the blast v1 web screen. When BlastV1WebViewActivity hosts it,
 * the fragment supplies an actions handler bound to that activity's chat message.
 */
package com.allara.teamwork.ui.module.blast;

import android.os.Bundle;

import com.allara.teamwork.ui.module.blast2.BrowserFragment;
import com.allara.teamwork.ui.module.blast2.HabWebActionsHandler;

import java.util.HashMap;

import unnamed.Message;

public class BlastV1WebFragment extends BrowserFragment {

    public static BrowserFragment newInstance(String title, String url, HashMap<String, String> params) {
        BlastV1WebFragment fragment = new BlastV1WebFragment();
        Bundle args = new Bundle();

        // Only the URL and header params go into the arguments bundle; the title is set on the
        // field directly.
        args.putString("EXTRA_URL", url);
        args.putSerializable("EXTRA_HEADER_PARAMS", params);

        fragment.title = title;
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected HabWebActionsHandler createActivityResultHandler() {
        HabWebActionsHandler actionsHandler = null;

        // Any other host activity gets the parent class's default handler.
        if (this.getActivity() instanceof BlastV1WebViewActivity) {
            Message message = ((BlastV1WebViewActivity)this.getActivity()).getChatMessage();
            actionsHandler = new BlastV1WebActionsHandler(this, handler, getBridge(), message);
        } else {
            actionsHandler = super.createActivityResultHandler();
        }

        return actionsHandler;
    }

}
