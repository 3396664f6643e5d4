// Stand-in for the host server: reports the last change of the customer's secure-communication file on the local disk.
package com.me.devicemanagement.framework.server.certificate;

import com.me.devicemanagement.framework.server.util.SecurityUtil;

import java.io.File;

public class CertificateManagerAPI {

    /** Last-modified time of the customer's SecureCommDetails.json, 0 when it does not exist. */
    public Long getSecureCommDetailsJsonModifiedTime(Long customerID) {
        return new File(SecurityUtil.secureCommJsonPath(customerID)).lastModified();
    }
}
