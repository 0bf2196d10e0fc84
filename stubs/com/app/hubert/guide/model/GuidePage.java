// Stand-in for the newbie-guide library's page: a layout shown over the activity with a view cut out of the dimmed background.
package com.app.hubert.guide.model;

import android.view.View;

public class GuidePage {
    /**
     * Holds one view, so a later addHighLight replaces it, unlike the library, which keeps every
     * highlight added.
     */
    private View highLight;
    private int layoutRes;

    public static GuidePage newInstance() {
        return new GuidePage();
    }

    public GuidePage addHighLight(View view) {
        this.highLight = view;
        return this;
    }

    public GuidePage setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
        return this;
    }

    public View getHighLight() {
        return highLight;
    }

    public int getLayoutRes() {
        return layoutRes;
    }
}
