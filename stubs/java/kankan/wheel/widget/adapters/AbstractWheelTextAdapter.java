// Stand-in for the android-wheel library (kankan.wheel.widget.adapters): an adapter whose rows
// are inflated from the layout given to the constructor; when setItemTextResource names a
// TextView of that layout, the row's text (getItemText) is put into it.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
    private final LayoutInflater inflater;
    private final int rowLayout;
    /** Id of the row's TextView for the text; 0 while none is named. */
    private int labelId;

    protected AbstractWheelTextAdapter(Context context, int rowLayout, int labelId) {
        this.inflater = LayoutInflater.from(context);
        this.rowLayout = rowLayout;
        this.labelId = labelId;
    }

    public void setItemTextResource(int labelId) {
        this.labelId = labelId;
    }

    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
        // Id 0 skips the text; android-wheel fills a row that is itself a TextView.
        if (labelId != 0) {
            ((TextView) row.findViewById(labelId)).setText(getItemText(index));
        }
        return row;
    }
}
