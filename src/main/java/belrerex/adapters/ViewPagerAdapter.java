/*
 * Supplies tutorial pages to a ViewPager. Page i pairs tuturialText[i] with the drawable resource
 * tuturialImageID[i], and the count comes from the text array alone, so the image array needs at
 * least as many entries. instantiateItem inflates a page, adds it to the container and returns the
 * view itself as the page key. isViewFromObject compares by identity and destroyItem removes that
 * same view.
 */
package belrerex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import belrerex.activities.R;

public class ViewPagerAdapter extends PagerAdapter {
    String[] tuturialText;
    int[] tuturialImageID;
    Context context;
    LayoutInflater inflater;

    public ViewPagerAdapter(Context context, String[] tuturialText, int[] tuturialImageID) {
        this.context = context;
        this.tuturialText = tuturialText;
        this.tuturialImageID = tuturialImageID;
    }

    @Override
    public int getCount() {
        // Only the text array sets the page count.
        return tuturialText.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key is the page view, so this is an identity check. The cast requires the page
        // layout's root to be a RelativeLayout.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.viewpager_item, container,
                false);

        // Locate the TextViews in viewpager_item.xml
        TextView tuturialTextView = (TextView) itemView.findViewById(R.id.tuturialText);

        // Capture position and set to the TextViews
        tuturialTextView.setText(tuturialText[position]);

        // Locate the ImageView in viewpager_item.xml
        ImageView tuturialImageView = (ImageView) itemView
                .findViewById(R.id.tuturialImage);

        // Decode the image resource at half size
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 halves both dimensions, so an 800x600 image decodes to 400x300, a
        // quarter of the pixels.
        options.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), tuturialImageID[position], options);
        tuturialImageView.setImageBitmap(bitmap);

        // Add viewpager_item.xml to ViewPager
        ((ViewPager) container).addView(itemView);

        ImageView arrowLeft = (ImageView) itemView.findViewById(R.id.arrowLeft);
        ImageView arrowRight = (ImageView) itemView.findViewById(R.id.arrowRight);


        // The first page hides the left arrow because there is no page before it.
        if(position == 0)
            arrowLeft.setVisibility(View.INVISIBLE);
        else
            arrowLeft.setVisibility(View.VISIBLE);

        // The right arrow is hidden only at index 3, a fixed value that does not depend on
        // getCount; with four texts that is the last page.
        if(position == 3)
            arrowRight.setVisibility(View.INVISIBLE);
        else
            arrowRight.setVisibility(View.VISIBLE);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Remove viewpager_item.xml from ViewPager
        ((ViewPager) container).removeView((RelativeLayout) object);

    }
}
