// Stand-in for the host server: managed domains kept in the store (Resource and ManagedDomain rows); nothing is asked of a directory server.
package com.me.devicemanagement.framework.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.Properties;

public class DomainHandler {

    private static final DomainHandler INSTANCE = new DomainHandler();

    public static DomainHandler getInstance() {
        return INSTANCE;
    }

    /** The domain's Resource and ManagedDomain columns plus CREDENTIAL_ID of its root credential; null when unknown. */
    public Properties getDomainInfo(String domainName) throws SyMException {
        return domainInfo(new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL)));
    }

    public Properties getDomainInfo(Long domainID) throws SyMException {
        return domainInfo(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), domainID, QueryConstants.EQUAL));
    }

    private Properties domainInfo(Criteria criteria) throws SyMException {
        try {
            Properties props = new Properties();
            DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(criteria);
            if (domainDO.isEmpty()) {
                return null;
            }
            props.putAll(SoMADUtil.getInstance().constructManagedDomainProps(domainDO.getFirstRow("Resource"), domainDO.getFirstRow("ManagedDomain"), null));
            if (domainDO.containsTable("ManagedDomainCredentialRel")) {
                Object credentialID = null;
                Iterator rows = domainDO.getRows("ManagedDomainCredentialRel");
                while (rows.hasNext()) {
                    Row rel = (Row) rows.next();
                    if (credentialID == null || Boolean.TRUE.equals(rel.get("IS_ROOT")) || "true".equalsIgnoreCase(String.valueOf(rel.get("IS_ROOT")))) {
                        credentialID = rel.get("CREDENTIAL_ID");
                    }
                }
                if (credentialID != null) {
                    props.put("CREDENTIAL_ID", credentialID);
                }
            }
            return props;
        } catch (Exception e) {
            throw new SyMException(1001, e);
        }
    }

    public boolean isDomainDetailsAvailableInDB(String domainName, Long customerID) throws SyMException {
        try {
            return !SoMADUtil.getInstance().getManagedDomainsDO(new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false)
                    .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL))).isEmpty();
        } catch (Exception e) {
            throw new SyMException(1001, e);
        }
    }

    /** Domains (Resource with ManagedDomain and credential rows) matching the criteria. */
    public DataObject getDomainsDO(Criteria criteria) throws SyMException {
        try {
            return SoMADUtil.getInstance().getManagedDomainsDO(criteria);
        } catch (Exception e) {
            throw new SyMException(1001, e);
        }
    }

    /**
     * Adds the domain named by DOMAIN_NETBIOS_NAME for CUSTOMER_ID (Resource and ManagedDomain rows)
     * when missing, and sets the other given properties on its ManagedDomain row.
     */
    public void addOrUpdateManagedDomain(Properties props) throws SyMException {
        try {
            synchronized (DomainHandler.class) {
                String domainName = props.get("DOMAIN_NETBIOS_NAME").toString();
                Object customerProp = props.get("CUSTOMER_ID");
                Long customerID = customerProp == null ? CustomerInfoUtil.getInstance().getCustomerId() : Long.valueOf(customerProp.toString());
                Criteria resourceCriteria = new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false)
                        .and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), SoMADUtil.DOMAIN_RESOURCE_TYPE, QueryConstants.EQUAL))
                        .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
                DataObject resourceDO = SyMUtil.getPersistence().get("Resource", resourceCriteria);
                Row resourceRow;
                boolean newResource = resourceDO.isEmpty();
                if (newResource) {
                    resourceRow = new Row("Resource");
                    resourceRow.set("NAME", domainName);
                    resourceRow.set("DOMAIN_NETBIOS_NAME", domainName);
                    resourceRow.set("RESOURCE_TYPE", SoMADUtil.DOMAIN_RESOURCE_TYPE);
                    resourceRow.set("CUSTOMER_ID", customerID);
                    resourceDO.addRow(resourceRow);
                } else {
                    resourceRow = resourceDO.getFirstRow("Resource");
                }
                DataObject domainDO = newResource ? resourceDO : SyMUtil.getPersistence().get("ManagedDomain",
                        new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), resourceRow.get("RESOURCE_ID"), QueryConstants.EQUAL));
                Row domainRow = newResource ? null : domainDO.getFirstRow("ManagedDomain");
                boolean newDomain = domainRow == null;
                if (newDomain) {
                    domainRow = new Row("ManagedDomain");
                    domainRow.set("RESOURCE_ID", resourceRow.get("RESOURCE_ID"));
                }
                for (Object key : props.keySet()) {
                    String name = key.toString();
                    if (!name.equals("DOMAIN_NETBIOS_NAME") && !name.equals("CUSTOMER_ID")) {
                        domainRow.set(name, columnValue(name, props.get(key)));
                    }
                }
                if (newDomain) {
                    domainDO.addRow(domainRow);
                    SyMUtil.getPersistence().add(domainDO);
                } else {
                    domainDO.updateRow(domainRow);
                    SyMUtil.getPersistence().update(domainDO);
                }
            }
        } catch (Exception e) {
            throw new SyMException(1001, e);
        }
    }

    private static Object columnValue(String column, Object value) {
        if (value instanceof String) {
            if (column.equals("IS_AD_DOMAIN") || column.equals("HAS_MANAGED_COMPUTERS")) {
                return Boolean.valueOf((String) value);
            }
            if (column.equals("COMPUTER_RESOLVED_BY")) {
                return Integer.valueOf((String) value);
            }
        }
        return value;
    }
}
