package belrerex.items;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A ListView with one header row at position 0. Pulling the list down from its top past a
 * threshold shows a spinner in that row and calls the OnRefreshListener; onRefreshComplete hides
 * it. Item positions are not rewritten: the first data row is position 1.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private final LinearLayout header;
	private final ProgressBar progressBar;
	private final int threshold;
	private OnRefreshListener onRefreshListener;
	private boolean refreshing;
	private float startY = -1;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		threshold = (int) (80 * getResources().getDisplayMetrics().density);
		header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER);
		progressBar = new ProgressBar(context);
		progressBar.setVisibility(GONE);
		header.addView(progressBar);
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	/** Hides the spinner after a refresh. */
	public void onRefreshComplete() {
		refreshing = false;
		progressBar.setVisibility(GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (startY >= 0 && !refreshing) {
					header.setPadding(0, (int) Math.max(0, (event.getY() - startY) / 2), 0, 0);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				header.setPadding(0, 0, 0, 0);
				if (startY >= 0 && !refreshing && event.getY() - startY > threshold
						&& event.getAction() == MotionEvent.ACTION_UP && getFirstVisiblePosition() == 0) {
					refreshing = true;
					progressBar.setVisibility(VISIBLE);
					if (onRefreshListener != null) {
						onRefreshListener.onRefresh();
					}
				}
				startY = -1;
				break;
		}
		return super.onTouchEvent(event);
	}
}
