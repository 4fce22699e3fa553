/*
 * Holds a start URL string and a proxy URL string, exposed through Lombok getters.
 */
package de.torrenor.facilitypilot.model;

import lombok.Getter;

@Getter
public class Links {

    private String startUrl;
    private String proxyUrl;
}
