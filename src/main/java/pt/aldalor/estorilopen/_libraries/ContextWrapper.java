package pt.aldalor.estorilopen._libraries;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/** A context whose resources use a chosen locale; activities wrap their base context with it to apply the app language. */
public class ContextWrapper extends android.content.ContextWrapper {

    private ContextWrapper(Context base) {
        super(base);
    }

    /** Returns context with its configuration set to locale, which also becomes the default locale. */
    public static ContextWrapper wrap(Context context, Locale locale) {
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return new ContextWrapper(context.createConfigurationContext(config));
    }
}
