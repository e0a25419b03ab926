/*
 * Pager adapter that shows one page per JSON object, each with a description, name, price and
 * picture. Pages are inflated on demand, and the page view itself serves as the key object that
 * isViewFromObject and destroyItem depend on.
 */
package pl.sybero;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.sybero.helpers.CurrencyHelper;

class MyPagerAdapter extends PagerAdapter {
	Context context;
	LayoutInflater layoutInflater;

	/**
	 * Starts empty, so getCount returns 0 before setData is called.
	 */
	JSONArray array = new JSONArray();
	private final Picasso picasso;

	public MyPagerAdapter(Context context) {
		this.context = context;
		this.picasso = Picasso.with(context);
		layoutInflater = LayoutInflater.from(this.context);
	}

	public void setData(JSONArray array) {
		this.array = array;
	}

	@Override
	public int getCount() {
		return array.length();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View itemView = null;
		try {
			JSONObject obj = array.getJSONObject(position);
			// The row is inflated without being attached. addView comes only after every field
			// parses, so a JSONException adds nothing to the container and returns null.
			itemView = layoutInflater.inflate(R.layout.pager_row, container,
					false);
			((TextView) itemView.findViewById(R.id.text1)).setText(obj
					.getString("opis"));
			((TextView) itemView.findViewById(R.id.text2)).setText(obj
					.getString("nazwa"));
			((TextView) itemView.findViewById(R.id.price1))
					.setText(CurrencyHelper.boldPriceWithLowerCurrencySymbol(context, obj.getInt("cena"), obj.getString("waluta")));
			String imgUrl = obj.getString("obrazDuzyURL");
			// When the small_screen resource flag is set, obrazURL replaces the larger
			// obrazDuzyURL image.
			if (context.getResources().getBoolean(R.bool.small_screen)) {
				imgUrl = obj.getString("obrazURL");
			}
			picasso.load(imgUrl).into(
					(ImageView) itemView.findViewById(R.id.image));
			container.addView(itemView);

		} catch (JSONException e) {
			e.printStackTrace();
			itemView = null;
		}
		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// object is the view that instantiateItem returned and added.
		container.removeView((View) object);
	}

}
