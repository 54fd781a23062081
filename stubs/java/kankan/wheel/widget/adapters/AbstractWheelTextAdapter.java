// Stand-in for the android-wheel library (kankan.wheel.widget.adapters): an adapter whose item
// views are inflated from a layout; the text of each item (getItemText) is put into the layout's
// TextView with the id given by the constructor or setItemTextResource, or into the root view
// itself when it is a TextView and no id is given.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
    /** No resource: no item layout (a plain TextView is used) or no text view id. */
    protected static final int NO_RESOURCE = 0;

    protected final Context context;
    protected final LayoutInflater inflater;
    protected int itemResourceId;
    protected int itemTextResourceId;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        View view = convertView;
        if (view == null) {
            if (itemResourceId == NO_RESOURCE) {
                view = new TextView(context);
            } else {
                view = inflater.inflate(itemResourceId, parent, false);
            }
            if (view.getLayoutParams() == null) {
                // Inflated without a parent: give the root the params a row needs (a TextView
                // without them cannot change its text once laid out).
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        TextView text = findTextView(view);
        if (text != null) {
            CharSequence value = getItemText(index);
            text.setText(value != null ? value : "");
        }
        return view;
    }

    private TextView findTextView(View view) {
        if (itemTextResourceId != NO_RESOURCE) {
            View found = view.findViewById(itemTextResourceId);
            return found instanceof TextView ? (TextView) found : null;
        }
        return view instanceof TextView ? (TextView) view : null;
    }
}
