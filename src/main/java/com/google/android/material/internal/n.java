/*
 * Measures text width with one shared anti-aliased TextPaint and caches the result behind a dirty
 * flag. Applying a TextAppearance with h styles the paint for measuring and drawing, marks the
 * width dirty and notifies a weakly held listener. The font callback also marks it dirty and
 * notifies the listener when a font arrives later or fails to load. j reapplies the draw state of
 * the current appearance, so it expects h to have set a non-null one first.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

public class n {
    private TextAppearance f;
    private final TextPaint a = new TextPaint(1);
    private final TextAppearanceFontCallback b = new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
            // A font resolved synchronously is applied while h is still running, and h marks the
            // width dirty itself, so only late results need to invalidate and notify here.
            if (fontResolvedSynchronously) {
                return;
            }
            n.this.d = true;
            b_2 callback = n.this.e.get();
            if (callback != null) {
                callback.a();
            }
        }

        @Override
        public void onFontRetrievalFailed(int reason) {
            n.this.d = true;
            b_2 callback = n.this.e.get();
            if (callback != null) {
                callback.a();
            }
        }
    };
    /**
     * Starts dirty so the first call to f measures.
     */
    private boolean d = true;
    private float c;
    /**
     * Weak so this helper never keeps the listener alive; it holds null until the constructor sets
     * it.
     */
    private WeakReference<b_2> e = new WeakReference<>(null);


    public n(b_2 callback) {
        g(callback);
    }

    private float c(CharSequence text) {
        if (text == null) {
            return 0;
        }
        return this.a.measureText(text, 0, text.length());
    }

    public TextAppearance d() {
        return this.f;
    }

    public TextPaint e() {
        return this.a;
    }

    /**
     * The cache is not keyed by text: after a measurement, passing a different string returns the
     * old width until i(true), a new appearance or a late font sets the dirty flag.
     */
    public float f(String text) {
        // The measured width is cached until it is marked dirty again.
        if (!d) {
            return c;
        }

        c = c(text);
        d = false;
        return c;
    }

    public void g(b_2 newCallback) {
        e = new WeakReference<>(newCallback);
    }

    public void h(TextAppearance textAppearance, Context context) {
        if (this.f != textAppearance) {
            this.f = textAppearance;
            if (textAppearance != null) {
                // Measure state goes first, and the listener's drawable state is copied onto the
                // paint before updateDrawState, so state-dependent text colors resolve against it.
                textAppearance.updateMeasureState(context, a, b);
                b_2 textCallback = e.get();
                if (textCallback != null) {
                    a.drawableState = textCallback.getState();
                }
                textAppearance.updateDrawState(context, a, b);
                d = true;
            }

            // Runs even when the appearance is cleared to null, so the listener redraws and
            // re-evaluates its state on every change of appearance.
            b_2 textCallback = e.get();
            if (textCallback != null) {
                textCallback.a();
                textCallback.onStateChange(textCallback.getState());
            }
        }
    }

    public void i(boolean newDirty) {
        this.d = newDirty;
    }

    public void j(Context context) {
        f.updateDrawState(context, a, b);
    }

    public interface b_2 {
        void a();

        int[] getState();

        boolean onStateChange(int[] state);
    }

}
