package pt.aldalor.estorilopen._libraries;

import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;

/** Makes a BottomNavigationView always show every label and keep its items from shifting. */
public final class BottomNavigationViewHelper {

    private BottomNavigationViewHelper() {
    }

    public static void disableShiftMode(BottomNavigationView view) {
        view.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        view.setItemHorizontalTranslationEnabled(false);
    }
}
