package com.brinotro.tilesbypost;

import android.util.Log;

/**
 * Represents a message sent between two players.
 */
public class Message
{
    /**
     * The messages content.
     */
    public String Text;

    /**
     * True if the message was sent by the opponent.
     */
    public boolean IsSentByOpponent;

    public Message(){}

    /**
     * Creates a new message from the arguments.
     * @param text The text of the message.
     * @param isSentByOpponent True if the message is being send to the player by the opponent.
     */
    public Message(String text, boolean isSentByOpponent)
    {
        // Line breaks become spaces so the text stays on one line inside the "&"-separated form
        // that toString writes.
        text = text.replaceAll("\n", " ");
        text = text.replaceAll("\r", " ");
        Text = text;
        IsSentByOpponent = isSentByOpponent;
    }

    public String toString()
    {
        String text = Text;
        text = text.replaceAll("\n", " ");
        text = text.replaceAll("\r", " ");
        // The output has a trailing separator, e.g. text "hi" from the player gives "hi&false&".
        String s = text + "&";
        s += IsSentByOpponent + "&";
        return s;
    }

    /**
     * Anything other than exactly two values, or a failure while reading them, gives a placeholder
     * " " message marked as sent by the opponent.
     */
    public static Message GenerateMessageFromValues(String[] values)
    {
        if(values == null || values.length != 2)
        {
            Message msg = new Message();
            msg.Text = " ";
            msg.IsSentByOpponent = true;
            return msg;
        }

        Message msg = new Message();
        try
        {
            msg.Text = values[0];
            // Only "true", ignoring case, counts as true; any other value means the player sent
            // it.
            msg.IsSentByOpponent = (values[1].compareToIgnoreCase("true") == 0);
        }
        catch(Exception ex)
        {
            Log.e("TilesByPost", ex.toString());
            msg.Text = " ";
            msg.IsSentByOpponent = true;
        }
        return msg;
    }
}
