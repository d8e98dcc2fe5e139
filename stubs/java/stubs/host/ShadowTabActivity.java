// Host part (Robolectric): replaces Robolectric's TabActivity shadow with one that adds no behaviour.
package stubs.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(TabActivity.class)
public class ShadowTabActivity extends ShadowActivity {
}
