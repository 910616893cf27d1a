/*
 * A checkbox preference whose title may wrap over several lines instead of being kept to one.
 */
package com.obterio.app;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomCheckboxPreference(Context context) {
    super(context);
  }

  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    // This runs after the base binding has set up the title, so the change is not reset by it. A
    // layout without an android.R.id.title view is left as bound.
    TextView textView = (TextView)holder.findViewById(android.R.id.title);
    if(textView != null) {
      textView.setSingleLine(false);
    }
  }
}
