/*
 * Sends HTML email over SMTP with STARTTLS, optionally with file attachments, and shows a toast
 * with the result. Each send builds a MimeMessage whose content is a multipart holding the HTML
 * part first. Any attachments are appended to that same multipart, then the message goes to an
 * AsyncTask that calls Transport.send off the main thread. When reading an attachment fails, the
 * message is replaced with null, which the task turns into a failure toast without contacting the
 * server. One shared instance is created lazily through a holder class.
 */
package com.talranex.common.tools;

import android.os.AsyncTask;
import android.widget.Toast;

import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.rendaren.ipc.R;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import me.drakeet.support.toast.ToastCompat;

/**
 * 用于发送邮件的工具类
 */

public class MailManager {

    /**
     * SMTP settings and login used for every session; the sender address serves both as the From
     * header and as the authentication user name.
     */
    private static final String KEY_MAIL_HOST = "mail.smtp.host";
    private static final String VALUE_MAIL_HOST = "smtp-mail.outlook.com";
    private static final String KEY_MAIL_AUTH = "mail.smtp.auth";
    private static final String VALUE_MAIL_AUTH = "true";
    private static final String KEY_MAIL_PORT = "mail.smtp.port";
    private static final String VALUE_MAIL_PORT = "587";
    private static final String SENDER_NAME = "sender@mail.example";
    private static final String SENDER_PASS = "YOUR_MAIL_PASSWORD";



    private MailManager(){

    }

    /**
     * The holder class is loaded only on the first getInstance call, giving lazy creation without
     * explicit locking.
     */
    private static class InstanceHolder{
        private static MailManager instance = new MailManager();
    }

    public static MailManager getInstance(){
        return InstanceHolder.instance;
    }

    public void sendMail(String subject , String content , String receiver){
        MimeMessage mimeMessage = createMessage(subject , content , receiver);
        MailTask task = new MailTask(mimeMessage);
        task.execute();
    }

    /**
     * An IOException while reading the file surfaces as IllegalStateException, and the resulting
     * null message makes the task report failure.
     */
    public void sendMailWithFile(String subject , String content , String filePath ,  String receiver){
        MimeMessage mimeMessage = createMessage(subject , content , receiver);
        try {
            appendFile(mimeMessage , filePath);
        } catch (IllegalStateException e) {
            mimeMessage = null;
        }
        MailTask task = new MailTask(mimeMessage);
        task.execute();
    }

    /**
     * If any one file can't be read, nothing is sent, even when earlier files were attached.
     */
    public void sendMailWithMultiFile(String subject , String content , List<String> filePaths ,  String receiver){
        MimeMessage mimeMessage = createMessage(subject , content , receiver);
        try {
            appendMultiFile(mimeMessage , filePaths);
        } catch (IllegalStateException e) {
            mimeMessage = null;
        }
        MailTask task = new MailTask(mimeMessage);
        task.execute();
    }

    private Authenticator getAuthenticator(){
        Authenticator authenticator = new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(SENDER_NAME , SENDER_PASS);
            }
        };
        return authenticator;
    }


    /**
     *
     * @param subject 标题
     * @param content 内容
     * @param receiver 收件人
     *@return  Message 对象
     */
    private MimeMessage createMessage(String subject ,String content , String receiver){
        // These keys are written into the process-wide system properties object, so they stay set
        // after this call.
        Properties props=System.getProperties();
        props.put(KEY_MAIL_HOST , ETGlobal.fixedHost(VALUE_MAIL_HOST));//SMTP服务器
        props.put(KEY_MAIL_AUTH, VALUE_MAIL_AUTH);//需要验证用户名和密码了
        props.put(KEY_MAIL_PORT, VALUE_MAIL_PORT);
        props.put("mail.smtp.starttls.enable", "true");
        // A new session is made on each call, each one authenticating through getAuthenticator.
        Session mailSession= Session.getInstance(props,getAuthenticator());

        MimeMessage mimeMessage = new MimeMessage(mailSession);
        MimeBodyPart bodyPart = new MimeBodyPart();
        Multipart multipart = new MimeMultipart();
        try {
            mimeMessage.setFrom(new InternetAddress(SENDER_NAME));//发件人
            InternetAddress from=new InternetAddress(SENDER_NAME);
            InternetAddress to=new InternetAddress(receiver);//收件人


            Message.RecipientType recipientType = Message.RecipientType.TO;
            InternetAddress[] addresses = {to};
            mimeMessage.setRecipients(recipientType , addresses);
            mimeMessage.setSubject(subject);//主题
            bodyPart.setContent(content , "text/html");//内容
            multipart.addBodyPart(bodyPart);
            mimeMessage.setContent(multipart);
            mimeMessage.setSentDate(new Date());


        } catch (MessagingException e) {
            // On a MessagingException, such as an unparsable receiver address, the error is only
            // printed and the partly built message is still returned and sent.
            e.printStackTrace();
        }
        return mimeMessage;
    }

    private void appendFile(MimeMessage mimeMessage , String filePath){
        try {
            // The cast relies on createMessage having set a MimeMultipart as content; attachments
            // go after the HTML part.
            Multipart multipart = (Multipart) mimeMessage.getContent();
            MimeBodyPart bodyPart = new MimeBodyPart();
            bodyPart.attachFile(filePath);
            multipart.addBodyPart(bodyPart);

        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        } catch (MessagingException e) {
            // A MessagingException is only printed, so the mail still goes out without this
            // attachment.
            e.printStackTrace();
        }
    }

    private void appendMultiFile(MimeMessage mimeMessage , List<String> filePathList){
        try {
            Multipart multipart = (Multipart) mimeMessage.getContent();
            for (String filePath : filePathList) {
                MimeBodyPart bodyPart = new MimeBodyPart();
                bodyPart.attachFile(filePath);
                multipart.addBodyPart(bodyPart);
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        } catch (MessagingException e) {
            // As in appendFile, a MessagingException only stops the loop; files attached before it
            // stay and the mail is still sent.
            e.printStackTrace();
        }
    }

    class MailTask extends AsyncTask<Void , Void , Boolean>{

        private MimeMessage mimeMessage;

        public MailTask(MimeMessage mimeMessage){
            this.mimeMessage = mimeMessage;

        }

        @Override
        protected Boolean doInBackground(Void... params) {


            try {
                // A null message means an attachment could not be read, and it is reported as a
                // failed send.
                if (mimeMessage == null) {
                    return false;
                }
                Transport.send(mimeMessage);
                return true;
            } catch (MessagingException e) {
                e.printStackTrace();
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            Log.v("mailsender","in post");
            // Runs on the main thread after the send and picks the success or failure string for a
            // short toast on the application context.
            int strResult = aBoolean ? R.string.str_send_email_success : R.string.str_send_email_fail;
            ToastCompat.makeText(KoPaApplication.getAppContext(), strResult, Toast.LENGTH_SHORT).show();
        }
    }


}
