// Stand-in for the newbie-guide library: shows the guide pages over the activity's content once per label; a tap moves on.
package com.app.hubert.guide;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.app.hubert.guide.model.GuidePage;

import java.util.ArrayList;
import java.util.List;

public class NewbieGuide {

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {
        private final Activity activity;
        private String label;
        private final List<GuidePage> pages = new ArrayList<>();

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder addGuidePage(GuidePage page) {
            pages.add(page);
            return this;
        }

        /** Shows the pages unless this label was shown before (remembered in SharedPreferences "NewbieGuide"). */
        public void show() {
            SharedPreferences sp = activity.getSharedPreferences("NewbieGuide", Context.MODE_PRIVATE);
            // Without setLabel, the null label goes straight to getBoolean in this stub, while
            // NewbieGuide's show() throws IllegalArgumentException when the label is missing.
            if (sp.getBoolean(label, false)) {
                return;
            }
            sp.edit().putBoolean(label, true).apply();
            showPage((ViewGroup) activity.findViewById(android.R.id.content), 0);
        }

        private void showPage(final ViewGroup content, final int index) {
            if (index >= pages.size()) {
                return;
            }
            final GuidePage page = pages.get(index);
            final FrameLayout layer = new FrameLayout(activity) {
                @Override
                protected void dispatchDraw(Canvas canvas) {
                    canvas.drawColor(0xb2000000);
                    View view = page.getHighLight();
                    if (view != null) {
                        int[] layerAt = new int[2];
                        int[] viewAt = new int[2];
                        getLocationInWindow(layerAt);
                        view.getLocationInWindow(viewAt);
                        int left = viewAt[0] - layerAt[0];
                        int top = viewAt[1] - layerAt[1];
                        Paint clear = new Paint();
                        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                        canvas.drawRect(left, top, left + view.getWidth(), top + view.getHeight(), clear);
                    }
                    super.dispatchDraw(canvas);
                }
            };
            // drawn in its own layer so the cut-out clears only the dimming
            layer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            LayoutInflater.from(activity).inflate(page.getLayoutRes(), layer, true);
            layer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    content.removeView(layer);
                    showPage(content, index + 1);
                }
            });
            content.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
