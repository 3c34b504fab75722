/*
 * Creates Android text widgets with a font loaded from the app assets and applies fonts to
 * existing views. Two typefaces are cached in static fields and loaded lazily on first use through
 * the application-wide context in ApplicationInit. A failed load is logged and leaves the field
 * null, so a later call tries again. The default font is loaded only while useDefaultFont is true,
 * but the number font is always attempted. setSystemTypefaces instead swaps the platform's static
 * Typeface constants by reflection, so any later code that reads them gets the asset font.
 */
package com.solmevo.trial.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorvotor.trial.ApplicationInit;

import java.lang.reflect.Field;

public class FontHelper {

    /**
     * Both paths are relative to the assets folder and are read through AssetManager by
     * createFromAsset.
     */
    private static final String DEFAULT_FONT_PATH = "fonts/DEFAULT.TTF";
    private static final String NUMBER_FONT_PATH = "fonts/NUMFONT.TTF";
    private static Typeface defaultTypeface;
    private static Typeface numberTypeface;
    /**
     * Gates loading of the default font. While it is false, defaultTypeface stays null, so the
     * factory methods return widgets with their normal typeface and applyDefaultTypeface does
     * nothing.
     */
    private static boolean useDefaultFont = false;

    private static void loadDefaultTypeface() {
        if (defaultTypeface == null && useDefaultFont) {
            try {
                // A null ApplicationInit.context shows up here as an exception, which is only
                // logged like any other load failure.
                defaultTypeface = Typeface.createFromAsset(ApplicationInit.context.getAssets(), DEFAULT_FONT_PATH);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    private static void loadNumberTypeface() {
        // Unlike the default font, this load does not depend on useDefaultFont.
        if (numberTypeface == null) {
            try {
                numberTypeface = Typeface.createFromAsset(ApplicationInit.context.getAssets(), NUMBER_FONT_PATH);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Each factory below follows the same steps: load the default font if needed, build the widget
     * with the given context, and set the font only when it has loaded. A missing font therefore
     * leaves the widget's own typeface.
     */
    public static TextView newTextView(Context context) {
        loadDefaultTypeface();
        TextView tv = new TextView(context);
        if (defaultTypeface != null)
            tv.setTypeface(defaultTypeface);
        return tv;
    }

    public static EditText newEditText(Context context) {
        loadDefaultTypeface();
        EditText et = new EditText(context);
        if (defaultTypeface != null)
            et.setTypeface(defaultTypeface);
        return et;
    }

    public static Button newButton(Context context) {
        loadDefaultTypeface();
        Button btn = new Button(context);
        if (defaultTypeface != null)
            btn.setTypeface(defaultTypeface);
        return btn;
    }

    public static CheckBox newCheckBox(Context context) {
        loadDefaultTypeface();
        CheckBox cb = new CheckBox(context);
        if (defaultTypeface != null)
            cb.setTypeface(defaultTypeface);
        return cb;
    }

    public static RadioButton newRadioButton(Context context) {
        loadDefaultTypeface();
        RadioButton rb = new RadioButton(context);
        if (defaultTypeface != null)
            rb.setTypeface(defaultTypeface);
        return rb;
    }

    public static CheckedTextView newCheckedTextView(Context context) {
        loadDefaultTypeface();
        CheckedTextView ctv = new CheckedTextView(context);
        if (defaultTypeface != null)
            ctv.setTypeface(defaultTypeface);
        return ctv;
    }

    public static AutoCompleteTextView newAutoCompleteTextView(Context context) {
        loadDefaultTypeface();
        AutoCompleteTextView actv = new AutoCompleteTextView(context);
        if (defaultTypeface != null)
            actv.setTypeface(defaultTypeface);
        return actv;
    }

    public static MultiAutoCompleteTextView newMultiAutoCompleteTextView(Context context) {
        loadDefaultTypeface();
        MultiAutoCompleteTextView mactv = new MultiAutoCompleteTextView(context);
        if (defaultTypeface != null)
            mactv.setTypeface(defaultTypeface);
        return mactv;
    }

    public static void applyDefaultTypeface(View view) {
        loadDefaultTypeface();
        applyTypeface(view, defaultTypeface);
    }

    public static void applyTypeface(View view, Typeface typeface) {
        // A null view or typeface makes this a no-op, which is what applyDefaultTypeface and
        // applyNumberTypeface do when their font failed to load. Any TextView, including its
        // subclasses, takes the first matching branch; views that are not TextViews stay
        // unchanged.
        if (typeface == null || view == null)
            return;
        else if (view instanceof TextView)
            ((TextView) view).setTypeface(typeface);
        else if (view instanceof EditText)
            ((EditText) view).setTypeface(typeface);
        else if (view instanceof Button)
            ((Button) view).setTypeface(typeface);
        else if (view instanceof CheckBox)
            ((CheckBox) view).setTypeface(typeface);
        else if (view instanceof RadioButton)
            ((RadioButton) view).setTypeface(typeface);
        else if (view instanceof CheckedTextView)
            ((CheckedTextView) view).setTypeface(typeface);
        else if (view instanceof AutoCompleteTextView)
            ((AutoCompleteTextView) view).setTypeface(typeface);
        else if (view instanceof MultiAutoCompleteTextView)
            ((MultiAutoCompleteTextView) view).setTypeface(typeface);
    }

    /**
     * Replaces a static Typeface field by reflection.
     *
     * @param fieldName name of the field, e.g. DEFAULT, MONOSPACE, SANS_SERIF or SERIF
     * @param typeface  the new value
     */
    private static void setStaticTypefaceField(String fieldName, Typeface typeface) {
        try {
            // getDeclaredField finds only fields declared in Typeface itself. An unknown name ends
            // in NoSuchFieldException, which is logged and leaves the typeface unchanged.
            Field field = Typeface.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            // The null target is used because the field is static; setAccessible lets the write
            // pass Java access checks.
            field.set(null, typeface);
        } catch (NoSuchFieldException e) {
            Logger.error(e.getMessage());
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Logger.error(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Replaces the system typefaces with one loaded from the assets.
     *
     * @param systemTypefaceFilePath asset path, e.g. fonts/DEFAULT.TTF
     */
    public static void setSystemTypefaces(Context context, String systemTypefaceFilePath) {
        // A null context, or a null or empty path, skips the whole replacement.
        if (context != null && !TextUtils.isEmpty(systemTypefaceFilePath)) {
            // Unlike the lazy loaders, a failure of createFromAsset is not caught here and reaches
            // the caller.
            Typeface aTypeface = Typeface.createFromAsset(context.getAssets(), systemTypefaceFilePath);
            // All four constants get the same Typeface instance, so DEFAULT, MONOSPACE, SERIF and
            // SANS_SERIF render identically afterwards.
            setStaticTypefaceField("DEFAULT", aTypeface);
            setStaticTypefaceField("MONOSPACE", aTypeface);
            setStaticTypefaceField("SERIF", aTypeface);
            setStaticTypefaceField("SANS_SERIF", aTypeface);
        }
    }

    public static void applyNumberTypeface(View view) {
        // Loads the number font on first use, then applies it through applyTypeface, so a failed
        // load leaves the view as it was.
        loadNumberTypeface();
        applyTypeface(view, numberTypeface);
    }
}
