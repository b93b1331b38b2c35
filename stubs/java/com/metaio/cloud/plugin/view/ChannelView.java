// Stand-in for the AR cloud plugin's ChannelView: instead of the camera view it shows the text
// "AR channel <id>".
package com.metaio.cloud.plugin.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ChannelView extends FrameLayout {

    private final int channelId;

    public ChannelView(Context context, int channelId) {
        super(context);
        this.channelId = channelId;
        TextView text = new TextView(context);
        text.setText("AR channel " + channelId);
        text.setGravity(Gravity.CENTER);
        addView(text, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public int getChannelId() {
        return channelId;
    }
}
