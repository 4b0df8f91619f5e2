/*
 * An empty Activity subclass that adds nothing to Activity.
 */
package com.drareno.freevideo;

import android.app.Activity;

public class PlayerBaseActivity extends Activity {
}
