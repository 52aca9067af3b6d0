/*
 * Robolectric shadow that answers every SecurityLibLoader.authenticate call with true, whatever
 * the context. Only test classes that list it in their @Config shadows get it.
 */
package com.symbol.selfdiagnostics;

import android.content.Context;

import com.rendarix.loader.SecurityLibLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Lets a test begin behind the device check: the test that declares it plays a secured device. */
@Implements(SecurityLibLoader.class)
public class ShadowSecurityLibLoader {

    @Implementation
    public boolean authenticate(Context context) {
        return true;
    }
}
