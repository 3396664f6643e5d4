/*
 * Holds only string constants, grouped by name into domain, organisational unit, directory search
 * and credential entries, plus one default filter value.
 */
package com.me.osd.common.api.v1.service;

public class OSDDomainServiceConstants {
	
	public static final String DOMAIN_ID = "domainID";
	public static final String DOMAIN_NAME = "domainName";
	public static final String IS_AD_DOMAIN = "isADDomain";
	public static final String AD_DOMAIN_NAME = "adDomainName";
	public static final String DOMAIN_CONTROLLER_NAME = "domainControllerName";
	public static final String GUID = "guid";
	public static final String USER_TYPE = "userType";
	public static final String USER_TYPE_VALUE = "userTypeValue";
	public static final String OU_ID = "ouID";
	public static final String OU_NAME = "ouName";
	public static final String DISTINGUISHED_NAME = "distinguishedName";
	public static final String ID = "id";
	public static final String PARENT = "parent";
	public static final String LABEL = "label";
	public static final String TARGET_TYPE = "targetType";
	public static final String IS_VALID_DOMAIN_COMPUTER = "isValidDomainComputer";
	public static final String FQDN = "fqdn";
	public static final String VALID_DOMAIN_COMPUTERS = "validDomainComputers";
	/**
	 * The value is spelled "inValid" with a capital V and must be matched as written, unlike the
	 * constant's upper-case name.
	 */
	public static final String INVALID_DOMAIN_COMPUTERS = "inValidDomainComputers";
	public static final String HAS_CREDENTIAL = "hasCredential";
	public static final String COMPUTERS = "computers";
	public static final String DOMAIN_INFO = "domainInfo";
	public static final String OU_INFO = "ouInfo";
	
	public static final String FILTER_CHAR = "filterChar";
	public static final String AD_OBJECTS = "adObjects";
	/**
	 * The constant name and its value differ: SORT_AD_OBJECTS holds "sortBy".
	 */
	public static final String SORT_AD_OBJECTS = "sortBy";
	public static final String SEARCH_LEVEL = "searchLevel";
	public static final String OPERATING_SYSTEM="operatingSystem";
	
	
	/**
	 * Despite FILTER_CHAR in the related key's name, the default is the three-letter word "All"
	 * rather than one character, so a filter value is not always one character long.
	 */
	public static final String DEFAULT_FILTER_CHAR = "All";
	
	public static final String CREDENTIAL_ID = "credentialID";
	public static final String CREDENTIAL_NAME = "credentialName";
	public static final String CREDENTIAL_USER_NAME = "credentialUserName";
	public static final String CREDENTIAL_TYPE = "credentialType";
	public static final String IS_ROOT_CREDENTIAL = "isRootCredential";
}
