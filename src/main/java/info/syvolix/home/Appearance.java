/*
 * Stores the home screen's look options as small ints in the "home-v1" preferences, one per index
 * of the parallel KEYS, COUNTS and DEFAULTS arrays, and turns them into sizes, colours and focus
 * visuals through AppearancePolicy. Card and ActionButton each own a Visual that builds the
 * background, the rounded clip outline and a focus ring drawn as the view foreground by Outline.
 * The views' attach, detach, window-focus and visibility callbacks drive Visual.motion and stop,
 * so the pulsing ring animator runs only while the view is focused, attached, shown and in a
 * focused window. Card also switches single-line labels between marquee and end-ellipsis as it
 * gains or loses focus.
 */
package info.syvolix.home;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.syvolix.g2modifier.ColorScheme;

/** Shared appearance options and focus visuals for home views. */
final class Appearance {
    /**
     * KEYS, COUNTS and DEFAULTS are read by the same field index, so all three must keep the same
     * length and order; callers pass these indexes as plain numbers, for example 3 for
     * "look-shape" and 10 for "look-channel-size".
     */
    static final String[] KEYS = {
            "look-app-size", "look-movie-size", "look-button-size",
            "look-shape", "look-surface", "look-color", "look-focus", "look-compact", "look-scheme",
            "look-symbol-size", "look-channel-size", "look-app-labels"};
    static final int[] COUNTS = {6, 6, 3, 3, 4, 6, 3, 2, 3, 6, 6, 2};
    static final int[] DEFAULTS = {1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 2, 0};

