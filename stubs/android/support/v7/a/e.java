// Stand-in for the support library's activity base (release-build name): a plain Activity.
package android.support.v7.a;

import android.app.Activity;

public class e extends Activity {
}
