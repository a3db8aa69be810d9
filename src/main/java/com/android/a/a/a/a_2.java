/*
 * Groups fixed int id constants in a nested class; as static final literals, Java inlines them
 * wherever they are referenced.
 */
package com.android.a.a.a;

/**
 * databinding - view ids.
 */
public final class a_2 {

    public static final class a_3 {
        public static final int dataBinding = 2131296481;
        public static final int onAttachStateChangeListener = 2131296833;
        public static final int onDateChanged = 2131296834;
        public static final int textWatcher = 2131297154;
    }

}
