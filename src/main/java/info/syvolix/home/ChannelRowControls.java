/*
 * Builds the fixed-width left column of a row, holding one round, focusable image. Callers set its
 * drawable, tag and click action through the icon field.
 */
package info.syvolix.home;

import android.content.Context;
import android.graphics.Outline;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;

/** Leading controls of a row; its focusable icon opens the row menu. */
final class ChannelRowControls extends LinearLayout {
    ImageView icon;

    /** A round icon of the channel diameter, centred in the gutter the rows share. */
    ChannelRowControls(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        // The width follows the channel size setting at construction time, so a later size change
        // needs new controls.
        setLayoutParams(new LayoutParams(
                Ui.dp(context, Appearance.channelGutter(context)), LayoutParams.MATCH_PARENT));
        ImageView round = new ImageView(context);
        round.setScaleType(ImageView.ScaleType.CENTER_CROP);
        round.setFocusable(true);
        // Clipping to the oval outline makes both the picture and its background round, whatever
        // the drawable's shape.
        round.setClipToOutline(true);
        round.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        round.setOnFocusChangeListener((view, focused) -> {
            // Focus swaps the translucent white background for the accent colour, and losing focus
            // swaps it back.
            view.setBackground(Ui.bg(focused ? Appearance.accent(context) : 0x33FFFFFF, 999));
            HomeMotion.focus(view, focused);
        });
        round.setBackground(Ui.bg(0x33FFFFFF, 999));
        int diameter = Ui.dp(context, Appearance.channelDiameter(context));
        // A square of the channel diameter, so the oval outline is a circle.
        addView(round, new LayoutParams(diameter, diameter));
        icon = round;
    }
}
