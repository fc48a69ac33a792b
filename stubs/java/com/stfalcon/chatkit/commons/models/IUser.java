/*
 * Stand-in for chatkit's com.stfalcon.chatkit.commons.models.IUser (stfalcon ChatKit, not served).
 * A stand-in: the user side of a chat message, with only the members the project implements.
 */
package com.stfalcon.chatkit.commons.models;

public interface IUser {

    String getId();

    String getName();

    /** A URL of the user's picture, or "" when there is none. */
    String getAvatar();
}
