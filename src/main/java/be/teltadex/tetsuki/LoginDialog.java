/*
 * Account dialog that fills its two fields with the stored login id and password. Its Connect
 * button writes both values back to Preferences, starts a server connection from them, closes the
 * dialog and saves. present() shows it over the activity that getForegroundActivity returns.
 */
package be.teltadex.tetsuki;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class LoginDialog extends Dialog {
    public LoginDialog(final Context ctx) {
        super(ctx);
        setContentView(R.layout.simpleaccountlayout);
        updateWindowSize(ctx);
        setTitle(R.string.account);
        final EditText userid = (EditText) findViewById(R.id.userid);
        final EditText password = (EditText) findViewById(R.id.password);
        userid.setText(Preferences.getLoginID());
        password.setText(Preferences.getLoginPassword());
        Button connect = (Button) findViewById(R.id.connect);
        connect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Preferences.setLoginID(userid.getText().toString());
                Preferences.setPassword(password.getText().toString());
                // The setters must run before this call, because the connection reads the values
                // just written to Preferences.
                Main.getMainServer().connectFromPreferences(false);
                dismiss();
                Preferences.save();
            }
        });
    }

    /**
     * Resizes only on tablets. Landscape uses half the width and the full height, and portrait
     * uses 75% of the width and 60% of the height. For example, a 1200x800 display is landscape,
     * which gives a window 600 pixels wide.
     */
    private void updateWindowSize(Context ctx) {
        if (Main.isTablet()) {
            Display display = ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if( display.getWidth() > display.getHeight() ) getWindow().setLayout((int)(display.getWidth()*0.5),WindowManager.LayoutParams.MATCH_PARENT);
            else getWindow().setLayout((int)(display.getWidth()*0.75),(int)(display.getHeight()*0.6));
        }
    }

    public static void present() {
        TetsukiActivity ctx = TetsukiActivity.getForegroundActivity();
        LoginDialog dlg = new LoginDialog(ctx);
        dlg.show();
    }
};
