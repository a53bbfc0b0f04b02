/*
 * Mails every recipient of every event in two maps: activated events first, then deactivated ones.
 * Each mail's subject and body come from the EmailBuilderProvider. One deadline limits the whole
 * run: sendEmails reads the SMTP settings through a short-lived EntityManager, builds a mail
 * Session, and the send loop checks the deadline before each message.
 */
package rs.zendenix.icmynet.jobs.server.email;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManager;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManagerImpl;
import rs.zendenix.icmynet.model.event.Event;
import rs.zendenix.icmynet.model.login.User;

/**
 * Sends one mail per event and user through the SMTP server of the "mail" settings SMTP_HOST,
 * SMTP_PORT and SMTP_FROM. Failures are logged, never thrown.
 */
public class EventEmailSender {

	private static Logger logger = LogManager.getLogger(EventEmailSender.class);

	private final EmailBuilderProvider builder;
	/**
	 * Each event is mapped to the users who get a mail about it; one mail goes out per pair.
	 */
	private final Map<Event, List<User>> activeEvents;
	private final Map<Event, List<User>> inactiveEvents;

	public EventEmailSender(EmailBuilderProvider builder, Map<Event, List<User>> activeEvents,
			Map<Event, List<User>> inactiveEvents) {
		this.builder = builder;
		this.activeEvents = activeEvents;
		this.inactiveEvents = inactiveEvents;
	}

	/**
	 * Stops sending once timeLimit milliseconds are spent.
	 */
	public void sendEmails(long timeLimit) {
		// The deadline is fixed before the settings are read, so time spent on the database counts
		// against the limit too.
		long deadline = System.currentTimeMillis() + timeLimit;
		try {
			Properties properties = new Properties();
			String from;
			// The EntityManager is needed only to read the three settings and is closed before any
			// mail is sent.
			EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
			try {
				SystemPropertiesManager mngr = new SystemPropertiesManagerImpl();
				mngr.setEm(em);
				properties.put("mail.smtp.host", mngr.getTextProperty("mail", "SMTP_HOST"));
				properties.put("mail.smtp.port", mngr.getTextProperty("mail", "SMTP_PORT"));
				from = mngr.getTextProperty("mail", "SMTP_FROM");
			} finally {
				em.close();
			}
			// Each connect and read wait may take up to the whole limit. The deadline is checked
			// only between mails, so one slow send can run past it.
			properties.put("mail.smtp.connectiontimeout", String.valueOf(timeLimit));
			properties.put("mail.smtp.timeout", String.valueOf(timeLimit));
			Session session = Session.getInstance(properties);
			// Activation mails go first, so when time runs out the deactivation mails are dropped
			// first.
			send(session, from, activeEvents, true, deadline);
			send(session, from, inactiveEvents, false, deadline);
		} catch (Exception e) {
			logger.error("Could not send alarm mails", e);
		}
	}

	private void send(Session session, String from, Map<Event, List<User>> events, boolean active, long deadline) {
		for (Map.Entry<Event, List<User>> entry : events.entrySet()) {
			for (User user : entry.getValue()) {
				// The return ends only the current map. The second call then stops at its first
				// user, because the deadline has already passed.
				if (System.currentTimeMillis() > deadline) {
					logger.warn("Time limit for alarm mails spent, the rest are not sent");
					return;
				}
				try {
					MimeMessage message = new MimeMessage(session);
					message.setFrom(new InternetAddress(from));
					message.setRecipient(Message.RecipientType.TO, new InternetAddress(user.getEmail()));
					message.setSubject(builder.getSubject(entry.getKey(), active));
					message.setText(builder.getBody(entry.getKey(), active));
					// A MessagingException, which covers bad addresses, is logged per user and the
					// loop goes on. Any other exception ends all sending in the outer catch.
					Transport.send(message);
				} catch (MessagingException e) {
					logger.error("Could not send alarm mail to " + user.getEmail(), e);
				}
			}
		}
	}
}
