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

import sk.zenlalor.zenlalor.PlcService;
import sk.zenlalor.zenlalor.R;

/**
 * Dialog allowed for renaming a plc
 */
public class EditPlcDialog extends DialogFragment {

    /**
     * informs that the plc was edited
     */
    public interface PlcEditedInterface {
        void OnPlcEdited();
    }

    private PlcService mPlc;
    private PlcEditedInterface mListener;

    /**
     * The framework recreates fragments through this constructor, which leaves mPlc and mListener
     * unset.
     */
    public EditPlcDialog() {
    }

    /**
     * State is passed through the constructor rather than through arguments, which is why the lint
     * check is suppressed.
     */
    @SuppressLint("ValidFragment")
    public EditPlcDialog(PlcEditedInterface listener, PlcService plc) {
        this();
        mListener = listener;
        mPlc = plc;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt with its screen (e.g. on rotation), it has no service to rename.
        if (mPlc == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.edit_dialog, null);
        final TextView plcNameTextView = (TextView)view.findViewById(R.id.plcNameTextView);
        // Prefills the extra name if one is set, otherwise the base name.
        plcNameTextView.setText(mPlc.getName());
        builder.setView(view);
        builder.setTitle("Premenovať Plc");
        // The dialog can only be closed through its buttons.
        builder.setCancelable(false);
        builder.setPositiveButton("Premenovať", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //set the entered name on the plc
                String name = plcNameTextView.getText().toString();
                // Edits the shared PlcService in place. An empty entry sets an empty extra name
                // instead of going back to the base name.
                mPlc.setExtraName(name);

                //call listener to inform about the edit
                if (mListener != null) {
                    // The listener saves and redraws. Without one, the edit exists only in memory.
                    mListener.OnPlcEdited();
                }
                //close modal dialog
                getDialog().dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getDialog().dismiss();
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
