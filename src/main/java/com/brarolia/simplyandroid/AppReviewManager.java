/*
 * Decides when to ask the user for a store review and runs the prompt flow, keeping its state in a
 * private preferences file. The constructor counts one launch each time it runs and builds the
 * store intent. showReviewDialogIfEligible then checks that count, the opt-out flag and whether
 * any activity can open that intent. The first eligible time asks whether the user likes the app:
 * yes leads to the review request and no to a feedback email offer. Later eligible times go
 * straight to the review request. Choosing review, feedback or no thanks sets the opt-out flag,
 * while maybe later resets the count.
 */
package com.brarolia.simplyandroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.brarolia.simplyandroid.util.FlurryUtil;

public class AppReviewManager {
	
	private static final String REVIEW_PREFS = "ReviewPrefs";
	private static final String TIMES_LAUNCHED_PREF = "timesLaunched";
	private static final String DO_NOT_SHOW = "doNotShow";
	private static final String FIRST_SHOWN = "firstShown";
	
	/**
	 * Launch count needed before prompting. Because the constructor counts the current launch, the
	 * second launch is the first that qualifies.
	 */
	private final int TIMES_BEFORE_SHOW = 2;
	/**
	 * When true, isEligible skips every check and always allows the prompt.
	 */
	private boolean DEBUG = false;
	Intent playIntent;
	SharedPreferences preferences;
	/**
	 * One editor is shared by the constructor and all the button handlers, and every write is
	 * followed by commit so it is saved at once.
	 */
	SharedPreferences.Editor editor;
	Context context;
	
	public AppReviewManager(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences(REVIEW_PREFS, Context.MODE_PRIVATE);
		// increment the number of times we've launched the app
		editor = preferences.edit();
		// Reads the stored count, 0 if absent, and stores it plus one: 1 on the first run, 2 on
		// the second.
		editor.putInt(TIMES_LAUNCHED_PREF, preferences.getInt(TIMES_LAUNCHED_PREF, 0) + 1);
		editor.commit();
		
		playIntent = new Intent(Intent.ACTION_VIEW);
		playIntent.setData(Uri.parse("market://details?id=com.brarolia.simplyandroid"));
	}
	
	public void showReviewDialogIfEligible() {
		Long firstShown = preferences.getLong(FIRST_SHOWN, 0L);
		
		if( isEligible() ) {
			// A zero timestamp means the like-the-app question was never asked. It is stored
			// before the dialog opens, so later eligible launches skip straight to the review
			// request.
			if(firstShown == 0L) {
				editor.putLong(FIRST_SHOWN, System.currentTimeMillis());
				editor.commit();
				showDoYouLikeAppDialog();
			} else {
				showSecondDialog(true);
			}
		}
	}
	
	public void showDoYouLikeAppDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.do_you_like_app);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				FlurryUtil.logEvent("dialog_tap_do_you_like_app", "result", "yes");
				showSecondDialog(true);

			}
		});
		
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				FlurryUtil.logEvent("dialog_tap_do_you_like_app", "result", "no");
				showSecondDialog(false);

			}
		});
		
		builder.show();
		
		FlurryUtil.logEvent("dialog_show_do_you_like_app");
	}
	
	private void showSecondDialog(boolean likeApp) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		if( likeApp ) {
			FlurryUtil.logEvent("dialog_show_review");

			builder.setTitle(R.string.please_review_title);
			builder.setMessage(R.string.please_review);
			builder.setPositiveButton(R.string.leave_review, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					FlurryUtil.logEvent("dialog_tap_review", "result", "leave_review");
					setDoNotShow();
					context.startActivity( playIntent );
				}
			});
			builder.setNeutralButton(R.string.maybe_later, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					FlurryUtil.logEvent("dialog_tap_review", "result", "maybe_later");
					// Restarts the count at zero, so the next launch stores 1 and the one after
					// stores 2 and prompts again.
					editor.putInt(TIMES_LAUNCHED_PREF, 0);
					editor.commit();
				}
			});
			builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					FlurryUtil.logEvent("dialog_tap_review", "result", "no_thanks");
					setDoNotShow();
				}
			});
		}
		else // they don't like the app, give them a feedback form
		{
			FlurryUtil.logEvent("dialog_show_feedback");

			builder.setTitle(R.string.feedback_title);
			builder.setMessage(R.string.feedback_message);
			builder.setPositiveButton(R.string.send_feedback, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					FlurryUtil.logEvent("dialog_tap_feedback", "result", "send_feedback");
					setDoNotShow();
					Intent i = new Intent(Intent.ACTION_SENDTO);
					// Address and subject are both URI-encoded, so spaces or special characters in
					// the strings keep the mailto query well formed.
					String uriText = "mailto:" + Uri.encode(context.getString(R.string.feedback_email)) + 
							"?subject=" + Uri.encode(context.getString(R.string.feedback_email_subject));
					Uri uri = Uri.parse(uriText);
					i.setData(uri);
					context.startActivity(Intent.createChooser(i, context.getString(R.string.send_feedback)));
				}
			});
			builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					FlurryUtil.logEvent("dialog_tap_feedback", "result", "no_thanks");
					setDoNotShow();
				}
			});
		}
		
		builder.show();
	}
	
	protected void setDoNotShow() {
		editor.putBoolean(DO_NOT_SHOW, true);
		editor.commit();
	}
	

	private boolean isEligible() {
		boolean eligible = true;
		
		if (!DEBUG) {
			int timesLaunched = preferences.getInt(TIMES_LAUNCHED_PREF, 0);
			boolean doNotSHow = preferences.getBoolean(DO_NOT_SHOW, false);
			// Prompts only when some activity can handle the store intent, the user has not opted
			// out, and the count has reached TIMES_BEFORE_SHOW.
			if( context.getPackageManager().queryIntentActivities(playIntent, 0).size() > 0 
					&& doNotSHow == false
					&& timesLaunched >= TIMES_BEFORE_SHOW ) {
				eligible = true;
			} else {
				eligible = false;
			}
		}
		
		return eligible;
	}

}
