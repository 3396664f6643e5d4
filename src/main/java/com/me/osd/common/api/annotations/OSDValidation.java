package com.me.osd.common.api.annotations;

import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * an annotation that applies on method to validate the associations between
 * osd REST resources; repeated annotations are validated in the order they are declared
 */
@Repeatable(OSDValidationContainer.class)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface OSDValidation {

    /**
     * Whether the customer relation of the resource has to be checked
     */

    boolean checkCustomerRel() default false;

    /**
     * Name of the path param holding the resource id to validate
     */
    String pathParam() default "";

    /**
     * Type of the resource to validate
     */
    String resourceType() default "";


    /**
     * Name of the query param holding the resource id to validate
     */
    String queryParam() default "";


    /**
     * Key of the request body holding the resource id to validate
     */
    String payload() default "";

    /**
     * Locations from which the dependency resource ids are loaded,
     * either a path param name or constants like
     *JSON-POST
     *JSON-PUT
     *QUERY
     *
     * @return dependency resource location
     */
    String[] dependencyResourceLocation() default {};

    /**
     * The dependency resources used to load the required resource.
     * Dependency string has the following formats,
     * [][]
     *     [table1,table2][joinColumn1,joinColumn2]
     * Ex:- [Customer_Device][Device_Id]
     *
     * The above can be deciphered as,
     * check the Customer_Device resource table where Device_Id = DeviceId of the annotated method resourceType
     *
     * @return List of dependency resources
     */

    String[] dependencyResource() default {};

}
