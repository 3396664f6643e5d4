/*
 * Authorizes each JAX-RS request before it reaches the matched resource. Requests go through only
 * when the resource class carries OSDEnabled and OSD counts as enabled, or when the path is on the
 * common exclusion list. For matched methods, it runs every OSDValidation through OSDFilterUtil:
 * the utility first collects the resource ids, then validates them. Other resources are blocked
 * only for osdeployer paths, and any failure ends in an error response.
 */
package com.me.osd.common.api.filters;

import com.me.devicemanagement.framework.server.common.DMModuleHandler;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.common.api.annotations.OSDValidationContainer;
import com.me.osd.server.filters.OSDFilterConstants;
import com.me.osd.server.filters.OSDFilterUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Priority;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(10001)
public class OSDCommonAuthorizationFilter implements ContainerRequestFilter
{

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Injected by the runtime; it describes the resource class and method matched for the current
     * request.
     */
    @Context
    private ResourceInfo resourceInfo;

    @Context
    private SecurityContext securityContext;

    @Override
    public void filter(ContainerRequestContext containerRequestContext) throws IOException {
        Method resourceMethod = resourceInfo.getResourceMethod();
        Class resourceClass = resourceInfo.getResourceClass();

        try {

            Boolean isOSDFilter = resourceClass.isAnnotationPresent(OSDEnabled.class);
            // The raw path is still percent-encoded and has no query string, so the exclusion
            // check and the prefix check compare against the encoded form.
            String apiPath = containerRequestContext.getUriInfo().getRequestUri().getRawPath();

            if (isOSDFilter) {
                //Get the OSDEnabled Annotation to check if OSD is enabled and check for OSD validations
                OSDEnabled classAnnotation = Class.forName(resourceClass.getName()).getAnnotation(OSDEnabled.class);

                // A null annotation gives false; checkOSDEnabled=true defers to the module switch;
                // checkOSDEnabled=false always gives true.
                boolean isOSDEnabled = classAnnotation != null ?
                        classAnnotation.checkOSDEnabled() ? DMModuleHandler.isOSDEnabled() : Boolean.TRUE.booleanValue() : Boolean.FALSE.booleanValue();

                // Taken as a whole, this aborts only when OSD is not enabled and the path is not
                // in COMMON_CONTROLLER_EXCLUDE_API; excluded paths fall through to the validation
                // branch.
                if (!isOSDEnabled && (!Arrays.asList(OSDFilterConstants.COMMON_CONTROLLER_EXCLUDE_API).contains(apiPath) || isOSDEnabled)) {
                    // If the api path is not excluded for the common controller and OSD is not enabled then throw an unauthorised user error
                    Response ACCESS_DENIED = APIResponse.errorResponse("USER0002");
                    containerRequestContext.abortWith(ACCESS_DENIED);
                } else if (resourceMethod.isAnnotationPresent(OSDValidation.class) ||
                        resourceMethod.isAnnotationPresent(OSDValidationContainer.class)) {
                    // This returns both a single direct annotation and the ones wrapped in the
                    // container, in the order they are declared.
                    List<OSDValidation> osdValidations = Arrays.asList(resourceMethod.getAnnotationsByType(OSDValidation.class));
                    Map dependencyMap = new HashMap();
                    for(OSDValidation osdValidation : osdValidations) {

                        String resourceType = osdValidation.resourceType();
                        // getParamList returns the resource ids under "resourceList" and their
                        // dependency lookups under "resourceDependencyMap". Each validation then
                        // uses the map returned for its own annotation.
                        Map ParamMap = OSDFilterUtil.getParamList(containerRequestContext, osdValidation);
                        List paramList = (List) ParamMap.get("resourceList");
                        dependencyMap = (Map)ParamMap.get("resourceDependencyMap");
                        // An annotation whose parameter is absent from the request yields an empty
                        // list, and the check is skipped for it.
                        if(!paramList.isEmpty()) {
                            OSDFilterUtil.validatePathQueryPayload(containerRequestContext, osdValidation, resourceType, paramList,dependencyMap);
                        }
                    }
                }
            } else {

                // Resources without OSDEnabled are still blocked from this prefix; all other paths
                // pass unchanged.
                if (apiPath.startsWith("/emsapi/osdeployer")) {
                    //Deny any access to osdeployer related api's served by resources that are not OSD enabled
                    Response ACCESS_DENIED = APIResponse.errorResponse("USER0002");
                    containerRequestContext.abortWith(ACCESS_DENIED);
                }

            }
        } catch (APIException e) {
            // Validation failures keep their own error details by being rethrown as a
            // WebApplicationException carrying the matching response.
            osdLogger.log(Level.SEVERE, "Exception in OSDCommonAuthorization Filter: {0}", e);
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }  catch (Exception e) {
            // Any other error, including a failure to load the class, denies access instead of
            // letting the request through.
            osdLogger.log(Level.SEVERE, "Exception in OSDCommonAuthorization Filter: {0}", e);
            Response ACCESS_DENIED = APIResponse.errorResponse("USER0002");
            containerRequestContext.abortWith(ACCESS_DENIED);
        }
    }
}
