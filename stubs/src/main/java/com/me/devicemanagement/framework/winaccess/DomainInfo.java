// Stand-in for the host server: a domain's controller and root credential as the store holds them; nothing is checked against a directory server.
package com.me.devicemanagement.framework.winaccess;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SoMADUtil;

public class DomainInfo {

    public String strDomainName;
    public String strDCName;
    public String strUserName;
    public String strPassword;

    /** Reads the controller (ManagedDomain.DC_NAME) and root credential of the current customer's domain. */
    public DomainInfo(String netBIOSName) {
        this.strDomainName = netBIOSName;
        try {
            Long domainID = SoMADUtil.getInstance().getResourceIDForDomain(netBIOSName, CustomerInfoUtil.getInstance().getCustomerId());
            if (domainID == null) {
                return;
            }
            DataObject domainDO = SoMADUtil.getInstance().getManagedDomainDO(netBIOSName);
            Object dcName = domainDO.getFirstValue("ManagedDomain", "DC_NAME");
            strDCName = dcName == null ? null : dcName.toString();
            DataObject credentialDO = SoMADUtil.getInstance().getDomainRootCredentialDO(domainID);
            if (!credentialDO.isEmpty()) {
                Row credential = credentialDO.getFirstRow("Credential");
                Object user = credential.get("CRD_USERNAME");
                strUserName = user == null ? null : user.toString();
                Object password = credential.get("CRD_PASSWORD");
                Object encType = credential.get("CRD_ENC_TYPE");
                if (password != null) {
                    strPassword = ApiFactoryProvider.getCryptoAPI().decrypt(password.toString(), encType == null ? 0 : Integer.parseInt(encType.toString()));
                }
            }
        } catch (Exception e) {
            strUserName = null;
            strPassword = null;
        }
    }

    /** True when the store holds a controller name and a root credential for the domain. */
    public boolean validateDomainInfoObject() throws Exception {
        return strDCName != null && !strDCName.isEmpty() && strUserName != null && strPassword != null;
    }
}
