/*
 * The category chips over the home list: one glass capsule, captured from the backdrop behind it,
 * holding a segment per label (friends, groups, system). The selected segment is drawn as a
 * lighter pill; tapping another segment selects it and reports its index, which is the
 * HomeConversationFilter mode, through OnSelect.
 */
package com.norvivik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norvivik.liquid.LiquidPanelFactory;

/**
 * All segments share the bar's width equally, and the glass capsule behind them is the view's
 * background drawable, so segments and glass resize together.
 */
final class HomeCategoryBar extends View {
    /** Receives the index of the segment the user chose. */
    interface OnSelect {
        void onSelect(int mode);
    }

    /**
     * One segment per label, in array order, so a label's position is the index reported to
     * OnSelect.
     */
    private final String[] labels;
    private final Drawable glass;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF pill = new RectF();
    /**
     * Space on each side of the widest label; onMeasure is the only place it is used.
     */
    private final int segmentPad;
    private boolean night;
    /**
     * Not range-checked: a value outside the labels leaves every segment unselected, with no pill
     * and all labels dimmed, until a tap picks one.
     */
    private int selected;
    private OnSelect onSelect;

    HomeCategoryBar(Context context, ViewGroup backdrop, boolean night, String[] labels, int selected) {
        super(context);
        this.labels = labels;
        this.night = night;
        this.selected = selected;
        segmentPad = Ui.dp(context, 14);
        textPaint.setTextSize(Ui.dp(context, 14));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Radii start at zero because the height is unknown here; onSizeChanged turns the glass
        // into a capsule.
        glass = LiquidPanelFactory.createPanelGlass(this, backdrop, night, 0f, 0f);
        setBackground(glass);
        setClickable(true);
    }

    void setOnSelect(OnSelect listener) { onSelect = listener; }

    void setNight(boolean value) {
        if (night == value) return;
        night = value;
        LiquidPanelFactory.setPanelTheme(glass, value);
        invalidate();
    }

    /**
     * With no labels the width is 0 rather than a division by zero; e.g. 300 px and 3 labels give
     * 100 px segments.
     */
    private float segmentWidth() { return labels.length == 0 ? 0 : (float) getWidth() / labels.length; }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float widest = 0;
        for (String label : labels) widest = Math.max(widest, textPaint.measureText(label));
        // Every segment gets the widest label plus padding on both sides, e.g. widest 56 px, pad
        // 42 px, 3 labels: (56 + 84) * 3 = 420 px, which resolveSize then fits to the parent's
        // spec.
        int wanted = Math.round((widest + 2 * segmentPad) * labels.length);
        setMeasuredDimension(resolveSize(wanted, widthSpec), resolveSize(Ui.dp(getContext(), 40), heightSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Radii of half the height make both ends semicircles; the old capture no longer matches
        // the new size, so it is dropped.
        LiquidPanelFactory.setPanelRadii(glass, h / 2f, h / 2f);
        LiquidPanelFactory.invalidatePanelCapture(glass);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float seg = segmentWidth(), inset = Ui.dp(getContext(), 4);
        int text = night ? 0xFFFFFFFF : 0xFF1C1C1E;
        if (selected >= 0 && selected < labels.length) {
            // The pill fills the selected segment minus the inset on all sides, e.g. seg 100,
            // inset 12, selected 1: from 112 to 188.
            pill.set(selected * seg + inset, inset, (selected + 1) * seg - inset, getHeight() - inset);
            pillPaint.setColor(night ? 0x40FFFFFF : 0xCCFFFFFF);
            canvas.drawRoundRect(pill, pill.height() / 2, pill.height() / 2, pillPaint);
        }
        // Ascent is negative and descent positive, so half their sum is the baseline's offset from
        // the text's middle; subtracting it centres the glyphs vertically.
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        for (int i = 0; i < labels.length; i++) {
            // Unselected labels keep the text colour's RGB with alpha 0x99, about 60 %.
            textPaint.setColor(i == selected ? text : (text & 0x00FFFFFF) | 0x99000000);
            textPaint.setFakeBoldText(i == selected);
            canvas.drawText(labels[i], seg * i + seg / 2, baseline, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The choice is made on release, from the lift point; clamping maps a finger that slid off
        // either end to the end segment, e.g. seg 100: x 250 gives 2, x 350 gives 3 and is clamped
        // to 2.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && labels.length > 0) {
            int index = Math.max(0, Math.min(labels.length - 1, (int) (event.getX() / segmentWidth())));
            // Tapping the current segment changes nothing and does not notify the listener.
            if (index != selected) {
                selected = index;
                invalidate();
                if (onSelect != null) onSelect.onSelect(index);
            }
        }
        // Because the view is clickable, the base handler claims the gesture, so ACTION_UP is
        // delivered after the down.
        return super.onTouchEvent(event);
    }
}
