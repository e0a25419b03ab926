package pl.sybero;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import pl.sybero.fragment.CalculatorFragment;
import pl.sybero.fragment.OfferFragment;

/**
 * Hosts the offer, or the calculator when the intent carries EXTRA_CALCULATOR.
 */
public class OfferActivity extends BaseActivity {
	public static final String EXTRA_CALCULATOR = "calculator";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reservation);
		setTitle(R.string.offer);
		// On recreation the fragment manager restores the shown fragment itself.
		if (savedInstanceState == null) {
			Fragment first = getIntent().getBooleanExtra(EXTRA_CALCULATOR, false)
					? new CalculatorFragment() : new OfferFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, first).commit();
		}
	}

	public void changeFragment(Fragment fragment) {
		// Back returns to the previous fragment.
		getSupportFragmentManager().beginTransaction().addToBackStack(null)
				.replace(R.id.main_frame, fragment).commit();
	}
}
