/*
 * Holds the author name, message and round avatar views of one comment row, looked up once when
 * the row is created so an adapter can bind each comment without searching the layout again.
 */
package com.obvelor.mangaz.control.firebase;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanhuong.manga.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class CommentViewHolder extends RecyclerView.ViewHolder {
	public TextView messengerTv;
	public TextView commentTv;
	public CircleImageView messengerImage;

	public CommentViewHolder(View itemView) {
		super(itemView);
		commentTv = itemView.findViewById(R.id.messageTextView);
		messengerTv = itemView.findViewById(R.id.messengerTextView);
		messengerImage = itemView.findViewById(R.id.messengerImageView);
	}
}
