// Stand-in for the Android support library's PreferenceViewHolder (not served by any registry
// here): holds a preference's bound view and finds its children.
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
    public final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    /**
     * Searches every call, where the support class caches found views.
     */
    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
