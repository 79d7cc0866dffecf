/*
 * A dialog for setting a new account password on the main server. canChangePassword only allows it
 * when the server has no error state and the login is not a guest. One text watcher, shared by
 * both fields, shows the save button only while both entries match and the server accepts the
 * password. Saving stores the password in Preferences only if the server reports success, and the
 * dialog closes either way.
 */
package be.teltadex.tetsuki;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class ChangePasswordDialog extends Dialog {
	public static boolean canChangePassword() {
		int error = Main.getMainServer().getErrorState();
		if (error != 0) {
			return false;
		}
		boolean isGuest = Main.getMainServer().isGuestLogin();
		if (isGuest) {
			return false;
		}
		return true;
	}
	
	
	public ChangePasswordDialog(Context context) {
		super(context);
		this.setContentView(R.layout.changepasswordlayout);
		this.setTitle(R.string.change_password);
		final EditText password1 = (EditText) findViewById(R.id.password1);
		final EditText password2 = (EditText) findViewById(R.id.password2);
		final Button save = (Button) findViewById(R.id.save);
		Button cancel = (Button) findViewById(R.id.cancel);
		// The same watcher is registered on both fields, so editing either one re-runs the check.
		TextWatcher watcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String p1 = password1.getText().toString();
				String p2 = password2.getText().toString();
				boolean show = false;
				if (p1.equals(p2) && Main.getMainServer().isPasswordValid(p1)) {
					show = true;
				}
				// INVISIBLE keeps the save button's place in the layout while it is unavailable.
				save.setVisibility((show)?View.VISIBLE:View.INVISIBLE);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		};
		password1.addTextChangedListener(watcher);
		password2.addTextChangedListener(watcher);

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ChangePasswordDialog.this.dismiss();
			}
		});
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String password = password1.getText().toString();

				// Local preferences change only after the server accepts the new password, so a
				// failed change leaves the stored password as it was.
				if (Main.getMainServer().changePassword(password)) {
					Preferences.setPassword(password);
					Preferences.save();
				}
				ChangePasswordDialog.this.dismiss();
			}
		});
	}
}
