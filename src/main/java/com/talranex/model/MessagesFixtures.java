package com.talranex.model;

/**
 * Builds the chat messages that arrive from the teacher's server.
 */
public final class MessagesFixtures {

    /**
     * Received pictures carry no sender (the file name is all that arrives), so they are shown as
     * sent by the teacher.
     */
    public static final String TEACHER = "teacher";

    private MessagesFixtures() {
    }

    /**
     * A picture message for a file received into path, e.g. "/x/a.jpg" gives "file:///x/a.jpg".
     */
    public static Message recvImageMessage(String path) {
        Message message = new Message(new Message.User(TEACHER, TEACHER), null);
        message.setImage(new Message.Image("file://" + path));
        return message;
    }

    /**
     * Splits a text frame in the form EDUChatAPI sends, "camera/user:text": the sender is the part
     * before the first ':', its name the part after the sender's first '/', and the text the rest
     * (which may hold ':' itself). "C01/Ann:hi: there" gives user "C01/Ann" named "Ann" and text
     * "hi: there"; "Teacher:hello" gives the user "Teacher"; a frame without ':' is the teacher's
     * text.
     */
    public static Message getReceiveTextMessage(String raw) {
        int colon = raw.indexOf(':');
        if (colon < 0) {
            return new Message(new Message.User(TEACHER, TEACHER), raw);
        }
        String sender = raw.substring(0, colon);
        String text = raw.substring(colon + 1);
        int slash = sender.indexOf('/');
        String name = slash < 0 ? sender : sender.substring(slash + 1);
        return new Message(new Message.User(sender, name), text);
    }
}
