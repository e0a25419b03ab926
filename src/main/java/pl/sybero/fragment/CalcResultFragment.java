/*
 * Shows a dialog with three amounts read from its argument Bundle: the pickup cost under "odbior",
 * the return cost under "zwrot", and their sum, all in the currency named by "waluta".
 */
package pl.sybero.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.sybero.R;
import pl.sybero.helpers.CurrencyHelper;

public class CalcResultFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new Dialog(getActivity(), R.style.DialogTheme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.calculator_result, container, false);
		// Arguments must be set before this runs, and a missing amount reads as 0.0. The third
		// line adds the two amounts, e.g. 120.0 and 30.0 show 150.0.
		String waluta = getArguments().getString("waluta");
		((TextView)mView.findViewById(R.id.text1)).setText(CurrencyHelper.boldPriceWithLowerCurrencySymbol(getActivity(), getArguments().getDouble("odbior"), waluta));
		((TextView)mView.findViewById(R.id.text2)).setText(CurrencyHelper.boldPriceWithLowerCurrencySymbol(getActivity(), getArguments().getDouble("zwrot"), waluta));
		((TextView)mView.findViewById(R.id.text3)).setText(CurrencyHelper.boldPriceWithLowerCurrencySymbol(getActivity(), getArguments().getDouble("zwrot") + getArguments().getDouble("odbior"), waluta));
		return mView;
	}
}
