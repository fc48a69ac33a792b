/*
 * Stand-in for chatkit's com.stfalcon.chatkit.commons.models.MessageContentType (stfalcon ChatKit,
 * not served). A stand-in: marks messages that carry more than text; only the picture kind the
 * project uses.
 */
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType extends IMessage {

    /** A message that carries a picture. */
    interface Image extends IMessage {
        /** The picture's URL, or null when the message has none. */
        String getImageUrl();
    }
}
