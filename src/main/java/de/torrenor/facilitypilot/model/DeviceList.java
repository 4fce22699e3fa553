/*
 * Gson target that holds the list of Device entries.
 */
package de.torrenor.facilitypilot.model;

import java.util.ArrayList;

import lombok.Getter;

@Getter
public class DeviceList {

    private ArrayList<Device> devices;
}
