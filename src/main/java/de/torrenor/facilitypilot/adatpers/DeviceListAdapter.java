/*
 * Feeds a DeviceList into a single-choice list row by row, showing each device's display name and
 * disabling the rows of devices whose connection is not connected.
 */
package de.torrenor.facilitypilot.adatpers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.torrenor.facilitypilot.model.Device;
import de.torrenor.facilitypilot.model.DeviceList;

public class DeviceListAdapter extends BaseAdapter {
	/**
	 * Private Members
	 */
	private final DeviceList m_deviceList;
	private LayoutInflater m_inflater;

	/**
	 * Constructor
	 * 
	 * @param inflater
	 * @param deviceList
	 */
	public DeviceListAdapter(LayoutInflater inflater, DeviceList deviceList) {
		this.m_inflater = inflater;
		this.m_deviceList = deviceList;
	}

	@Override
	public int getCount() {
		return m_deviceList.getDevices().size();
	}

	/**
	 * Returns the display name, not the Device; code that needs the device reads getDevices() at
	 * the same position.
	 */
	@Override
	public Object getItem(int position) {
		Device device = m_deviceList.getDevices().get(position);
		return device.getDisplayName();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are reused, so both the clickable and enabled states are set on every call to clear
		// values left over from another device.
		if (convertView == null) {
			convertView = m_inflater.inflate(android.R.layout.simple_list_item_single_choice, null);
		}

		Device device = m_deviceList.getDevices().get(position);
		// A clickable but disabled row still consumes taps, so the list cannot check a
		// disconnected device. Connected rows are left unclickable so the list handles their
		// selection.
		if (!device.getConnection().isConnected()) {
			convertView.setClickable(true);
			convertView.setEnabled(false);
		} else {
			convertView.setClickable(false);
			convertView.setEnabled(true);
		}

		TextView deviceName = convertView.findViewById(android.R.id.text1);
		deviceName.setText(device.getDisplayName());

		return convertView;
	}
}
