// Stand-in for the floating-notifications host app's client API (robj.floating.notifications); not the real library.
package robj.floating.notifications;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Reply screen opened from a notification. Shows a picture, a text field, an extra button and a
 * send button; send passes the typed text to {@link #a(String)}.
 */
public abstract class g extends Activity {

	private EditText replyField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int pad = (int) (16 * getResources().getDisplayMetrics().density);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);

		ImageView image = new ImageView(this);
		image.setImageResource(android.R.drawable.ic_dialog_email);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onImageClick(v);
			}
		});
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		imageParams.gravity = Gravity.CENTER_HORIZONTAL;
		root.addView(image, imageParams);

		replyField = new EditText(this);
		replyField.setHint("Reply");
		replyField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		replyField.setMinLines(3);
		replyField.setGravity(Gravity.TOP | Gravity.START);
		root.addView(replyField, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.END);

		Button extra = new Button(this);
		extra.setText("\u2026");
		extra.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onExtraButtonClick(v);
			}
		});
		buttons.addView(extra);

		Button send = new Button(this);
		send.setText("Send");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				a(replyField.getText().toString());
			}
		});
		buttons.addView(send);

		root.addView(buttons, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(root);
	}

	/** The id of the notification this screen was opened for (EXTRA_ID), or -1. */
	public long a() {
		if (getIntent() == null) {
			return -1;
		}
		return getIntent().getLongExtra(NotificationHelper.EXTRA_ID, -1);
	}

	/** Receives the typed reply when send is pressed. */
	public abstract void a(String message);

	/** Called when the picture is clicked; does nothing by default. */
	public void onImageClick(View v) {
	}

	/** Called when the extra button is clicked; does nothing by default. */
	public void onExtraButtonClick(View v) {
	}
}
