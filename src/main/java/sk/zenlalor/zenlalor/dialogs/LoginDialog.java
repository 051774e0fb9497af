/*
 * Asks for a username and password in a non-cancelable dialog and reports the result to the
 * listener passed to its constructor. The positive button wraps both fields in a Credentials
 * object, while the negative button requests demo mode instead. Both buttons dismiss the dialog
 * afterwards. Without a listener, as after the framework recreates the fragment through the empty
 * constructor, the input is dropped.
 */
package sk.zenlalor.zenlalor.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import sk.zenlalor.zenlalor.Credentials;
import sk.zenlalor.zenlalor.R;

/**
 * Dialog allowed for entering login credentials
 */
public class LoginDialog extends DialogFragment {

    /**
     * Set only by the listener constructor; it is null after the framework recreates the fragment.
     */
    private LoginDataEnteredInterface mListener;

    /**
     * returns success and entered credentials
     */
    public interface LoginDataEnteredInterface {
        void OnLoginDataEntered(Credentials credentials);

        void OnDemoLoginEntered();
    }

    public LoginDialog() {
    }

    /**
     * The lint suppression allows a non-default fragment constructor; the listener is not kept in
     * arguments, so it lives only as long as this instance.
     */
    @SuppressLint("ValidFragment")
    public LoginDialog(LoginDataEnteredInterface listener) {
        this();
        mListener = listener;
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.login_dialog, null);
        final TextView usernameTextView = (TextView)view.findViewById(R.id.usernameTextView);
        final TextView passwordTextView = (TextView)view.findViewById(R.id.passwordTextView);
        builder.setView(view);
        builder.setTitle(R.string.login);
        // Both the fragment and the builder are non-cancelable, so back presses and outside taps
        // do not close the dialog; only the two buttons do.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //create credentials with entered data
                String username = usernameTextView.getText().toString();
                // Fields are taken exactly as typed, and empty strings are passed on unchanged.
                String password = passwordTextView.getText().toString();
                Credentials credentials = new Credentials(username,password);

                //call listener to inform about credentials
                if(mListener != null){
                    mListener.OnLoginDataEntered(credentials);
                }
                //close modal dialog
                getDialog().dismiss();
            }
        });
        // The negative button serves as the demo login, so there is no plain cancel.
        builder.setNegativeButton(R.string.demo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //call demo handler
                if(mListener != null){
                    mListener.OnDemoLoginEntered();
                }
                getDialog().dismiss();
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
