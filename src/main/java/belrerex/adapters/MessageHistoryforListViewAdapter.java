/*
 * Lists chats one row per chat, previewing the other participant's name, first pet's name, both
 * photos and the text of the latest message, and highlighting the row when that message is unread.
 * The participant is found by id in cacheAccountMap and the photos in two more public maps, all
 * filled by the owner and only read here; a row whose account is not cached or whose chat has no
 * messages is emptied instead. updateList replaces the contents in place and redraws.
 */
package belrerex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import belrerex.activities.R;
import belrerex.pojos.Account;
import belrerex.pojos.Chat;

public class MessageHistoryforListViewAdapter extends ArrayAdapter<Chat> {

    private LayoutInflater inflater;
    private int resource;
    private Context context;
    Chat chat;
    View convertView;
    /**
     * The same list object the adapter was built with, so changing it changes what getItem
     * returns.
     */
    List<Chat> chatList;
    public List<ViewHolder> viewHolderList = new ArrayList<>();
    public Map<Long, Bitmap> cachePetPhotoMap;
    public Map<Long, Bitmap> cacheAccountPhotoMap;
    public Map<Long, Account> cacheAccountMap;

    public MessageHistoryforListViewAdapter(Context context, int resource, List<Chat> objects) {
        super(context, resource, objects);

        this.resource = resource;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.chatList = objects;
    }

    /**
     * Refills the existing list in place instead of replacing the reference, since the adapter
     * keeps that list. Passing the adapter's own list would leave it empty, because clear runs
     * before addAll.
     */
    public void updateList(List<Chat> chatList) {
        this.chatList.clear();
        this.chatList.addAll(chatList);
        // Makes the list view rebind its rows from the new contents.
        notifyDataSetChanged();
    }

    public static class ViewHolder{
        public TextView messageTextView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // account is null when the other participant is not yet in cacheAccountMap, and the row is
        // then emptied below.
        Chat chat = getItem(position);
        Account account = cacheAccountMap.get(chat.getCommunicateAccountId());
        ViewHolder holder;

        if (convertView == null){
            convertView = (RelativeLayout) inflater.inflate(this.resource, parent, false);
            this.convertView = convertView;

            holder = new ViewHolder();
            holder.messageTextView = (TextView)  convertView.findViewById(R.id.massageTextView);

            convertView.setTag(holder);

        }else
            holder = (ViewHolder) convertView.getTag();



        // A row is filled only when the other account is cached and the chat has at least one
        // message; otherwise it is emptied, since a recycled row still shows another chat. The
        // last entry in the list is taken as the latest message and used as the preview.
        if (account != null && chat.getMassageList(chat.getId()).size() > 0) {

            // highlight the chat when its latest message is unread, and clear a recycled highlight
            if (chat.getMassageList(chat.getId()).size() > 0 && !chat.getMassageList(chat.getId()).get(chat.getMassageList(chat.getId()).size()-1).isRead()) {
                // The highlight color for a chat whose latest message is unread.
                convertView.setBackgroundColor(Color.parseColor("#C5E1E9"));
            } else
                convertView.setBackgroundColor(Color.TRANSPARENT);

            TextView namesTextView = (TextView) convertView.findViewById(R.id.namesTextView);
            namesTextView.setText(context.getString(R.string.and) + " " +
                    account.getFirstName() + " " + account.getLastName());
            TextView petNameTextView = (TextView) convertView.findViewById(R.id.petNameTextView);
            // Only the first pet's name and photo appear; without a pet, no name and the plug.
            petNameTextView.setText(account.getPetList().size() > 0 ? account.getPetList().get(0).getName() + " " : "");
            // The preview is the last entry's text, for example the third message of a
            // three-message chat.
            holder.messageTextView.setText(chat.getMassageList(chat.getId()).get(chat.getMassageList(chat.getId()).size()-1).getMassage());

            RoundedImageView fotoUserImageView = (RoundedImageView) convertView.findViewById(R.id.fotoUserImageView);
            // Falls back to the plug drawable when no photo is cached for the account.
            if (cacheAccountPhotoMap.get(account.getId()) != null)
                fotoUserImageView.setImageBitmap(cacheAccountPhotoMap.get(account.getId()));
            else {
                fotoUserImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.plug));
            }

            // Looked up by the first pet's id, the same pet whose name is shown above.
            RoundedImageView fotoDogImageView = (RoundedImageView) convertView.findViewById(R.id.fotoDogImageView);
            if (account.getPetList().size() > 0 && cachePetPhotoMap.get(account.getPetList().get(0).getId()) != null)
                fotoDogImageView.setImageBitmap(cachePetPhotoMap.get(account.getPetList().get(0).getId()));
            else{
                fotoDogImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.plug));
            }
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
            ((TextView) convertView.findViewById(R.id.namesTextView)).setText("");
            ((TextView) convertView.findViewById(R.id.petNameTextView)).setText("");
            holder.messageTextView.setText("");
            ((RoundedImageView) convertView.findViewById(R.id.fotoUserImageView)).setImageDrawable(context.getResources().getDrawable(R.drawable.plug));
            ((RoundedImageView) convertView.findViewById(R.id.fotoDogImageView)).setImageDrawable(context.getResources().getDrawable(R.drawable.plug));
        }

        return convertView;
    }
}
