/*
 * Turns the raw XML text of an Exchange Web Services item response into a JavaMail MimeMessage and
 * a set of public fields that describe the same mail. The parsing constructor does all the work in
 * one pass of plain string searches, with no XML parser. It reads, in order, the read flag, the
 * body, the sender, the subject, the priority, and then the To, Cc and Bcc recipients. Each value
 * goes both into a field and into the MimeMessage. Errors from MimeMessage setters are printed and
 * skipped, so a partly filled message can still come back.
 */
package com.pelnozo.floatmaillib.ews;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class EwsMessage {
	/**
	 * Filled only by the parsing constructor. getMessage returns this same instance, not a copy.
	 */
	MimeMessage message;
	public Boolean read;
	public String body;
	public Boolean html;
	/**
	 * Map with the keys "Name" and "Address"; both values are entity-decoded.
	 */
	public HashMap from;
	public String subject;
	public Boolean highPriority;
	/**
	 * Maps with "Name" and "Address", for To, then Cc, then Bcc, each group in document order. The
	 * list does not record which of the three a recipient came from, and these names are not
	 * entity-decoded.
	 */
	public LinkedList recipients;
	
	/**
	 * The no-argument constructor always throws, so an instance can only come from parsing a
	 * response.
	 */
	public EwsMessage() throws InstantiationException {
		throw new InstantiationException();
	}
	
	public MimeMessage getMessage() {
		return this.message;
	}
	
	/**
	 * Session.getDefaultInstance returns the JVM-wide default session, so the empty Properties
	 * only take effect on the call that first creates that session.
	 */
	public static MimeMessage newMimeMessage() {
		Properties props = new Properties();
	    Session session = Session.getDefaultInstance(props, null);
	    return new MimeMessage(session);
	}
	
	/** The sender and subject are XML text: their entities (&amp; and the like) are decoded. */
	private static String unescape(String text) {
		// &amp; is replaced last so that decoded text is not decoded a second time: "&amp;lt;"
		// becomes "&lt;", not "<". Only these five named entities are handled; numeric character
		// references are left as they are.
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	/**
	 * Parses an EWS (Exchange Web Services) item response into a MimeMessage.
	 * @param response
	 */
	public EwsMessage(String response) {
		message = newMimeMessage();
		
		// read is true only when this exact element text appears. Any other value, or no element
		// at all, gives false.
		if(response.indexOf("<t:IsRead>true</t:IsRead>") > 0) {
			this.read = true;
		} else {
			this.read = false;
		}
		
		// If the response holds both an HTML body and a Text body, the Text branch runs second,
		// and its content replaces the HTML one in body, html and the MimeMessage. The end tag
		// used is the first </t:Body> anywhere in the response. Body text is used as it stands,
		// with no entity decoding.
		int startPos = response.indexOf("<t:Body BodyType=\"HTML\">");
		if(startPos > 0) {
			int endPos = response.indexOf("</t:Body>");
			this.body = response.substring(startPos + "<t:Body BodyType=\"HTML\">".length(), endPos);
			this.html = true;
			try {
				message.setContent(this.body, "text/html");
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
		startPos = response.indexOf("<t:Body BodyType=\"Text\">");
		if(startPos > 0) {
			int endPos = response.indexOf("</t:Body");
			this.body = response.substring(startPos + "<t:Body BodyType=\"Text\">".length(), endPos);
			this.html = false;
			try {
				message.setContent(this.body, "text/plain");
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
		
		// The sender name and address come from the first From mailbox that starts directly with a
		// Name. Each search starts from the previous match. The parse assumes this block and a
		// Subject element are present.
		startPos = response.indexOf("<t:From><t:Mailbox><t:Name>");
		int endPos = response.indexOf("</t:Name>", startPos);
		String recipientName = unescape(response.substring(startPos + "<t:From><t:Mailbox><t:Name>".length(), endPos));
		startPos = response.indexOf("<t:EmailAddress>", endPos);
		endPos = response.indexOf("</t:EmailAddress>", startPos);
		String recipientEmail = unescape(response.substring(startPos + "<t:EmailAddress>".length() , endPos));
		HashMap sender = new HashMap();
		sender.put("Name", recipientName);
		sender.put("Address", recipientEmail);
		this.from = sender;
		try {
			// The name is given as the personal part, which is quoted as needed, so a display name
			// with commas, quotes or other special characters stays one address.
			InternetAddress addr = new InternetAddress(recipientEmail, recipientName);
			message.setFrom(addr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		startPos = response.indexOf("<t:Subject>");
		endPos = response.indexOf("</t:Subject>", startPos);
		this.subject = unescape(response.substring(startPos + "<t:Subject>".length(), endPos));
		try {
			message.setSubject(this.subject);
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		// highPriority starts false. It becomes true if an X-Priority header of exactly "1" is
		// found, or an Importance of "high" in any case. Either way the MimeMessage gets
		// X-Priority "1", so finding both just sets the header twice.
		this.highPriority = false;
		startPos = response.indexOf("<t:InternetMessageHeader HeaderName=\"X-Priority\">");
		if(startPos > 0) {
			endPos = response.indexOf("</t:InternetMessageHeader>", startPos);
			String xpriority = response.substring(startPos + "<t:InternetMessageHeader HeaderName=\"X-Priority\">".length(), endPos);
			if(xpriority.compareToIgnoreCase("1") == 0) {
				this.highPriority = true;
				try {
					message.setHeader("X-Priority", "1");
				} catch (MessagingException e) {
					e.printStackTrace();
				}
			}
		}
		
		startPos = response.indexOf("<t:Importance>");
		if(startPos > 0) {
			endPos = response.indexOf("</t:Importance>", startPos);
			String importance = response.substring(startPos + "<t:Importance>".length(), endPos);
			if(importance.compareToIgnoreCase("high") == 0) {
				this.highPriority = true;
				try {
					message.setHeader("X-Priority", "1");
				} catch (MessagingException e) {
					e.printStackTrace();
				}
			}
		}
		
		LinkedList recipients = new LinkedList();
		startPos = response.indexOf("<t:ToRecipients>");
		if(startPos > 0) {
			endPos = response.indexOf("</t:ToRecipients>", startPos);
			String recipientsNode = response.substring(startPos + "<t:ToRecipients>".length(), endPos);
			
			// Each pass finds the next <t:Mailbox>, then the Name and EmailAddress after it, and
			// resumes searching after the closing EmailAddress tag. Example: with two mailboxes
			// there are two passes, and the third search returns -1, which ends the loop.
			for(startPos = recipientsNode.indexOf("<t:Mailbox>"); startPos >= 0; startPos = recipientsNode.indexOf("<t:Mailbox>", endPos)) {
				startPos = recipientsNode.indexOf("<t:Name>", startPos);
				endPos = recipientsNode.indexOf("</t:Name>", startPos);
				recipientName = recipientsNode.substring(startPos + "<t:Name>".length(), endPos);
				startPos = recipientsNode.indexOf("<t:EmailAddress>", endPos);
				endPos = recipientsNode.indexOf("</t:EmailAddress>", startPos);
				recipientEmail = recipientsNode.substring(startPos + "<t:EmailAddress>".length(), endPos);
			
				HashMap recipient = new HashMap();
				recipient.put("Name", recipientName);
				recipient.put("Address", recipientEmail);
				// The map is added whether or not JavaMail accepts the address. A rejected
				// recipient is therefore still listed in recipients but is missing from the
				// MimeMessage. The Cc and Bcc loops behave the same way.
				recipients.add(recipient);
				try {
					// The name goes in double quotes and the address in angle brackets: name N and
					// address A give "N" <A>.
					String userPart = "\"" + recipientName + "\" <" + recipientEmail + ">";
					InternetAddress addr = new InternetAddress(userPart);
					message.addRecipient(Message.RecipientType.TO, addr);
				} catch (MessagingException e) {
					e.printStackTrace();
				}
			}
		}
		
		startPos = response.indexOf("<t:CcRecipients>");
		if(startPos > 0) {
			endPos = response.indexOf("</t:CcRecipients>", startPos);
			String recipientsNode = response.substring(startPos + "<t:CcRecipients>".length(), endPos);
			
			for(startPos = recipientsNode.indexOf("<t:Mailbox>"); startPos >= 0; startPos = recipientsNode.indexOf("<t:Mailbox>", endPos)) {
				startPos = recipientsNode.indexOf("<t:Name>", startPos);
				endPos = recipientsNode.indexOf("</t:Name>", startPos);
				recipientName = recipientsNode.substring(startPos + "<t:Name>".length(), endPos);
				startPos = recipientsNode.indexOf("<t:EmailAddress>", endPos);
				endPos = recipientsNode.indexOf("</t:EmailAddress>", startPos);
				recipientEmail = recipientsNode.substring(startPos + "<t:EmailAddress>".length(), endPos);
			
				HashMap recipient = new HashMap();
				recipient.put("Name", recipientName);
				recipient.put("Address", recipientEmail);
				try {
					String userPart = "\"" + recipientName + "\" <" + recipientEmail + ">";
					InternetAddress addr = new InternetAddress(userPart);
					message.addRecipient(Message.RecipientType.CC, addr);
				} catch (MessagingException e) {
					e.printStackTrace();
				}
				recipients.add(recipient);
			}
		}
		
		startPos = response.indexOf("<t:BccRecipients>");
		if(startPos > 0) {
			endPos = response.indexOf("</t:BccRecipients>", startPos);
			String recipientsNode = response.substring(startPos + "<t:BccRecipients>".length(), endPos);
			
			for(startPos = recipientsNode.indexOf("<t:Mailbox>"); startPos >= 0; startPos = recipientsNode.indexOf("<t:Mailbox>", endPos)) {
				startPos = recipientsNode.indexOf("<t:Name>", startPos);
				endPos = recipientsNode.indexOf("</t:Name>", startPos);
				recipientName = recipientsNode.substring(startPos + "<t:Name>".length(), endPos);
				startPos = recipientsNode.indexOf("<t:EmailAddress>", endPos);
				endPos = recipientsNode.indexOf("</t:EmailAddress>", startPos);
				recipientEmail = recipientsNode.substring(startPos + "<t:EmailAddress>".length(), endPos);
			
				HashMap recipient = new HashMap();
				recipient.put("Name", recipientName);
				recipient.put("Address", recipientEmail);
				try {
					String userPart = "\"" + recipientName + "\" <" + recipientEmail + ">";
					InternetAddress addr = new InternetAddress(userPart);
					message.addRecipient(Message.RecipientType.BCC, addr);
				} catch (MessagingException e) {
					e.printStackTrace();
				}
				recipients.add(recipient);
			}
		}
		// Assigned even when no recipient element was found, leaving an empty list rather than
		// null.
		this.recipients = recipients;
	}

}
