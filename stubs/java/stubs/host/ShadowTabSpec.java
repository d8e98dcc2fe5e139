// Host part (Robolectric): replaces Robolectric's TabSpec shadow with one that adds no behaviour.
package stubs.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class ShadowTabSpec {
}
