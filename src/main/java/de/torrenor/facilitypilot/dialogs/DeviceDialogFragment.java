/*
 * Shows a device picker built from a DeviceList, or a notice when there are no devices, and
 * reports the outcome to the host activity. A checked device goes to onItemSelected. The notice's
 * OK button, Cancel, and OK with nothing checked all cancel the dialog, which reaches onCancel and
 * then onDeviceDialogCanceled. setDevices must be called before the dialog is created.
 */
package de.torrenor.facilitypilot.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

import de.torrenor.facilitypilot.R;
import de.torrenor.facilitypilot.adatpers.DeviceListAdapter;
import de.torrenor.facilitypilot.model.Device;
import de.torrenor.facilitypilot.model.DeviceList;

import java.util.ArrayList;

public class DeviceDialogFragment extends DialogFragment {
    private DeviceDialogCallback m_Callback;
    private LayoutInflater m_Inflater;
    private DeviceList m_devices;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the host activity implements
        // DeviceDialogCallback.
        m_Callback = (DeviceDialogCallback) activity;
        m_Inflater = activity.getLayoutInflater();
    }

    public void setDevices(DeviceList devices) {
        m_devices = devices;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null list, a null device collection or zero devices all lead to the notice dialog
        // instead of an empty picker.
        if (m_devices == null || m_devices.getDevices() == null || m_devices.getDevices().size() <= 0) {
            return _buildNoDevicesDialog(savedInstanceState);
        } else {
            return _buildDeviceSelectionDialog(savedInstanceState);
        }

    }

    private Dialog _buildNoDevicesDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.alert_no_devices_title)
                .setMessage(R.string.alert_no_devices_msg)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // cancel() rather than dismiss(), so onCancel still informs the callback.
                        dialogInterface.cancel();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    private Dialog _buildDeviceSelectionDialog(Bundle savedInstanceState) {
        DeviceListAdapter adapter = new DeviceListAdapter(m_Inflater, m_devices);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.alert_device_selection_title)
                .setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog alertDlg = (AlertDialog) dialog;
                        // Returns -1 when nothing is checked, which falls to the cancel branch.
                        // Example: checking the third row gives 2, and getDevices().get(2) goes to
                        // onItemSelected, because adapter positions map directly to list indices.
                        int selectedIndex = alertDlg.getListView().getCheckedItemPosition();
                        Device selection = null;
                        if (selectedIndex >= 0) {
                            selection = m_devices.getDevices().get(selectedIndex);
                            m_Callback.onItemSelected(selection);
                        } else {
                            dialog.cancel();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Also runs when the user presses back, since the fragment is cancelable by default.
        m_Callback.onDeviceDialogCanceled();
    }

    /**
     * Collects the display names in list order into a CharSequence array; m_devices must already
     * be set.
     */
    private CharSequence[] _BuildNameListFromDevices() {
        ArrayList<CharSequence> nameList = new ArrayList<>();
        ArrayList<Device> deviceList = m_devices.getDevices();

        for (int i = 0; i < deviceList.size(); i++) {
            nameList.add(deviceList.get(i).getDisplayName());
        }

        // Build CharSequence Array from ArrayList
        return nameList.toArray(new CharSequence[nameList.size()]);
    }

    public interface DeviceDialogCallback {
        public void onDeviceDialogCanceled();

        public void onItemSelected(Device device);
    }
}
