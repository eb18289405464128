/*
 * Shows each point of interest as a list row with its name, category label and address. The
 * category label is taken from the R.array.poi_categories string array at the POICategory index,
 * so the array order must follow those indices, 0 to 7.
 */
package belrerex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import belrerex.activities.R;
import belrerex.models.POI;

public class POIForListViewAdapter   extends ArrayAdapter<POI> {
    private int resource;
    private LayoutInflater inflater;
    private Context context;
    List<POI> objects;

    public POIForListViewAdapter(Context ctx, int resourceId, List<POI> objects){
        super(ctx, resourceId, objects);
        resource = resourceId;
        inflater = LayoutInflater.from(ctx);
        context = ctx;
        this.objects = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
         // A new row is inflated on every call with no parent, and the cast requires a
         // RelativeLayout root.
         convertView = (RelativeLayout)inflater.inflate(resource, null);
        POI poi = getItem(position);

        TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
        nameTextView.setText(poi.getName());

        TextView poiCategoryTextView = (TextView) convertView.findViewById(R.id.PoiCategoryTextView);
        poiCategoryTextView.setText(context.getResources().getStringArray(R.array.poi_categories)[poi.getCategory().getIndex()]);

        TextView poiAddressTextView = (TextView) convertView.findViewById(R.id.PoiAddressTextView);
        // Joins city, street and zip code with spaces, e.g. "Springfield Main St 12345".
        poiAddressTextView.setText(poi.getAddress().getCity() + " " + poi.getAddress().getStreet() + " " + poi.getAddress().getZipCode());

        return convertView;
    }
}
