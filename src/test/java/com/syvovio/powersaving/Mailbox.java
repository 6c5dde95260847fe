package com.syvovio.powersaving;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The feedback mailbox (smtp.mail.example, which stubs/hosts points at this machine): a real
 * SMTP server on port 25 that accepts the app's login.
 */
public class Mailbox {
    public static GreenMail start() {
        GreenMail mail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.setUser("feedback@mail.example", "feedback@mail.example", "YOUR_SMTP_PASSWORD");
        mail.start();
        return mail;
    }
}
