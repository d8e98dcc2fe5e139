// Host part (Robolectric): replaces Robolectric's AsyncQueryHandler shadow, which answers on the caller's thread, with one that adds no behaviour: queries run on Android's worker thread and answer later.
package stubs.host;

import android.content.AsyncQueryHandler;

import org.robolectric.annotation.Implements;

@Implements(AsyncQueryHandler.class)
public class ShadowAsyncQueryHandler {
}
