package com.brinotro.tilesbypost;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * View which displays a message. Meant to be inserted into a linearlayout
 */
public class MessageView extends LinearLayout
{
    /**
     * The constructor used when declaring a view in xml.
     * @param context The context.
     * @param attrs The attributes.
     */
    public MessageView(Context context, AttributeSet attrs)
    {
        // The XML constructor only inflates the layout; text, tails and background stay as the
        // layout defines them.
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.message_view, this);
    }

    /**
     * The constructor used when creating a MessageView class programmatically.
     * @param context The context.
     * @param message The message to be displayed.
     */
    public MessageView(Context context, Message message)
    {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.message_view, this);

        TextView tv = (TextView)findViewById(R.id.chatmessage);
        tv.setText(message.Text);

        View opponentTail = findViewById(R.id.opponentmessageviewtail);
        View playerTail = findViewById(R.id.playermessageviewtail);
        LinearLayout ll = (LinearLayout)findViewById(R.id.messageBackgroundLayout);
        // Exactly one tail stays visible, and GONE removes the other from layout so it takes no
        // space.
        if(message.IsSentByOpponent)
        {
            ll.setBackgroundResource(R.drawable.opponent_background_shape);
            opponentTail.setVisibility(View.VISIBLE);
            playerTail.setVisibility(View.GONE);
        }
        else
        {
            ll.setBackgroundResource(R.drawable.player_background_shape);
            opponentTail.setVisibility(View.GONE);
            playerTail.setVisibility(View.VISIBLE);
        }

        // Only the player's own messages get explicit layout params here; opponent messages keep
        // whatever the parent assigns.
        if(!message.IsSentByOpponent)
        {
            // The right gravity aligns the bubble to the right only when the parent is a
            // LinearLayout, as the class comment expects.
            LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ps.gravity = Gravity.RIGHT;
            this.setLayoutParams(ps);
        }
    }
}
