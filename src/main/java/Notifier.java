/*
 * Wraps a JavaMail session set up for authenticated SMTP over SSL, built once per Notifier from a
 * fixed sender, password and one recipient. send opens a new authenticated connection for each
 * message and closes it even when sending fails.
 */
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * The Notifier provides an interface to send notifications from the Gmail
 * server.
 */
public class Notifier {

	/**
	 * Host and port can be overridden with the gmail.host and gmail.port system properties; 465 is
	 * the SMTPS port.
	 */
	private static final String HOST = System.getProperty("gmail.host", "smtp.googlemail.com");
	private static final int PORT = Integer.getInteger("gmail.port", 465);

	private final String USER;
	private final String PASS;
	private InternetAddress from;
	private InternetAddress[] to;
	private Session session;

	public Notifier(String user, String pass, String notify)
			throws AddressException {
		USER = user;
		PASS = pass;
		// Both addresses are parsed here, so a malformed one fails at construction with
		// AddressException rather than at send time.
		from = new InternetAddress(USER);
		to = new InternetAddress[] { new InternetAddress(notify) };
		Properties props = new Properties();
		props.put("mail.transport.protocol", "smtps");
		props.put("mail.smtps.host", HOST);
		props.put("mail.smtps.auth", "true");
		session = Session.getInstance(props);
	}

	public void send(String subject, String body) throws MessagingException {
		Transport transport = session.getTransport();
		MimeMessage message = new MimeMessage(session);
		message.setFrom(from);
		message.setRecipient(MimeMessage.RecipientType.TO, to[0]);
		message.setSubject(subject);
		message.setText(body);
		// Credentials go to connect rather than into the session properties; the finally closes
		// the connection whether or not sending throws.
		transport.connect(HOST, PORT, USER, PASS);
		try {
			transport.sendMessage(message, to);
		} finally {
			transport.close();
		}
	}

}
