// Host part (Robolectric): replaces Robolectric's TabHost shadow with one that adds no behaviour, so the real TabHost hosts the tabs.
package stubs.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {
}
