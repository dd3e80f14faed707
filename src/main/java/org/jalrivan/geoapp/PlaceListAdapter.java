/*
 * Shows a list of markers as name and description rows and narrows it by a text query. The
 * constructor copies the given list twice. originalList stays as the full set, and markerList is
 * what getCount, getItem and getView read. filterData rebuilds markerList from originalList on
 * each call, then tells the attached list view to redraw.
 */
package org.jalrivan.geoapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class PlaceListAdapter extends BaseAdapter {
	private ArrayList<Marker> markerList;
	private ArrayList<Marker> originalList;
	private Context _context;

	public PlaceListAdapter(Context context, ArrayList<Marker> markerList) {
		_context = context;
		this.markerList = new ArrayList<Marker>();
		this.markerList.addAll(markerList);
		this.originalList = new ArrayList<Marker>();
		this.originalList.addAll(markerList);
	}

	public void filterData(String query) {

		query = query.toLowerCase();
		// Clearing first means each query filters the full original set, not the result of the
		// previous query.
		markerList.clear();

		if (query == null || query.length() == 0) {
			markerList.addAll(originalList);
		} else {
			for (Marker mark : originalList) {
				// The match is a case-insensitive substring test on name or description: a query
				// of "PARK" is lowered to "park" and keeps a place whose description says "Parking
				// nearby".
				if (mark.getName().toLowerCase().contains(query)
						|| mark.getDescription().toLowerCase().contains(query)) {
					markerList.add(mark);
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return markerList.size();
	}

	@Override
	public Marker getItem(int position) {
		return markerList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row's position in the current filtered list, so it changes after
		// filterData.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Inflate only when the list view has no recycled row to hand back; a reused row has both
		// text views overwritten below.
		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) _context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item, null);
		}

		Marker marker = getItem(position);

		TextView placeDesc = (TextView) convertView
				.findViewById(R.id.placeDesc);
		TextView placeName = (TextView) convertView
				.findViewById(R.id.placeName);
		placeName.setText(marker.getName().trim());
		placeDesc.setText(marker.getDescription());

		return convertView;
	}

}
