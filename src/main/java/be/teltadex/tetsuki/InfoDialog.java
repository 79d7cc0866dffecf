/*
 * Shows a titled dialog whose edit field starts with the saved info text. Cancel only closes it.
 * Save stores the edited text in Preferences, passes an encoded copy to the main server when Main
 * has one, writes the preferences out and then closes.
 */
package be.teltadex.tetsuki;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class InfoDialog extends Dialog {
	public InfoDialog(Context context) {
		super(context);
		this.setContentView(R.layout.infodialoglayout);
		this.setTitle(R.string.my_info);
		final EditText info = (EditText) findViewById(R.id.info_text);
		Button save = (Button) findViewById(R.id.save);
		Button cancel = (Button) findViewById(R.id.cancel);
		info.setText(Preferences.getInfoText());

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				InfoDialog.this.dismiss();
			}
		});
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String text = info.getText().toString();

				// The text is kept locally even when there is no server to send it to.
				Preferences.setInfoText(text);
				Server server = Main.getMainServer();
				if (server != null) {
					server.setMyInfoText(Preferences.encode(text));
				}
				// Runs after the server step, so the file is written whether or not a server
				// exists.
				Preferences.save();
				InfoDialog.this.dismiss();
			}
		});
	}
}
