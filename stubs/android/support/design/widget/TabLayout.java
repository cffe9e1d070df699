// Stand-in for the support library's TabLayout, kept under the obfuscated member names that the
// app calls: a horizontally scrolling strip of tabs. Tapping a tab selects it.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TabLayout extends HorizontalScrollView {
	private final LinearLayout strip;
	private final List<e> tabs = new ArrayList<e>();
	private final List<b> listeners = new ArrayList<b>();
	private e selected;

	public TabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		strip = new LinearLayout(context);
		addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	/** A new tab, not yet added. */
	public e a() {
		return new e();
	}

	/** Adds the tab at the end; the first tab added is selected. */
	public void a(e tab) {
		tab.position = tabs.size();
		tabs.add(tab);
		strip.addView(tab.view);
		if (selected == null) {
			selected = tab;
			tab.view.setSelected(true);
		}
	}

	/** The tab at the index, or null. */
	public e a(int index) {
		return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
	}

	public void a(b listener) {
		listeners.add(listener);
	}

	public void b(b listener) {
		listeners.remove(listener);
	}

	private void select(e tab) {
		if (tab == selected) {
			for (b listener : new ArrayList<b>(listeners)) {
				listener.c(tab);
			}
			return;
		}
		e old = selected;
		selected = tab;
		if (old != null) {
			old.view.setSelected(false);
		}
		tab.view.setSelected(true);
		smoothScrollTo(tab.view.getLeft() - (getWidth() - tab.view.getWidth()) / 2, 0);
		for (b listener : new ArrayList<b>(listeners)) {
			if (old != null) {
				listener.b(old);
			}
			listener.a(tab);
		}
	}

	/** A tab: its own view, with the icon and text that a TabLayout fills. */
	public class e {
		private View view;
		private int position = -1;

		public e a(int layoutRes) {
			view = LayoutInflater.from(getContext()).inflate(layoutRes, strip, false);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					e();
				}
			});
			return this;
		}

		public e d(int textRes) {
			((TextView) view.findViewById(android.R.id.text1)).setText(textRes);
			return this;
		}

		public e c(int iconRes) {
			((ImageView) view.findViewById(android.R.id.icon)).setImageResource(iconRes);
			return this;
		}

		public int c() {
			return position;
		}

		public void e() {
			select(this);
		}
	}

	/** Selection listener: a selected, b unselected, c selected again. */
	public interface b {
		void a(e tab);

		void b(e tab);

		void c(e tab);
	}
}
