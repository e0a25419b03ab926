/*
 * Base activity that reapplies the saved app language before a subclass inflates its layout.
 */
package pl.sybero;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class BaseActivity extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((MyApplication) getApplication()).updateLang();
	}
}
