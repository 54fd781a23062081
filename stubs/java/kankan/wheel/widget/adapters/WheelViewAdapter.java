// Stand-in for the android-wheel library (kankan.wheel.widget.adapters): what a WheelView asks
// of its adapter, the number of items and the view for one item.
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
    int getItemsCount();

    View getItem(int index, View convertView, ViewGroup parent);
}