    /**
     * The stored value is passed with the field's option count and default through
     * AppearancePolicy.option; a key stored under another type makes getInt throw
     * ClassCastException, which yields the default.
     */
    static int get(Context context, int field) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("home-v1", Context.MODE_PRIVATE);
            return AppearancePolicy.option(prefs.getInt(KEYS[field], DEFAULTS[field]),
                    COUNTS[field], DEFAULTS[field]);
        } catch (ClassCastException flawed) {
            return DEFAULTS[field];
        }
    }

    /**
     * The value goes through the same AppearancePolicy.option call before it is stored; apply
     * updates the in-memory preferences at once and writes to disk in the background.
     */
    static void set(Context context, int field, int value) {
        context.getSharedPreferences("home-v1", Context.MODE_PRIVATE).edit()
                .putInt(KEYS[field], AppearancePolicy.option(value, COUNTS[field], DEFAULTS[field])).apply();
    }

    /**
     * Removing the keys, rather than writing defaults, makes get fall back to DEFAULTS.
     */
    static void reset(Context context) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences("home-v1", Context.MODE_PRIVATE).edit();
        for (String key : KEYS) editor.remove(key);
        editor.apply();
    }

    static int size(Context context, int base, int field) {
        return AppearancePolicy.scaled(base, get(context, field));
    }

    /**
     * The result never drops below the channel row minimum for field 10, whichever field sizes the
     * row.
     */
    static int rowHeight(Context context, int base, int field) {
        return Math.max(AppearancePolicy.rowHeight(base, get(context, field)),
                AppearancePolicy.channelRowMinimum(get(context, 10)));
    }

    static int channelDiameter(Context context) {
        return AppearancePolicy.channelDiameter(get(context, 10));
    }

    static int channelGutter(Context context) {
        return AppearancePolicy.channelGutter(get(context, 10));
    }

    static int cardHeight(Context context, int base, int field) {
        return AppearancePolicy.cardHeight(base, get(context, field));
    }

    /**
     * Six colours, one per option of field 5, whose count in COUNTS is 6.
     */
    static int accent(Context context) {
        int index = get(context, 5);
        return new int[] {
                0xFF66F1FF, 0xFF83B4FF,
                0xFFBD9AFF, 0xFF7EE4B6, 0xFFFFD66F, 0xFFFFA5CB}[index];
    }

    /**
     * Views that are neither Card nor ActionButton are left unchanged.
     */
    static void paint(View view, boolean focused, boolean elevated) {
        if (view instanceof Card) ((Card) view).visual.paint(focused, elevated);
        else if (view instanceof ActionButton) ((ActionButton) view).visual.paint(focused, elevated);
    }

    static void refreshMotion(View view) {
        if (view instanceof Card) ((Card) view).visual.motion();
        if (view instanceof ActionButton) ((ActionButton) view).visual.motion();
    }

    /** Rounded focus ring drawn inside the view bounds. */
    static final class Outline extends Drawable {
        /**
         * The ring is stroked, not filled, so the view content under the foreground stays visible.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rect = new RectF();
        final float radius;
        int color, alpha = 255;
        boolean glow;

        Outline(float radius, int color) {
            this.radius = radius;
            this.color = color;
            paint.setStyle(Paint.Style.STROKE);
        }

        @Override
        public void draw(Canvas canvas) {
            // One layer is the plain outline; glow mode adds two wider translucent layers.
            for (int layer = glow ? 3 : 1; layer >= 1; layer--) {
                // Layers are drawn from widest to narrowest, so the opaque layer-1 stroke (width
                // 3) lands on top of the glow strokes (widths 5 and 7).
                float stroke = 1 + layer * 2;
                rect.set(getBounds());
                // Insetting by half the stroke keeps each stroke wholly inside the bounds, where
                // the view's clip outline would otherwise cut it.
                rect.inset(stroke / 2, stroke / 2);
                paint.setStrokeWidth(stroke);
                paint.setColor(color);
                // Each layer's alpha is scaled by the ring alpha; for example a pulse alpha of 120
                // draws layer 2 at 120 * 60 / 255 = 28.
                int layerAlpha = layer == 1 ? 255 : layer == 2 ? 60 : 25;
                paint.setAlpha(alpha * layerAlpha / 255);
                // Shrinking the corner radius by half the stroke keeps each layer's curve parallel
                // to the clip outline; it is held at 0 for square shapes.
                canvas.drawRoundRect(rect, Math.max(0, radius - stroke / 2),
                        Math.max(0, radius - stroke / 2), paint);
            }
        }

        @Override
        public void setAlpha(int value) {
            // The pulse animator drives this, and invalidateSelf redraws the ring at each new
            // value.
            alpha = value;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /** Shared focusable surface. */
    static final class Card extends LinearLayout {
        /**
         * Assigned after super(context) returns, so callbacks that the superclass constructor may
         * trigger see it as null; hence the null checks below.
         */
        final Visual visual;

        Card(Context context) {
            super(context);
            visual = new Visual(this, false);
        }

        @Override
        protected void onFocusChanged(boolean focused, int direction, Rect previous) {
            super.onFocusChanged(focused, direction, previous);
            // Labels scroll only when the card has focus and its window does too.
            titles(focused && hasWindowFocus());
        }

        @Override
        public void onWindowFocusChanged(boolean focused) {
            super.onWindowFocusChanged(focused);
            if (visual != null) visual.motion();
            titles(focused && hasFocus());
        }

        @Override
        public void onVisibilityAggregated(boolean isVisible) {
            super.onVisibilityAggregated(isVisible);
            if (visual != null) visual.motion();
            titles(isVisible && hasFocus() && hasWindowFocus());
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            visual.motion();
            titles(hasFocus() && hasWindowFocus());
        }

        @Override
        protected void onDetachedFromWindow() {
            // Labels go back to ellipsis and the pulse is cancelled before the view leaves the
            // window.
            titles(false);
            visual.stop();
            super.onDetachedFromWindow();
        }

        /** Marquees single-line child labels while active and ellipsizes them otherwise. */
        private void titles(boolean active) {
            // Only TextView children set to one line are switched; a repeat limit of -1 makes the
            // marquee scroll without end, and it only runs while the label is selected.
            for (int index = 0; index < getChildCount(); index++) {
                if (!(getChildAt(index) instanceof TextView)) continue;
                TextView label = (TextView) getChildAt(index);
                if (label.getMaxLines() != 1) continue;
                TextUtils.TruncateAt mode = active
                        ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END;
                label.setMarqueeRepeatLimit(-1);
                // Ellipsize is set only when it differs from the wanted mode.
                if (label.getEllipsize() != mode) label.setEllipsize(mode);
                label.setSelected(active);
            }
        }
    }

    /** Button painted with the shared focus visual. */
    static final class ActionButton extends Button {
        final Visual visual;

        ActionButton(Context context) {
            super(context);
            visual = new Visual(this, true);
        }

        @Override
        public void onWindowFocusChanged(boolean focused) {
            super.onWindowFocusChanged(focused);
            if (visual != null) visual.motion();
        }

        @Override
        public void onVisibilityAggregated(boolean isVisible) {
            super.onVisibilityAggregated(isVisible);
            if (visual != null) visual.motion();
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            visual.motion();
        }

        @Override
        protected void onDetachedFromWindow() {
            visual.stop();
            super.onDetachedFromWindow();
        }
    }

    /**
     * Shape, surface, focus effect and accent are read once in the constructor, so changing those
     * options affects only views created afterwards.
     */
    static final class Visual {
        final View view;
        final boolean button;
        final float radius;
        final int surface, effect, color;
        final Outline outline;
        ValueAnimator pulse;
        boolean focused;

        Visual(View view, boolean button) {
            this.view = view;
            this.button = button;
            Context context = view.getContext();
            int shape = get(context, 3);
            // Shape option 1 uses a raw 12 without Ui.dp; option 0 gives Ui.dp of 0, and option 2
            // gives Ui.dp of 24 for buttons or 18 for cards.
            radius = shape == 1 ? 12 : Ui.dp(context, shape == 0 ? 0 : button ? 24 : 18);
            surface = get(context, 4);
            effect = get(context, 6);
            color = accent(context);
            outline = new Outline(radius, color);
            // The outline with setClipToOutline clips the view and its children to the same
            // rounded rectangle used for the background and the ring.
            view.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View target, android.graphics.Outline shadow) {
                    shadow.setRoundRect(0, 0, target.getWidth(), target.getHeight(), radius);
                    shadow.setAlpha(1);
                }
            });
            view.setClipToOutline(true);
            view.setForegroundGravity(Gravity.FILL);
            // Paints the unfocused look at once, so a new view is never drawn without a
            // background.
            paint(false, false);
        }

        /**
         * Rebuilds the background on each call, because its base colour depends on the focus
         * state.
         */
        void paint(boolean hasFocus, boolean elevated) {
            focused = hasFocus;
            Context context = view.getContext();
            int base = ColorScheme.surface(context, hasFocus);
            GradientDrawable fill;
            if (surface == 0) {
                fill = new GradientDrawable();
                fill.setColor(base);
            } else {
                // Non-flat surfaces use an accent-tinted gradient.
                int tinted = blend(base, color, 0.12f);
                // Surface 1 runs from a stronger tint to the base, surface 2 keeps the RGB of tint
                // and base with the alpha byte set to 0xF2, and surface 3 runs from a lighter to a
                // darker tint.
                int[] colours = surface == 1
                        ? new int[] {blend(tinted, color, 0.16f), base}
                        : surface == 2
                        ? new int[] {0xF2000000 | tinted & 0x00FFFFFF,
                                0xF2000000 | base & 0x00FFFFFF}
                        : new int[] {blend(tinted, 0xFFFFFFFF, 0.14f), blend(tinted, 0xFF000000, 0.2f)};
                fill = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colours);
            }
            fill.setCornerRadius(radius);
            // Non-flat surfaces get a thin border only while unfocused; focus shows the ring
            // instead.
            if (surface != 0 && !hasFocus)
                fill.setStroke(Ui.dp(context, 1), surface == 3 ? 0xFF657886 : 0x667FAFBF);
            view.setBackground(fill);
            // Field 5 is read fresh here while color was captured at construction; the ring uses
            // the accent when elevated or when the colour or focus-effect option is not its
            // default, else a fixed colour.
            outline.color = elevated || get(context, 5) != 0 || effect != 0
                    ? color : 0xFFE8EAED;
            outline.glow = effect != 0;
            // Resetting alpha before motion() keeps the ring from staying at a faded pulse value
            // once pulsing no longer applies.
            outline.setAlpha(255);
            view.setForeground(hasFocus ? outline : null);
            motion();
        }

        /**
         * Only focus effect 2 pulses; a pulse already running is kept rather than restarted, and
         * when any condition fails the pulse is stopped.
         */
        void motion() {
            if (focused && effect == 2 && view.isAttachedToWindow()
                    && view.isShown() && view.hasWindowFocus() && HomeMotion.enabled(view.getContext())) {
                if (pulse != null) return;
                // Alpha runs from 120 to 255 over 1300 ms, reversing on each repeat, without end.
                pulse = ValueAnimator.ofInt(120, 255);
                pulse.setDuration(1300);
                pulse.setRepeatMode(ValueAnimator.REVERSE);
                pulse.setRepeatCount(ValueAnimator.INFINITE);
                pulse.addUpdateListener(value -> outline.setAlpha((Integer) value.getAnimatedValue()));
                pulse.start();
            } else stop();
        }

        /**
         * Clearing the field lets a later motion() create a fresh animator; alpha is restored to
         * 255 even when nothing was running.
         */
        void stop() {
            if (pulse != null) {
                pulse.cancel();
                pulse.removeAllUpdateListeners();
                pulse = null;
            }
            outline.setAlpha(255);
        }
    }

    /**
     * Linear mix per RGB channel, with the result always opaque; for example blending black into
     * white by 0.25 gives each channel Math.round(255 * 0.25) = 64.
     */
    static int blend(int from, int to, float amount) {
        return Color.rgb(Math.round(Color.red(from) * (1 - amount) + Color.red(to) * amount),
                Math.round(Color.green(from) * (1 - amount) + Color.green(to) * amount),
                Math.round(Color.blue(from) * (1 - amount) + Color.blue(to) * amount));
    }
}
