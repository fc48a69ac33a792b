package com.talranex.model;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.Date;
import java.util.UUID;

/**
 * One chat message: a text, or a picture given as a "file://" URL, sent by a user. A recalled
 * message keeps its user and gets the recall notice as text and no picture.
 */
public class Message implements IMessage, MessageContentType.Image {

    private String id;
    private String text;
    private Date createdAt;
    private IUser user;
    private Image image;

    public Message(IUser user, String text) {
        this(UUID.randomUUID().toString(), user, text, new Date());
    }

    public Message(String id, IUser user, String text, Date createdAt) {
        this.id = id;
        this.user = user;
        this.text = text;
        this.createdAt = createdAt;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public IUser getUser() {
        return user;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * The picture's URL, or null for a text message.
     */
    @Override
    public String getImageUrl() {
        return image == null ? null : image.url;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * null turns the message back into a text message.
     */
    public void setImage(Image image) {
        this.image = image;
    }

    /**
     * A picture of a message; url is "file://" plus the local path.
     */
    public static class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }
    }

    /**
     * A chat user other than the selected student: the teacher or a classmate. The id is the
     * "camera/name" the server uses, the name the part shown to the user.
     */
    public static class User implements IUser {
        private final String id;
        private final String name;

        public User(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getAvatar() {
            return "";
        }
    }
}
