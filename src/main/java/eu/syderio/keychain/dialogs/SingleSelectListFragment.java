/*
 * Shows a titled single-choice list of names and returns the chosen name with its matching code to
 * the target fragment as soon as an item is tapped.
 */
package eu.syderio.keychain.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import eu.syderio.general.Assets;
import eu.syderio.keychain.R;

import java.util.Arrays;
import java.util.List;

public class SingleSelectListFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * name_list and code_list are parallel: an item's index picks from both, so code_list needs at
     * least as many entries as name_list.
     */
    private String[] name_list;
    private String[] code_list;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String code = Assets.getString(getArguments(), "code", null);
        String title = Assets.getString(getArguments(), "title", null);

        name_list = Assets.getStringArray(getArguments(), "name_list", new String[]{});
        code_list = Assets.getStringArray(getArguments(), "code_list", new String[]{});

        List<String> list = Arrays.asList(code_list);
        // indexOf gives -1 when code is null or absent, and the dialog then preselects the first
        // item.
        int index = list.indexOf(code); // this is the index you want

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                .setTitle(title)
                .setSingleChoiceItems(name_list, index < 0 ? 0 : index, this);

        final AlertDialog alertdialog = builder.create();

        return alertdialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent data = new Intent();
        data.putExtra("name", name_list[which]);
        data.putExtra("code", code_list[which]);

        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        dialog.dismiss();
    }
}
