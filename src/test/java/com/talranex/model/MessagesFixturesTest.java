/*
 * Checks how MessagesFixtures builds a Message from a text frame or an image path. A text frame is
 * split at a colon into a sender and the text. An image path becomes a file URL with no text. The
 * last test sets text and clears the image on an image message, which is what a recall does.
 */
package com.talranex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The chat messages built from what the teacher's server sends. A plain Application: these rules
 * need none of KoPaApplication's start-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessagesFixturesTest {

    @Test
    public void textFrameSplitsCameraUserAndText() {
        // Only the first colon splits: "C01/Ann" is the user's id, the name is the part after the
        // slash, and the text keeps its later colon.
        Message message = MessagesFixtures.getReceiveTextMessage("C01/Ann:see you: at 9");
        assertEquals("C01/Ann", message.getUser().getId());
        assertEquals("Ann", message.getUser().getName());
        assertEquals("see you: at 9", message.getText());
        assertNull(message.getImageUrl());
        assertNotNull(message.getCreatedAt());
    }

    @Test
    public void textFrameWithoutCameraOrSender() {
        Message teacher = MessagesFixtures.getReceiveTextMessage("Teacher:hello");
        assertEquals("Teacher", teacher.getUser().getName());
        assertEquals("hello", teacher.getText());

        // With no colon the whole frame is the text, and the sender is TEACHER.
        Message bare = MessagesFixtures.getReceiveTextMessage("plain words");
        assertEquals(MessagesFixtures.TEACHER, bare.getUser().getName());
        assertEquals("plain words", bare.getText());
    }

    @Test
    public void imageMessageHasFileUrlAndRecallTurnsItIntoText() {
        Message message = MessagesFixtures.recvImageMessage("/sdcard/KoPa/temp/a.jpg");
        assertEquals("file:///sdcard/KoPa/temp/a.jpg", message.getImageUrl());
        assertNull(message.getText());

        // what EDUChatAPI does with a recalled message
        message.setText("recalled");
        message.setImage(null);
        assertNull(message.getImageUrl());
        assertEquals("recalled", message.getText());
    }
}
