package com.me.osd.customizedeployment.api.v1.service;

/**
 * Header names for the CSV imports of computer settings and of the MAC address lists of standalone
 * deployment tasks.
 */
public class ComputerSettingsServiceConstants {

    /**
     * Header values are upper-case text matched against the first row of an uploaded CSV.
     */
    public static final String MAC_ADDRESS_CSV_HEADER = "MAC_ADDRESS";
    public static final String COMPUTER_NAME_CSV_HEADER = "COMPUTER_NAME";
    public static final String DOMAIN_NAME_CSV_HEADER = "DOMAIN_NAME";
    public static final String SERVICE_TAG_CSV_HEADER = "SERVICE_TAG";

    /**
     * The header row of a computer settings import, in this exact order and case.
     */
    public static final String[] CSV_HEADERS = {MAC_ADDRESS_CSV_HEADER, COMPUTER_NAME_CSV_HEADER, DOMAIN_NAME_CSV_HEADER, SERVICE_TAG_CSV_HEADER};

    /**
     * The header row of a MAC address import for a standalone deployment task.
     */
    public static final String[] CSV_HEADERS_FOR_SD = {MAC_ADDRESS_CSV_HEADER};
}
