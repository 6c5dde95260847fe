package com.syvovio.powersaving;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Feedback screen with a contact field, a message field, and cancel and send buttons whose
 * listeners are built around this activity. sendMail delivers one plain-text message over
 * authenticated SMTP: it builds a session, connects, sends to every recipient set on the message,
 * and closes the transport in a finally block, so the connection is released even when sending
 * throws MessagingException. Because it does network I/O, it has to run off the main thread.
 */
public class MailToolActivity extends Activity{

	TodoEditText contactField;
	TodoEditText contentField;
	String pendingText = null;
	
	Runnable textRunnable = new MailSendRunnable(this);

	private Toast toast; 

	/**
	 * Reuses one long toast, so a new message replaces the text on screen instead of queuing
	 * behind it.
	 */
	void showToast(Context context, int resId) {
		if (this.toast == null) {
			this.toast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
		} else {
			this.toast.setText(resId);
		}
		this.toast.show();
		
	}
	
	void sendMail(String subject, String text) throws MessagingException {
		Properties props = new Properties();
		props.put("mail.smtp.host", "smtp.mail.example");
		props.put("mail.smtp.auth", "true");
		
		Session session = Session.getInstance(props);
		session.setDebug(false);

		MimeMessage message = new MimeMessage(session);
		
		message.setFrom(new InternetAddress("feedback@mail.example"));
		InternetAddress toAddress = new InternetAddress("feedback@mail.example");
		message.addRecipient(Message.RecipientType.TO, toAddress);
		message.setSubject(subject);
		message.setText(text);
		
		// Fills in the message headers from the values set above before sending.
		message.saveChanges();
		
		Transport transport = session.getTransport("smtp");
		
		transport.connect("smtp.mail.example", "feedback@mail.example", "YOUR_SMTP_PASSWORD");
		try {
			transport.sendMessage(message, message.getAllRecipients());
		} finally {
			transport.close();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mail_tool);
		contactField = (TodoEditText) findViewById(R.id.contact);
		contentField = (TodoEditText) findViewById(R.id.content);
		

		findViewById(R.id.cancel).setOnClickListener(new MailCancelClickListener(this));
		findViewById(R.id.send).setOnClickListener(new MailSendClickListener(this));

	}
}
