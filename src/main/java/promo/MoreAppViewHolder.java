/*
 * Looks up the icon, name and text views of an app row once, when the holder is made. bind can
 * then set them without searching the view tree again.
 */
package promo;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrono.pixgram.R;

/** The views of an app row: icon, name and text. */
public class MoreAppViewHolder extends RecyclerView.ViewHolder {
    final ImageView icon;
    final TextView name;
    final TextView text;

    public MoreAppViewHolder(View itemView) {
        super(itemView);
        icon = (ImageView) itemView.findViewById(R.id.app_icon);
        name = (TextView) itemView.findViewById(R.id.app_name);
        text = (TextView) itemView.findViewById(R.id.app_text);
    }
}
