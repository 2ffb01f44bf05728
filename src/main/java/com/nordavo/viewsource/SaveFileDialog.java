/*
 * Builds an alert dialog with editable folder and file-name fields. When OK is pressed, it passes
 * the File made from the two texts to the listener. The constructor settles the defaults once.
 * Each call to show() builds a fresh layout from those stored values, so edits made in one showing
 * do not carry over to the next.
 */
package com.nordavo.viewsource;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * Asks for a folder and a file name, and hands the chosen File to a listener.
 */
public class SaveFileDialog {

    /**
     * Receives the file the user chose; the dialog itself writes nothing.
     */
    public interface OnNewFileSelectedListener {
        /**
         * Called from the OK button's click only; Cancel never reaches it.
         */
        void onNewFileSelected(File file);
    }

    private final Context context;
    private final File folder;
    private final String fileName;
    private final String title;
    private final OnNewFileSelectedListener listener;

    /**
     * A null folder stands for the external storage directory, a null title for the save menu
     * item's.
     */
    public SaveFileDialog(Context context, File folder, String fileName, String title,
            OnNewFileSelectedListener listener) {
        this.context = context;
        this.folder = folder != null ? folder : Environment.getExternalStorageDirectory();
        this.fileName = fileName;
        this.title = title != null ? title : context.getString(R.string.menu_save_file);
        this.listener = listener;
    }

    public void show() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView lblFolder = new TextView(context);
        lblFolder.setText(context.getString(R.string.dlg_save_folder));
        layout.addView(lblFolder);
        final EditText etFolder = new EditText(context);
        etFolder.setText(folder.getPath());
        layout.addView(etFolder);

        TextView lblName = new TextView(context);
        lblName.setText(context.getString(R.string.dlg_save_file_name));
        layout.addView(lblName);
        final EditText etName = new EditText(context);
        etName.setText(fileName);
        layout.addView(etName);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(layout);
        builder.setPositiveButton(context.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The File is built from whatever the fields hold at click time. There is no check
                // here that the folder exists or that the name is non-empty; both are passed on as
                // typed.
                listener.onNewFileSelected(new File(etFolder.getText().toString(), etName.getText().toString()));
            }
        });
        // A null listener on Cancel just dismisses the dialog.
        builder.setNegativeButton(context.getString(R.string.btn_cancel), null);
        builder.show();
    }
}
