package com.alvero.ejforum.util;

import com.alvero.common.util.MyLogger;
import com.alvero.common.util.XMLUtils;
import com.alvero.ejforum.common.ForumSetting;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.w3c.dom.Element;

/**
 * String, file, time and mail helpers.
 */
public class AppUtils {
	private static Logger logger = MyLogger.getLogger(AppUtils.class.getName());

	private AppUtils() {
	}

	/**
	 * Replaces every occurrence of find; null passes through as null.
	 */
	public static String replaceStr(String source, String find, String replaceWith) {
		if (source == null)
			return null;
		return source.replace(find, replaceWith);
	}

	/**
	 * The file's text in UTF-8, or "" when the file does not exist.
	 */
	public static String getStringFromFile(String path) throws Exception {
		File file = new File(path);
		if (!file.isFile())
			return "";
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static void saveStringToFile(String text, String path) throws Exception {
		Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
	}

	public static void copyTo(File source, String destPath) throws Exception {
		Files.copy(source.toPath(), Paths.get(destPath), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * The SHA-256 digest of a password as lower-case hex, the form stored in ejf_user.pwd.
	 */
	public static String digestData(String data) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digest.length; i++)
			sb.append(String.format("%02x", digest[i] & 0xff));
		return sb.toString();
	}

	/**
	 * "yyyy-MM-dd HH:mm", or "" for null.
	 */
	public static String formatSQLTimeStr(Timestamp time) {
		if (time == null)
			return "";
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(time);
	}

	public static String getCurrentDateStr() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
	}

	public static String getCurrentTimeStr() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date());
	}

	/**
	 * The RFC 822 date of RSS pubDate, for example "Thu, 17 Dec 2026 22:44:05 GMT"; "" for null.
	 */
	public static String getGMTString(Timestamp time) {
		if (time == null)
			return "";
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(time);
	}

	/**
	 * Escapes the characters that XML text and attributes may not hold as they are.
	 */
	public static String formatToXMLStr(String text) {
		if (text == null)
			return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Mails the admin address of the settings through the SMTP settings of the baseinfo section.
	 * Failures, and a missing address or host, are logged, never thrown, since the callers call
	 * this from their own error paths.
	 */
	public static void sendMail2Admin(String subject, String text) {
		try {
			ForumSetting setting = ForumSetting.getInstance();
			String to = setting.getAdminMailAddr();
			Element mailConfig = setting.getMailConfig();
			String host = XMLUtils.getSubElement(mailConfig, "sysMailHost").getTextContent().trim();
			if (to == null || to.trim().length() == 0 || host.length() == 0) {
				logger.warning("No admin mail address or mail host set, mail not sent: " + subject);
				return;
			}
			String port = XMLUtils.getSubElement(mailConfig, "sysMailPort").getTextContent().trim();
			String user = XMLUtils.getSubElement(mailConfig, "sysMailUser").getTextContent().trim();
			String passwd = XMLUtils.getSubElement(mailConfig, "sysMailPasswd").getTextContent();
			String from = XMLUtils.getSubElement(mailConfig, "sysMailAddr").getTextContent().trim();

			Properties props = new Properties();
			props.put("mail.smtp.host", host);
			if (port.length() > 0)
				props.put("mail.smtp.port", port);
			if (user.length() > 0)
				props.put("mail.smtp.auth", "true");
			MimeMessage msg = new MimeMessage(Session.getInstance(props));
			msg.setFrom(new InternetAddress(from.length() > 0 ? from : to));
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			msg.setSubject(subject, PageUtils.charset);
			msg.setText(text, PageUtils.charset);
			if (user.length() > 0)
				Transport.send(msg, user, passwd);
			else
				Transport.send(msg);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to mail the admin: " + subject, e);
		}
	}

	public static void sendMsg2Admin(String msg) {
		sendMail2Admin(msg, msg);
	}
}
