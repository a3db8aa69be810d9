/*
 * Holds a single int constant, equal to the dataBinding value in the sibling nested class.
 */
package com.android.a.a;

/**
 * databinding - resource ids.
 */
public final class a_2 {

    public static final class a_3 {
        public static final int dataBinding = 2131296481;
    }
}
