/*
 * Gson-mapped device record that combines connection state, links, platform and identifiers. The
 * JSON keys registrationtime, deviceuuid and displayname are mapped onto camel-case fields.
 */
package de.torrenor.facilitypilot.model;

import com.google.gson.annotations.SerializedName;

import lombok.AccessLevel;
import lombok.Getter;

@Getter
public class Device {
    private Connection connection;
    @Getter(AccessLevel.NONE)
    @SerializedName("registrationtime")
    private String registrationTime;
    private Links links;
    private Plattform plattform;
    @SerializedName("deviceuuid")
    private String deviceUUID;
    @SerializedName("displayname")
    private String displayName;

    public String getRegistrationTime() {
        return registrationTime;
    }
}
