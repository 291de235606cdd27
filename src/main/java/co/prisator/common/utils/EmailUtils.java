/*
 * Composes support emails and hands them to a mail app through an ACTION_SEND intent. The
 * video-detail variants build conversation and video lines with diagnostic links and pass them to
 * sendSupportEmail, which wraps them in an app, build, device and user report framed by reply
 * markers. sendEmail then tries one fixed mail package first, falls back to any app that handles
 * message/rfc822, and shows an error dialog if neither exists.
 */
package co.prisator.common.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;

import co.prisator.common.CommonApplication;
import co.prisator.common.Environment;
import co.prisator.common.R;
import co.prisator.common.errors.AccountError;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.User;
import co.prisator.common.ui.DialogBuilder;

public class EmailUtils {

	/**
	 * Uses the environment's default support subject.
	 */
	public static void sendSupportEmail(Activity activity, String body) {
		sendSupportEmail(activity,
                CommonApplication.getEnvironment().getSupportEmailSubject(), body);
	}

	public static void sendSupportEmail(Activity activity, String subject, String body) {
        Environment environment = CommonApplication.getEnvironment();
		// Starts with a newline that separates the report from the reply marker inserted in front
		// of it later.
		StringBuffer message = new StringBuffer("\n");

		message.append("app: " + environment.getPackageName() + "\n");
		message.append("version: " + environment.getVersionName() + "\n");
		message.append("build date: " + environment.getBuildDate() + "\n");
		message.append("build number: " + environment.getBuildNumber() + "\n");
		message.append("manufacturer: " + Build.MANUFACTURER + "\n");
		message.append("model: " + Build.MODEL + "\n");
		message.append("brand: " + Build.BRAND + "\n");
		message.append("device: " + Build.DEVICE + "\n");
		message.append("API: " + Build.VERSION.SDK_INT + "\n");
		message.append("release: " + Build.VERSION.RELEASE + "\n");
		
		// The address comes from NetworkUtils, which caches the first lookup for the rest of the
		// process.
		message.append("ipAddress: " + NetworkUtils.getIPAddress() + "\n");
        message.append("session log: " + environment.getLogentriesSessionLink() + "\n");
        message.append("gcm id: " + environment.getGcmID() + "\n");
        message.append("pushwoosh id: " + environment.getPushWooshToken() + "\n");

		// The user line appears only when a current user exists; its extra newline leaves a blank
		// line before the body.
		User user = User.currentUser();
		if (user != null) {
			String userId = user.getServerUserID();
            message.append("user (" + userId + "): " + environment.getUserMixpanelLink(userId) + "\n\n");
		}
		
		// A null body adds nothing; the report and both reply markers are still sent.
		if (body != null) {
			message.append(body);
		}

        StringBuffer topMessage = new StringBuffer("\n")
                .append("________________________________________\n")
                .append("<<Please respond above this line >>\n\n");

		// Inserting at position 0 puts the marker above the report, so a reply typed at the top
		// stays apart from the diagnostics.
		message.insert(0, topMessage);
        message.append("\n^^^ Please respond at the top ^^^\n");
		
		sendEmail(activity,
                environment.getSupportEmailAddresses(), subject, message.toString());
	}
	
	public static void sendEmail(Activity activity, String[] addresses, String subject, String body) {
		body += "     ";
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			// With the package set, startActivity throws ActivityNotFoundException when that app
			// is absent, which leads to the second intent without a package so any message/rfc822
			// handler can take it.
			intent.setPackage("com.google.android.gm");
			intent.putExtra(Intent.EXTRA_EMAIL, addresses);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, body);
			activity.startActivity(intent);
		} catch (ActivityNotFoundException notFoundException) {
			try {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL, addresses);
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(Intent.EXTRA_TEXT, body);

				activity.startActivity(intent);
			} catch (ActivityNotFoundException notFoundException2) {
				// Reached only when no app handles the intent at all; the user sees an error
				// dialog and nothing is thrown to the caller.
				DialogBuilder.showErrorAlert(new AccountError(notFoundException2), activity.getString(R.string.dialog_no_activity),
						activity.getString(R.string.dialog_no_activity_email));
			}
		}
	}

	/**
	 * No subject, video id or body, so the default subject is used and only the conversation lines
	 * precede the report.
	 */
	public static void sendSupportEmailWithVideoDetails(Activity activity, Conversation conversation) {
		sendSupportEmailWithVideoDetails(activity, null, null, null, conversation);
	}

	public static void sendSupportEmailWithVideoDetails(Activity activity, String subject, String videoId, String body) {
		sendSupportEmailWithVideoDetails(activity, subject, videoId, body, null);
	}

	/**
	 * Each section is added only when its argument is non-null; with all of them null the text
	 * passed on is empty and only the device report is sent.
	 */
	public static void sendSupportEmailWithVideoDetails(Activity activity, String subject, String videoId, String body, Conversation conversation) {
        Environment environment = CommonApplication.getEnvironment();
		StringBuffer message = new StringBuffer();
		if(conversation != null) {
			message.append("conversation id: " + conversation.getServerConversationID() + "\n");
			message.append("conversation diag: " + environment.getDiagLinkForConversation(conversation.getServerConversationID()) + "\n");
		}

		if(videoId != null) {
			message.append("video id: " + videoId + "\n");
			message.append("video diag: " + environment.getDiagLinkForVideo(videoId) + "\n");
		}

		if (body != null) {
			message.append("\n" + body);
		}

		// A null subject falls back to the environment's default support subject.
		if(subject != null) {
			sendSupportEmail(activity, subject, message.toString());
		} else {
			sendSupportEmail(activity, message.toString());
		}
	}
	
}
