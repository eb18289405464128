/*
 * Binds each Event to a list row that shows the friend's name, the first pet's name and photo, the
 * account photo, and, when the event has an activity, its label, icon, photo and a like control
 * with a count. getView inflates a new row or reuses a recycled one, keeps its fixed child views
 * in a ViewHolder stored as the row's tag, then reads the event for that position and fills every
 * view. Photos come from three public maps keyed by account, pet and activity id, which the owner
 * fills and getView only reads; an uncached photo falls back to the plug drawable or hides the
 * photo area. A tap on the like area sends a like or unlike through apiService with authToken, and
 * on success updates the event and redraws the list.
 */
package belrerex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import java.util.List;
import java.util.Map;

import belrerex.activities.R;
import belrerex.pojos.Event;
import belrerex.pojos.enums.ActivityType;
import belrerex.rest.ApiResponse;
import belrerex.rest.ApiService;
import belrerex.rest.MyCallback;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * ArrayAdapter keeps the list it is given, so objects and getItem refer to the same Event
 * instances, and a change made through one is seen through the other.
 */
public class FriendsEventsForListViewAdapter extends ArrayAdapter<Event> {

    private LayoutInflater inflater;
    private int resource;
    private Context context;
    /**
     * Read only by the like listener when the like area is tapped, so these must be assigned
     * before the first tap.
     */
    public String authToken;
    public ApiService apiService;
    /**
     * Hold the last row inflated and the last event bound; each bind overwrites event, so code
     * that runs later must not rely on it.
     */
    View convertView;
    Event event;
    /**
     * Photo caches keyed by account, pet and activity id. The account and pet maps are read on
     * every bind and must be assigned before the first one; the activity map is read only for
     * events that have an activity.
     */
    public Map<Long, Bitmap> cacheAccountPhoto;
    public Map<Long, Bitmap> cachePetPhoto;
    public Map<Long, Bitmap> cacheActivityPhoto;
    List<Event> objects;

    public FriendsEventsForListViewAdapter(Context context, int resource, List<Event> objects) {
        super(context, resource, objects);

        this.resource = resource;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.objects = objects;
    }

    /**
     * Caches a row's child views so a recycled row skips most lookups; likeLinearLayout is the
     * exception and is looked up again on each bind.
     */
    public static class ViewHolder {
        public RelativeLayout container;
        public RelativeLayout photoRelativeLayout;
        public FrameLayout removeButton;
        public ImageView photo;
        public RoundedImageView notificationTypeImageView;
        public LinearLayout likeLinearLayout;
        public TextView descTextView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // New rows are inflated with the parent for layout parameters but not attached, since the
        // list view attaches the returned row itself.
        if (convertView == null) {
            convertView = (RelativeLayout) inflater.inflate(this.resource, parent, false);
            this.convertView = convertView;

            holder = new ViewHolder();
            holder.container = (RelativeLayout) convertView.findViewById(R.id.container);
            holder.photoRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.photoRelativeLayout);
            holder.removeButton = (FrameLayout) convertView.findViewById(R.id.removeButton);
            holder.photo = (ImageView) convertView.findViewById(R.id.photo);
            holder.notificationTypeImageView = (RoundedImageView) convertView.findViewById(R.id.notificationTypeImageView);
            holder.descTextView = (TextView) holder.container.findViewById(R.id.descTextView);

            convertView.setTag(holder);

        } else
            holder = (ViewHolder) convertView.getTag();

        // Looked up from the container on every bind, for new and recycled rows alike, unlike the
        // holder views found once above.
        holder.likeLinearLayout = (LinearLayout) holder.container.findViewById(R.id.likeLinearLayout);
        // the click listener reads the row position back from this tag
        holder.likeLinearLayout.setTag(position);

        // Also stored in the field; the rest of this bind reads it, but the click listener below
        // does not.
        event = getItem(position);

