// Stand-in for the host server: turns an error code into a JSON error response (code, message key, arguments; no texts) with the status from one table.
package com.me.ems.framework.common.api.response;

import com.me.ems.framework.common.api.utils.APIException;

import java.util.Arrays;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIResponse {

    /**
     * Error code to HTTP status. An entry is a full code or, ending in '*', a code prefix; a full
     * code wins over a prefix, a longer prefix over a shorter one. Codes matched by nothing are 500.
     */
    private static final Object[][] STATUS_TABLE = {
        // refused: access denial of the request filter, licence refusals
        {Response.Status.FORBIDDEN, "USER0002 OSDLICENSE* OSDSDTASK0002"},
        // the named object does not exist (for this customer)
        {Response.Status.NOT_FOUND, "OSDRESOURCE0001 OSDCOMMON0002 OSDCOMMON0011 OSDCOMMON0015 OSDCOMMON0017"
                + " OSDCOMMON0031 OSDREPO0001 OSDREPO0002 OSDIMAGE0001 OSDIMAGE0011 OSDIMAGE0016 OSDUSMT0001"
                + " OSDMEDIA0010 OSDMEDIA0011 OSDDRIVER0001 OSDDRIVER0002 OSDDRIVER0006 OSDDRIVER0007"
                + " OSDCOMPSETTINGS0001 OSDAPPLICATIONS0001 OSDDEPLOYMENT0001 OSDDEPLOYMENT0002"
                + " OSDDEPLOYMENT0003 OSDDEPLOYMENT0004 OSDSDTASK0003 OSDTASK0001 OSDTASK0015 OSDTEMPLATE0001 OSDTEMPLATE0002 OSDUSERS0001"},
        // failures on the server side
        {Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0001 GENERIC0005 OSDMEDIA0007 OSDCOMMON0028 OSDTASK0005"},
        // bad input: missing/invalid parameters, names, states the request does not fit
        {Response.Status.BAD_REQUEST, "GENERIC0002 GENERIC0003 IAM* CUSTOMER* FILE* OSD*"},
    };

    private APIResponse() {
    }

    public static Response errorResponse(String errorCode) {
        return build(null, errorCode, null);
    }

    public static Response errorResponse(APIException exception) {
        return build(exception.getStatus(), exception.getErrorCode(), exception.getArguments());
    }

    static Response.Status statusOf(String errorCode) {
        String code = errorCode == null ? "" : errorCode;
        Response.Status prefixStatus = null;
        int prefixLength = -1;
        for (Object[] entry : STATUS_TABLE) {
            for (String key : ((String) entry[1]).split(" ")) {
                if (key.endsWith("*")) {
                    String prefix = key.substring(0, key.length() - 1);
                    if (code.startsWith(prefix) && prefix.length() > prefixLength) {
                        prefixStatus = (Response.Status) entry[0];
                        prefixLength = prefix.length();
                    }
                } else if (key.equals(code)) {
                    return (Response.Status) entry[0];
                }
            }
        }
        return prefixStatus != null ? prefixStatus : Response.Status.INTERNAL_SERVER_ERROR;
    }

    private static Response build(Response.Status status, String errorCode, String[] arguments) {
        JSONObject body = new JSONObject();
        body.put("errorCode", errorCode);
        body.put("messageKey", "error." + errorCode);
        if (arguments != null && arguments.length > 0) {
            body.put("arguments", new JSONArray(Arrays.asList(arguments)));
        }
        return Response.status(status != null ? status : statusOf(errorCode))
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(body.toString())
                .build();
    }
}
