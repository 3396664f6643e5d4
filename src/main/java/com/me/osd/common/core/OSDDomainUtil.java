package com.me.osd.common.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Query helpers for managed domains and the credentials stored for them; a failed read is logged
 * and gives a null result.
 */
public class OSDDomainUtil {

    Logger osdLogger = Logger.getLogger("OSDLogger");

    private static OSDDomainUtil osdDomainUtil = null;

    private OSDDomainUtil() {

    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static OSDDomainUtil getInstance() {
        osdDomainUtil = osdDomainUtil == null ? new OSDDomainUtil() : osdDomainUtil;
        return osdDomainUtil;
    }

    /**
     * Credentials with the managed domains they belong to: Credential, ManagedDomainCredentialRel,
     * ManagedDomain and the domain's Resource row, all inner joins, so a credential that is not
     * mapped to a managed domain is left out. A null criteria returns every domain credential.
     * Returns null if the query fails.
     */
    public DataObject getDomainCredentialDO(Criteria criteria) {
        DataObject credentialDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Credential"));
            query.addJoin(new Join("Credential", "ManagedDomainCredentialRel", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ManagedDomainCredentialRel", "ManagedDomain", new String[]{"DOMAINRESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ManagedDomain", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // Selects every column of all four joined tables, so the result carries Credential,
            // ManagedDomain and Resource rows that callers read by table name.
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            // When nothing matches, the DataObject is empty; only a failed read leaves it null.
            credentialDO = SyMUtil.getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Domain Credential DO", e);
        }
        return credentialDO;
    }

    /**
     * Limits domain credentials to the domains of the customer the user is working in, the
     * customer of the current request. Returns null, meaning no limit, when there is no user.
     */
    public Criteria getUserCredentialCriteria(User user) {
        if (user == null) {
            return null;
        }
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        if (customerID == null) {
            return null;
        }
        // Filters on Resource.CUSTOMER_ID, so it only fits queries that join Resource, as
        // getDomainCredentialDO does.
        return new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
    }
}
