/*
 * A menu screen with two buttons, each asking the hosting activity to show a new fragment: the car
 * class list or the additions offer. The host must be an OfferActivity for the cast to work.
 */
package pl.sybero.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.sybero.OfferActivity;
import pl.sybero.R;

public class OfferFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.offer1, container, false);

        // A new fragment instance is created on every click.
        v.findViewById(R.id.btn_offer_car).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((OfferActivity)getActivity()).changeFragment(new OfferCarFragment());
            }
        });

        v.findViewById(R.id.btn_offer_addition).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((OfferActivity)getActivity()).changeFragment(new OfferAdditionFragment());
            }
        });

        return v;
    }
}
