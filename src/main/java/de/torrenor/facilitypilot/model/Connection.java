/*
 * Read-only holder for a connected flag and connect/disconnect time strings.
 */
package de.torrenor.facilitypilot.model;

import lombok.Getter;

@Getter
public class Connection {

    private boolean connected;
    private String timeConnect;
    private String timeDisconnect;
}
