// Stand-in for the host server: managed-domain lookups over the store's Resource, ManagedDomain, ManagedDomainCredentialRel and Credential tables.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Host tables: Resource (RESOURCE_ID generated, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE = 5 for a
 * domain, CUSTOMER_ID), ManagedDomain (RESOURCE_ID -> Resource, IS_AD_DOMAIN, AD_DOMAIN_NAME,
 * DC_NAME, GUID, HAS_MANAGED_COMPUTERS, COMPUTER_RESOLVED_BY, DNS_SUFFIX, DNS_SERVER_IP),
 * ManagedDomainCredentialRel (DOMAINRESOURCE_ID -> ManagedDomain, CREDENTIAL_ID -> Credential,
 * IS_ROOT) and Credential (CREDENTIAL_ID generated, CREDENTIAL_NAME, CRD_USERNAME, CRD_PASSWORD, ...).
 */
public class SoMADUtil {

    public static final int DOMAIN_RESOURCE_TYPE = 5;
    private static final SoMADUtil INSTANCE = new SoMADUtil();

    public static SoMADUtil getInstance() {
        return INSTANCE;
    }

    /** Domains with their ManagedDomain rows, credential relations and credentials; null criteria means all. */
    public DataObject getManagedDomainsDO(Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedDomain", "ManagedDomainCredentialRel", new String[]{"RESOURCE_ID"}, new String[]{"DOMAINRESOURCE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ManagedDomainCredentialRel", "Credential", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        Criteria domainCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), DOMAIN_RESOURCE_TYPE, QueryConstants.EQUAL);
        query.setCriteria(criteria == null ? domainCriteria : domainCriteria.and(criteria));
        return SyMUtil.getPersistence().get(query);
    }

    /** The managed domain of the current customer with this NetBIOS name (case ignored). */
    public DataObject getManagedDomainDO(String domainName) throws Exception {
        return getManagedDomainsDO(domainNameCriteria(domainName, CustomerInfoUtil.getInstance().getCustomerId()));
    }

    public Long getResourceIDForDomain(String domainName, Long customerID) throws Exception {
        DataObject domainDO = getManagedDomainsDO(domainNameCriteria(domainName, customerID));
        if (domainDO.isEmpty()) {
            return null;
        }
        Object resourceID = domainDO.getFirstValue("Resource", "RESOURCE_ID");
        return resourceID == null ? null : Long.valueOf(resourceID.toString());
    }

    /** The root credential of the domain (ManagedDomainCredentialRel with IS_ROOT true, joined to Credential). */
    public DataObject getDomainRootCredentialDO(Long domainID) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDomainCredentialRel"));
        query.addJoin(new Join("ManagedDomainCredentialRel", "Credential", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("ManagedDomainCredentialRel", "DOMAINRESOURCE_ID"), domainID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedDomainCredentialRel", "IS_ROOT"), Boolean.TRUE, QueryConstants.EQUAL)));
        return SyMUtil.getPersistence().get(query);
    }

    /** Ids of all credentials tied to the current customer's domain of this name. */
    public List getmanagedDomainCredentialIDs(String domainName) throws Exception {
        List credentialIDs = new ArrayList();
        DataObject domainDO = getManagedDomainDO(domainName);
        if (!domainDO.isEmpty() && domainDO.containsTable("ManagedDomainCredentialRel")) {
            Iterator rows = domainDO.getRows("ManagedDomainCredentialRel");
            while (rows.hasNext()) {
                Object credentialID = ((Row) rows.next()).get("CREDENTIAL_ID");
                if (credentialID != null && !credentialIDs.contains(credentialID)) {
                    credentialIDs.add(credentialID);
                }
            }
        }
        return credentialIDs;
    }

    /** The columns of the Resource, ManagedDomain and configuration rows (any may be null) as one set of properties. */
    public Properties constructManagedDomainProps(Row resourceRow, Row managedDomainRow, Row configRow) {
        Properties props = new Properties();
        copyColumns(configRow, props);
        copyColumns(resourceRow, props);
        copyColumns(managedDomainRow, props);
        return props;
    }

    static void copyColumns(Row row, Properties props) {
        if (row == null) {
            return;
        }
        for (Object column : row.getColumns()) {
            Object value = row.get(column.toString());
            if (value != null) {
                props.put(column.toString(), value);
            }
        }
    }

    static Criteria domainNameCriteria(String domainName, Long customerID) {
        return new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
    }
}
