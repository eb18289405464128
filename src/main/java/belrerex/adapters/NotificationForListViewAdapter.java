/*
 * Renders notification rows for a list. Each getView call inflates a new row, picks the
 * description text by notification type, shows the creation date or time, and fills the account
 * and pet photos from two caches the caller supplies. Friend invitation rows show an accept icon
 * that sends an accept request through apiService with authorizationToken; on success the
 * notification is removed and the list refreshed. apiService, authorizationToken and both caches
 * are public fields with no default, so the caller must set them before rows are drawn or an
 * invitation is accepted. notificationList is the same list handed to ArrayAdapter, so changing it
 * changes what the adapter shows.
 */
package belrerex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.RoundedImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import belrerex.activities.R;
import belrerex.pojos.Notification;
import belrerex.pojos.enums.NotificationType;
import belrerex.rest.ApiResponse;
import belrerex.rest.ApiService;
import belrerex.rest.MyCallback;
import belrerex.tools.Tools;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class NotificationForListViewAdapter  extends ArrayAdapter<Notification> {
    private int resource;
    private LayoutInflater inflater;
    private Context context;
    public ApiService apiService;
    public List<Notification> notificationList;
    /**
     * Account photos keyed by account id; a missing entry makes the row show the plug drawable.
     */
    public Map<Long, Bitmap> cacheAccountPhoto;
    /**
     * Pet photos keyed by pet id; only the source account's first pet is looked up.
     */
    public Map<Long, Bitmap> cachePetPhoto;
    public String authorizationToken;
    /**
     * Holds the item of the most recent getView call and is overwritten on every call.
     */
    public Notification notification;
    /**
     * Holds the row built by the most recent getView call and is overwritten on every call.
     */
    public View convertView;

    public NotificationForListViewAdapter(Context ctx, int resourceId, List<Notification> objects){
        super(ctx, resourceId, objects);
        resource = resourceId;
        inflater = LayoutInflater.from(ctx);
        context = ctx;
        this.notificationList = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and the recycled view is ignored. The parent is
        // passed with attachToRoot false so the layout params fit the list without adding the row
        // to it. The cast requires the row layout's root to be a RelativeLayout.
        convertView = (RelativeLayout) inflater.inflate(resource, parent, false);
        this.convertView = convertView;
        notification = getItem(position);

        final TextView descriptionTextView = (TextView) convertView.findViewById(R.id.descriptionTextView);

        // Each type check is a separate if, and a notification has one type, so at most one
        // description branch sets the text.
        if(notification.getNotificationType() == NotificationType.ACTIVITY_COMMENT)
            descriptionTextView.setText(context.getString(R.string.notificationActivityComment));

        // Joins the commenter's name, the fixed text and the activity owner's name with spaces,
        // e.g. "Ann Lee <text> Tom Kay".
        if(notification.getNotificationType() == NotificationType.ACTIVITY_COMMENT_TOO)
            descriptionTextView.setText(notification.getSourceAccount().getFirstName() + " " + notification.getSourceAccount().getLastName()
                    + " " + context.getString(R.string.notificationActivityCommentToo) + " " + notification.getActivity().getAccount().getFirstName()
                    + " " + notification.getActivity().getAccount().getLastName());

        if(notification.getNotificationType() == NotificationType.ACTIVITY_FRIEND)
            descriptionTextView.setText(context.getString(R.string.notificationActivityFriend));

        if(notification.getNotificationType() == NotificationType.ACTIVITY_LIKE)
            descriptionTextView.setText(context.getString(R.string.notificationActivityLike));

        if(notification.getNotificationType() == NotificationType.FRIEND_INVITATION_ACCPETED)
            descriptionTextView.setText(context.getString(R.string.notificationFriendInvitationAccepted));

        if(notification.getNotificationType() == NotificationType.PETBOOK_LIKE)
            descriptionTextView.setText(context.getString(R.string.notificationPetBookLike));

        ViewHolder viewHolder = new ViewHolder();

        // Only invitation rows fill the ViewHolder and make the accept icon visible.
        if(notification.getNotificationType() == NotificationType.FRIEND_INVITATION)
        {
            viewHolder.acceptImageView = (ImageView) convertView.findViewById(R.id.acceptImageView);
            descriptionTextView.setText(context.getString(R.string.notificationFriendInvitation));
            convertView.findViewById(R.id.acceptImageView).setVisibility(View.VISIBLE);

            viewHolder.acceptImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the position from the icon's tag, set below, so the click uses the
                    // position this row was built for, not whichever row was drawn last.
                    int clickedPosition = (Integer) view.getTag();
                    acceptFriendInvite(notificationList.get(clickedPosition).getSourceAccount().getId(), notificationList.get(clickedPosition));
                }
            });

            convertView.setTag(viewHolder);
            convertView.setTag(R.id.acceptImageView, viewHolder.acceptImageView);
            viewHolder.acceptImageView.setTag(position);
        }

        if(notification.getNotificationType() == NotificationType.INCOMING_CALENDAR_EVENT)
            descriptionTextView.setText(notification.getEvent().getName() + ", " + context.getString(R.string.eventDate) + " " + notification.getEvent().getCreationDate());

        if(notification.getNotificationType() == NotificationType.PHOTO_LIKE)
            descriptionTextView.setText(context.getString(R.string.notificationPhotoLike));

        TextView creationDateTextView = (TextView) convertView.findViewById(R.id.creationDateTextView);
        // Older notifications show "yyyy-MM-dd"; when Tools.isBeforeToday returns false the format
        // becomes "HH:mm", so one created today at 14:05 shows "14:05".
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        if(!Tools.isBeforeToday(notification.getCreationDate()))
            df =  new SimpleDateFormat("HH:mm");

        String dateString = df.format(notification.getCreationDate());
        creationDateTextView.setText(dateString);


        RoundedImageView fotoUserImageView = (RoundedImageView) convertView.findViewById(R.id.fotoUserImageView);
        RoundedImageView fotoDogImageView = (RoundedImageView) convertView.findViewById(R.id.fotoDogImageView);

        TextView namesTextView = (TextView) convertView.findViewById(R.id.namesTextView);
        TextView petNameTextView = (TextView) convertView.findViewById(R.id.petNameTextView);

        // Calendar events have no source name line. Other types show the source account's first
        // pet, here and again for the pet photo; without a pet, no name and the plug.
        if(notification.getNotificationType() != NotificationType.INCOMING_CALENDAR_EVENT) {
            namesTextView.setText(context.getString(R.string.and) + " " + notification.getSourceAccount().getFirstName() + " " + notification.getSourceAccount().getLastName());
            petNameTextView.setText(notification.getSourceAccount().getPetList().size() > 0 ? notification.getSourceAccount().getPetList().get(0).getName() + " " : "");
        }else{
            petNameTextView.setText(context.getString(R.string.notificationIncomingCalenderIvent));
        }

        // The source account is read for every type, including calendar events.
        if(cacheAccountPhoto.get(notification.getSourceAccount().getId()) != null)
            fotoUserImageView.setImageBitmap(cacheAccountPhoto.get(notification.getSourceAccount().getId()));
        else
            fotoUserImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.plug));

        // The size check runs first, so an account with no pets never indexes the empty list and
        // gets the plug image.
        if(notification.getSourceAccount().getPetList().size() > 0 && cachePetPhoto.get(notification.getSourceAccount().getPetList().get(0).getId()) != null)
            fotoDogImageView.setImageBitmap(cachePetPhoto.get(notification.getSourceAccount().getPetList().get(0).getId()));
        else
            fotoDogImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.plug));

        return convertView;
    }

    /**
     * Sends the accept request. On success it removes the accepted notification itself, wherever
     * it now is in the list, and refreshes the list. Failure handling is left to MyCallback.
     */
    private void acceptFriendInvite(Long accountId, final Notification invitation)
    {
        apiService.acceptFriendInvite(authorizationToken, accountId, new MyCallback<ApiResponse>() {
            @Override
            public void success(ApiResponse apiResponse, Response response) {
                Toast.makeText(context, context.getString(R.string.addNewFriendSuccess), Toast.LENGTH_LONG).show();
                notificationList.remove(invitation);
                notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
            }
        });
    }

    /**
     * The existing list is cleared and refilled, not replaced, so ArrayAdapter keeps the same
     * backing list. Passing notificationList itself leaves it empty, because clear runs before
     * addAll.
     */
    public void updateList(List<Notification> tempNotificationList)
    {
        notificationList.clear();
        notificationList.addAll(tempNotificationList);
        notifyDataSetChanged();
    }

    /**
     * Stored as the invitation row's tag; getView never reads it back because rows are always
     * newly inflated.
     */
    static class ViewHolder {
        ImageView acceptImageView;
    }
}
