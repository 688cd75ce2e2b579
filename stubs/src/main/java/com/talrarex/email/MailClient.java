/*
 * Stand-in of the host platform's e-mail sender (com.talrarex.email.MailClient): sends through
 * the SMTP server given to the constructor, with javax.mail.
 */
package com.talrarex.email;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailClient {

    private final Session session;
    private final InternetAddress from;

    /**
     * @param user           mailbox user (used to log in when smtpUser is empty)
     * @param smtpUser       SMTP login
     * @param password       SMTP password
     * @param smtpMailServer SMTP host (mailServer when empty)
     * @param mailServer     mailbox host
     * @param smtpPort       SMTP port ("" = 25)
     * @param smtpAuth       "true" to log in to the SMTP server
     * @param secure         (not used by the stand-in; the platform passes false)
     * @param fromEmail      sender address
     * @param extra1         (not used by the stand-in; the platform passes "")
     * @param extra2         (not used by the stand-in; the platform passes "")
     */
    public MailClient(String user, String smtpUser, String password, String smtpMailServer, String mailServer,
            String smtpPort, String smtpAuth, boolean secure, String fromEmail, String extra1, String extra2)
            throws AddressException {
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", isEmpty(smtpMailServer) ? mailServer : smtpMailServer);
        props.setProperty("mail.smtp.port", isEmpty(smtpPort) ? "25" : smtpPort.trim());
        boolean auth = "true".equalsIgnoreCase(smtpAuth == null ? "" : smtpAuth.trim());
        props.setProperty("mail.smtp.auth", String.valueOf(auth));
        final String login = isEmpty(smtpUser) ? user : smtpUser;
        session = Session.getInstance(props, !auth ? null : new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(login, password);
            }
        });
        from = new InternetAddress(fromEmail);
    }

    public void sendMessage(String to, String subject, String body, boolean html) throws MessagingException {
        MimeMessage message = message(to, subject);
        setBody(message, body, html);
        Transport.send(message);
    }

    public void sendMessage(String to, String subject, String body, String[] filePaths, String[] fileNames, boolean html)
            throws MessagingException, IOException {
        MimeMessage message = message(to, subject);
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        setBody(text, body, html);
        multipart.addBodyPart(text);
        for (int i = 0; filePaths != null && i < filePaths.length; i++) {
            MimeBodyPart attachment = new MimeBodyPart();
            attachment.attachFile(new File(filePaths[i]));
            if (fileNames != null && i < fileNames.length && !isEmpty(fileNames[i])) {
                attachment.setFileName(fileNames[i]);
            }
            multipart.addBodyPart(attachment);
        }
        message.setContent(multipart);
        Transport.send(message);
    }

    private MimeMessage message(String to, String subject) throws MessagingException {
        MimeMessage message = new MimeMessage(session);
        message.setFrom(from);
        message.setRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse(to));
        message.setSubject(subject, "UTF-8");
        return message;
    }

    private static void setBody(javax.mail.internet.MimePart part, String body, boolean html) throws MessagingException {
        if (html) {
            part.setContent(body, "text/html; charset=UTF-8");
        } else {
            part.setText(body, "UTF-8");
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
