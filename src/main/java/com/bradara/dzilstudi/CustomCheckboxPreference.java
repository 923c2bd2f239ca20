/*
 * Changes only view binding: whenever a row is bound, the superclass binds it first, then
 * single-line mode is turned off on the view found by android.R.id.title. The constructors only
 * pass their arguments to the matching superclass constructors.
 */
package com.bradara.dzilstudi;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

//Checkbox preference whose title may wrap over several lines.
public class CustomCheckboxPreference extends CheckBoxPreference
{
    public CustomCheckboxPreference (Context c) {super(c);}
    public CustomCheckboxPreference (Context c, AttributeSet attrs) {super(c, attrs);}
    public CustomCheckboxPreference (Context c, AttributeSet attrs, int defStyle) {super(c, attrs, defStyle);}
    public CustomCheckboxPreference (Context c, AttributeSet attrs, int defStyle, int defStyleRes)
        {super(c, attrs, defStyle, defStyleRes);}

    @Override public final void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        final TextView title = (TextView)holder.findViewById(android.R.id.title);
        // A layout with no view for that id is left exactly as the superclass bound it.
        if (title != null) {title.setSingleLine(false);}
    }
}
