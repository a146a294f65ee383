/*
 * Applies a font loaded from the app's assets to a span of text, both when text is measured and
 * when it is drawn, and turns on subpixel text positioning. Fonts are loaded once per asset name
 * and kept in a shared cache of up to twelve entries, so later spans with the same name reuse one
 * Typeface.
 */
package pk.oblerix.awamfm;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class CustomTypefaceSpan extends MetricAffectingSpan {
    /** An <code>LruCache</code> for previously loaded typefaces. */
    private static LruCache<String, Typeface> sTypefaceCache =
            new LruCache<String, Typeface>(12);

    private Typeface mTypeface;

    /**
     * Load the {@link Typeface} from the assets, reusing a cached one when available.
     */
    public CustomTypefaceSpan(Context context, String typefaceName) {
        // A cache hit skips the asset load; on a miss the font is read from the application
        // context's assets and stored under its asset name.
        mTypeface = sTypefaceCache.get(typefaceName);

        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(context.getApplicationContext()
                    .getAssets(), typefaceName);

            // Cache the loaded Typeface
            sTypefaceCache.put(typefaceName, mTypeface);
        }
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        // Measuring and drawing set the same typeface and flags so that the width computed for
        // layout matches the glyphs actually drawn.
        p.setTypeface(mTypeface);

        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(mTypeface);

        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
