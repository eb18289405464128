/*
 * Binds chat messages to rows, each of which holds two layouts, massageTextView in frame and
 * massageToTextView in frameRight; getView shows one and hides the other depending on isOwner.
 * Messages the user does not own also show communicateAccount's photo and its first pet's photo
 * from the public caches, falling back to the plug drawable, while owned messages hide both
 * photos. Only the row at position 0 shows a date, built from the message's day, month and year.
 */
package belrerex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import belrerex.activities.R;
import belrerex.pojos.Account;
import belrerex.pojos.Chat;
import belrerex.pojos.ChatMessage;

/**
 * Chat screen adapter. cacheAccountPhoto, cachePetPhoto and communicateAccount are public fields
 * that must be assigned before the first incoming message is bound.
 */
public class MessageForListViewAdapter extends ArrayAdapter<ChatMessage> {

    private LayoutInflater inflater;
    private int resource;
    private Context context;
    List<ChatMessage> objects;
    public View convertView;
    /**
     * The last message bound; overwritten on every call to getView.
     */
    public ChatMessage message;
    public Map<Long, Bitmap> cachePetPhoto;
    public Map<Long, Bitmap> cacheAccountPhoto;
    public Chat chat;
    /**
     * Every incoming row shows this account's photos, whatever message it holds.
     */
    public Account communicateAccount;

    public MessageForListViewAdapter(Context context, int resource, List<ChatMessage> objects) {
        super(context, resource, objects);

        this.resource = resource;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.objects = objects;
    }

    /**
     * Only dateTextView is filled once at inflation; the other fields are looked up again on every
     * bind.
     */
    public static class ViewHolder{
        TextView massageTextView;
        TextView massageToTextView;
        TextView dateTextView;
        LinearLayout frame;
        LinearLayout frameRight;
        RoundedImageView accountPhoto;
        RoundedImageView petPhoto;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null){
            convertView = (RelativeLayout) inflater.inflate(this.resource, parent, false);
            holder = new ViewHolder();
            this.convertView = convertView;
            convertView.setTag(holder);

            holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);

        }else
            holder = (ViewHolder) convertView.getTag();

        // Resolved on every bind for new and recycled rows alike, so these fields always point at
        // the current row's views.
        holder.massageTextView = (TextView) convertView.findViewById(R.id.massageTextView);
        holder.massageToTextView = (TextView) convertView.findViewById(R.id.massageToTextView);

        holder.frame = (LinearLayout) convertView.findViewById(R.id.frame);
        holder.frameRight = (LinearLayout) convertView.findViewById(R.id.frameRight);

        holder.accountPhoto = (RoundedImageView) convertView.findViewById(R.id.fotoUserImageView);
        holder.petPhoto = (RoundedImageView) convertView.findViewById(R.id.fotoDogImageView);

        message = getItem(position);


        Calendar cal = Calendar.getInstance();
        // The date is split in the device's default time zone; getDate must not return null, since
        // setTime would then throw.
        cal.setTime(message.getDate());
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Only the first row shows the date, as day, month and year separated by spaces. For
        // example, the fifth day of the third month gives "5 3 " followed by the year. Other rows
        // clear it, since a recycled row may still carry it.
        if(position == 0)
            holder.dateTextView.setText(day + " " + month + " " + year);
        else
            holder.dateTextView.setText("");

        // Messages the user does not own use frame and massageTextView and show the photos; owned
        // ones use frameRight and massageToTextView.
        if(!message.isOwner()){

            holder.massageTextView.setText(message.getMassage());

            holder.massageToTextView.setVisibility(View.GONE);
            holder.frameRight.setVisibility(View.GONE);
            holder.massageTextView.setVisibility(View.VISIBLE);
            holder.frame.setVisibility(View.VISIBLE);

            if (cacheAccountPhoto.get(communicateAccount.getId()) != null)
                holder.accountPhoto.setImageBitmap(cacheAccountPhoto.get(communicateAccount.getId()));
            else {
                holder.accountPhoto.setImageDrawable(context.getResources().getDrawable(R.drawable.plug));
            }

            // Made visible again because an owned message bound earlier to this recycled row hid
            // them.
            holder.petPhoto.setVisibility(View.VISIBLE);
            holder.accountPhoto.setVisibility(View.VISIBLE);


            // Only the first pet's photo is shown; without a pet the plug drawable is.
            if (communicateAccount.getPetList().size() > 0 && cachePetPhoto.get(communicateAccount.getPetList().get(0).getId()) != null)
                holder.petPhoto.setImageBitmap(cachePetPhoto.get(communicateAccount.getPetList().get(0).getId()));
            else {
                holder.petPhoto.setImageDrawable(context.getResources().getDrawable(R.drawable.plug));
            }
        }
        else{

            holder.massageToTextView.setText(message.getMassage());

            holder.massageTextView.setVisibility(View.GONE);
            holder.frame.setVisibility(View.GONE);
            holder.massageToTextView.setVisibility(View.VISIBLE);
            holder.frameRight.setVisibility(View.VISIBLE);
            // Owned messages show no photos, so both are hidden.
            holder.petPhoto.setVisibility(View.GONE);
            holder.accountPhoto.setVisibility(View.GONE);
        }

        return convertView;
    }
}