        TextView namesTextView = (TextView) holder.container.findViewById(R.id.namesTextView);
        // Shows the R.string.and text, then the first and last name, separated by single spaces.
        namesTextView.setText(context.getString(R.string.and) + " " +
                event.getAccount().getFirstName() + " " + event.getAccount().getLastName());
        TextView petNameTextView = (TextView) holder.container.findViewById(R.id.petNameTextView);
        // Takes the account's first pet, so the account must have at least one pet, as get(0) on
        // an empty list throws.
        petNameTextView.setText(event.getAccount().getPetList().get(0).getName() + " ");

        RoundedImageView fotoUserImageView = (RoundedImageView) holder.container.findViewById(R.id.fotoUserImageView);
        final ImageView likeImageView = (ImageView) holder.container.findViewById(R.id.likeImageView);

        TextView descriptionTextView = (TextView) holder.container.findViewById(R.id.descriptionTextView);
        TextView likeCountTextView = (TextView) holder.container.findViewById(R.id.likeCountTextView);

        // The icon follows the liked flag at bind time and is set in both cases, so a recycled row
        // never keeps the previous event's icon.
        if (!event.getLiked()){
            likeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.like_empty));
        }
        else{
            likeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.like_full));
        }

        // The separate description view is filled only when there is an activity with a
        // description, and hidden otherwise; a non-alarm activity makes it visible again further
        // down.
        if(event.getActivity() != null && event.getActivity().getDescription() != null){
            holder.descTextView.setText(event.getActivity().getDescription());

        }else{
            holder.descTextView.setVisibility(View.GONE);
        }

        if(event.getActivity() != null) {
            // Each type sets a label string and a small icon that several types share: walking,
            // running and cycling use ps_small, both fun types play_small, both teaching types
            // learning_small and the four health types health_small.
            ActivityType activityType = event.getActivity().getActivityType();


            if (activityType == ActivityType.WALKING) {
                descriptionTextView.setText(context.getString(R.string.walk));
                holder.notificationTypeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ps_small));
            }
            if (activityType == ActivityType.RUNNING) {
                descriptionTextView.setText(context.getString(R.string.running));
                holder.notificationTypeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ps_small));
            }
            if (activityType == ActivityType.CYCLING) {
                descriptionTextView.setText(context.getString(R.string.cycling));
                holder.notificationTypeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ps_small));
            }
            if (activityType == ActivityType.FUN_AIR) {
                descriptionTextView.setText(context.getString(R.string.funOutdoor));
                holder.notificationTypeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.play_small));
            }
            if (activityType == ActivityType.FUN_HOME) {
                descriptionTextView.setText(context.getString(R.string.funInHome));
                holder.notificationTypeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.play_small));
            }
            if (activityType == ActivityType.TEACHING_AIR) {
                descriptionTextView.setText(context.getString(R.string.educationOutdoor));
                holder.notificationTypeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.learning_small));
            }
            if (activityType == ActivityType.TEACHING_HOME) {
                descriptionTextView.setText(context.getString(R.string.educationInHome));
                holder.notificationTypeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.learning_small));
            }
            if (activityType == ActivityType.HEALTH_DOCTOR) {
                descriptionTextView.setText(context.getString(R.string.vetVisit));
                holder.notificationTypeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.health_small));
            }
            if (activityType == ActivityType.HEALTH_FOOD) {
                descriptionTextView.setText(context.getString(R.string.easting));
                holder.notificationTypeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.health_small));
            }
            if (activityType == ActivityType.HEALTH_WATER) {
                descriptionTextView.setText(context.getString(R.string.drinking));
                holder.notificationTypeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.health_small));
            }
            if (activityType == ActivityType.HEALTH_HYGIENE) {
                descriptionTextView.setText(context.getString(R.string.hygiene));
                holder.notificationTypeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.health_small));
            }

            // An alarm shows its own description as the label, in the alarm color, and hides the
            // separate description view, which would repeat it; every other type gets the normal
            // color and makes that view visible again.
            if (activityType == ActivityType.ALARM){
                holder.notificationTypeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.alarm_small));
                descriptionTextView.setText(event.getActivity().getDescription());
                descriptionTextView.setTextColor(Color.parseColor("#d73d32"));
                holder.descTextView.setVisibility(View.GONE);
            }else {
                descriptionTextView.setTextColor(Color.parseColor("#56caec"));
                holder.descTextView.setVisibility(View.VISIBLE);
            }
            // The count is shown only for events with an activity, as a plain decimal string.
            likeCountTextView.setText(String.valueOf(event.getLikeCount()));

            // Only events with an activity get a listener, because liking needs the activity id.
            // The listener is reattached on every bind. It finds its event through the position
            // tag rather than the event field, which later binds overwrite, and the callbacks keep
            // that event, since the list may change before the server replies.
            holder.likeLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the position from the row's latest bind, even when that bind
                    // did not attach a new listener.
                    final int clickedPosition = (Integer) v.getTag();
                    final Event likedEvent = objects.get(clickedPosition);

                    // The direction is chosen by the liked flag at tap time: an event not yet
                    // liked sends a like, a liked one sends an unlike.
                    if (!objects.get(clickedPosition).getLiked()) {
                        apiService.likeActivity(authToken, objects.get(clickedPosition).getActivity().getId(),
                                new MyCallback<ApiResponse>() {
                                    @Override
                                    public void success(ApiResponse apiResponse, Response response) {
                                        Log.w("Like activity success", "");
                                        // likeImageView was captured at bind time and may now show
                                        // another position; notifyDataSetChanged below rebinds the
                                        // visible rows from the updated flags either way.
                                        likeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.like_full));
                                        likedEvent.setLiked(true);
                                        // Raises the count by one, for example 4 becomes 5, before
                                        // the list is redrawn.
                                        likedEvent.setLikeCount(
                                                likedEvent.getLikeCount()+1
                                        );
                                        notifyDataSetChanged();

                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        // A failure is only logged; the event keeps its flag and
                                        // count, so the next tap sends the same request again.
                                        Log.w("Like activity fail", error.getMessage()  + " " + error.getBody());
                                    }
                                });
                    } else {
                        apiService.deleteLikeActivity(authToken, objects.get(clickedPosition).getActivity().getId(),
                                new MyCallback<ApiResponse>() {
                                    @Override
                                    public void success(ApiResponse apiResponse, Response response) {
                                        Log.w("Like activity success", "");
                                        // Mirrors the like path: empty icon, flag cleared, count
                                        // lowered, then a redraw.
                                        likeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.like_empty));
                                        likedEvent.setLiked(false);
                                        // Lowers the count by one, for example 5 becomes 4.
                                        likedEvent.setLikeCount(
                                                likedEvent.getLikeCount()-1
                                        );
                                        notifyDataSetChanged();
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        // As with a like, a failed unlike leaves the event
                                        // unchanged.
                                        Log.w("Like activity fail", error.getMessage()  + " " + error.getBody());
                                    }
                                });

                    }
                }
            });

            // The photo area is shown only when this activity's photo is cached; otherwise the
            // image is cleared and the area hidden, so a recycled row does not show another
            // activity's photo.
            if (cacheActivityPhoto.get(event.getActivity().getId()) != null){
                holder.photo.setImageBitmap(cacheActivityPhoto.get(event.getActivity().getId()));
                holder.photoRelativeLayout.setVisibility(View.VISIBLE);
            }
            else{
                holder.photo.setImageDrawable(null);
                holder.photoRelativeLayout.setVisibility(View.GONE);
            }
        }

        // Falls back to the plug drawable when the account photo is not cached, replacing any
        // bitmap left on a recycled row.
        if (cacheAccountPhoto.get(event.getAccount().getId()) != null)
            fotoUserImageView.setImageBitmap(cacheAccountPhoto.get(event.getAccount().getId()));
        else {
            fotoUserImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.plug));
        }

        RoundedImageView fotoDogImageView = (RoundedImageView) holder.container.findViewById(R.id.fotoDogImageView);
        // Keyed by the first pet's id, the same pet whose name is shown above.
        if (cachePetPhoto.get(event.getAccount().getPetList().get(0).getId()) != null)
            fotoDogImageView.setImageBitmap(cachePetPhoto.get(event.getAccount().getPetList().get(0).getId()));
        else {
            fotoDogImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.plug));
        }

        return convertView;
    }
}
