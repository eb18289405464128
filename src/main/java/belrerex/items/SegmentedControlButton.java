package belrerex.items;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

/**
 * A RadioButton drawn as one segment of a segmented control: no radio circle, centred text, a
 * filled background when checked and an outlined one when not.
 */
public class SegmentedControlButton extends RadioButton {

	private static final int COLOR = Color.rgb(0x1e, 0x88, 0xe5);

	public SegmentedControlButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.radioButtonStyle);
	}

	public SegmentedControlButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// An empty drawable, not null: before API 23 null keeps the radio circle.
		setButtonDrawable(new StateListDrawable());
		setGravity(Gravity.CENTER);
		int stroke = (int) getResources().getDisplayMetrics().density;
		GradientDrawable checked = new GradientDrawable();
		checked.setColor(COLOR);
		GradientDrawable unchecked = new GradientDrawable();
		unchecked.setColor(Color.WHITE);
		unchecked.setStroke(stroke, COLOR);
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[]{android.R.attr.state_checked}, checked);
		background.addState(new int[0], unchecked);
		setBackgroundDrawable(background);
		setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{Color.WHITE, COLOR}));
	}
}
