/*
 * Platform details of a device; Gson maps displayname and pfid onto camel-case fields.
 */
package de.torrenor.facilitypilot.model;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;

@Getter
public class Plattform {

    @SerializedName("displayname")
    private String displayName;
    @SerializedName("pfid")
    private String plattformId;
}
