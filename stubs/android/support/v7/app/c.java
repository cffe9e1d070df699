// Stand-in for the support library's compat activity base, kept under the obfuscated name
// (android.support.v7.app.c) that the app imports. No registry serves it under that name.
package android.support.v7.app;

import android.app.Activity;

public class c extends Activity {
}
