// Stand-in for the QuickBlox Android SDK and its backend: in-memory, in-process (see README).
package com.quickblox.core.helper;

import java.util.ArrayList;
import java.util.Collection;

public class StringifyArrayList<T> extends ArrayList<T> {
    public StringifyArrayList() { }
    public StringifyArrayList(Collection<? extends T> items) { super(items); }
}
