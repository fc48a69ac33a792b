/*
 * Stand-in for chatkit's com.stfalcon.chatkit.commons.models.IMessage (stfalcon ChatKit, not
 * served). A stand-in: one chat message, as the project's model.Message implements it.
 */
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

public interface IMessage {

    String getId();

    /** The text of the message; may be null for a picture message. */
    String getText();

    IUser getUser();

    Date getCreatedAt();
}
