/*
 * Exposes domain lookups under osdeployer/domains, each endpoint passing its path, query and body
 * values straight to one OSDDomainService owned by the controller. Every domain-specific endpoint
 * except the credentials lookup names the domain in the path and carries an OSDValidation
 * annotation keyed on that parameter, so the annotation and the parameter name must change
 * together. Two endpoints also read the request context: the GUID lookup derives a customer ID
 * from it and the credentials lookup takes the calling user.
 */
package com.me.osd.common.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.common.api.annotations.OSDValidationContainer;
import com.me.osd.common.api.v1.service.OSDDomainService;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("osdeployer/domains")
@OSDEnabled(checkOSDEnabled = true)
public class OSDDomainController
{
	/**
	 * Built with the controller instance, so all endpoints of that instance share it.
	 */
	OSDDomainService osdDomainService = new OSDDomainService();
	
	/**
	 * An empty method path serves the class path itself, osdeployer/domains.
	 */
	@GET
	@Path("")
	@Produces("application/domains.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	public List<Hashtable> getDomains()
	{
		return osdDomainService.getDomainList();
	}
	
	@GET
	@Path("{domainName}/users")
	@Produces("application/domainUsers.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = "domainName", resourceType = "domainName")
	public List getDomainUsers(
			@PathParam("domainName")String domainName,
			@QueryParam("filterChar")String filterChar,
			@QueryParam("adObjects")String adObjects,
			@QueryParam("sortBy")String sortBy)
	{
		return osdDomainService.getDomainUsers(domainName,filterChar,adObjects,sortBy);
	}
	
	/**
	 * isADDomain is boxed, so leaving it out of the query sends null rather than false to the
	 * service, as happens with each other absent query parameter.
	 */
	@GET
	@Path("{domainName}/computers")
	@Produces("application/domainComputers.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = "domainName", resourceType = "domainName")
	public List getDomainComputers(
			@PathParam("domainName")String domainName,
			@QueryParam("isADDomain")Boolean isADDomain,
			@QueryParam("filterChar")String filterChar,
			@QueryParam("adObjects")String adObjects,
			@QueryParam("sortBy")String sortBy,
			@QueryParam("operatingSystem") String operatingSystem,
			@QueryParam("computerName") String computerName)
	{
		return osdDomainService.getDomainComputers(domainName, isADDomain, filterChar, adObjects, sortBy, operatingSystem, computerName);
	}
	
	@GET
	@Path("{domainName}/guid")
	@Produces("application/domainGUID.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = "domainName", resourceType = "domainName")
	public Hashtable getDomainGUID(@Context ContainerRequestContext containerRequestContext,@PathParam("domainName") String domainName)
	{
		// Read as a property of the request context rather than directly as a header, so it is
		// null when no property of that name was stored.
		String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
		// Absent or "all" in any letter case yields null; otherwise the text is parsed, so "12"
		// becomes 12L and non-numeric text throws NumberFormatException before the service is
		// reached.
		Long customerID = ((customerIDStr != null) && (!customerIDStr.equalsIgnoreCase("all"))) ? Long.valueOf(Long.parseLong(customerIDStr)) : null;
		return osdDomainService.getDomainGUID(domainName,customerID);
	}
	
	/**
	 * distinguishedName and searchLevel are optional query values and reach the service as null
	 * when missing.
	 */
	@GET
	@Path("{domainName}/ou-tree")
	@Produces("application/domainOU.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = "domainName", resourceType = "domainName")
	public Map getDomainOUTree(@PathParam("domainName") String domainName,@QueryParam("distinguishedName") String distinguishedName,@QueryParam("searchLevel") Integer searchLevel)
	{
		return osdDomainService.getDomainOUTree(domainName,distinguishedName,searchLevel);
	}
	
	/**
	 * Two validations are grouped in the container because this endpoint takes the domain both by
	 * name and by ID as query parameters, with one annotation keyed to each.
	 */
	@GET
	@Path("credentials")
	@Produces("application/domainCredentials.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	  @OSDValidationContainer({@OSDValidation(checkCustomerRel = true, queryParam = "domainName", resourceType = "domainName"), @OSDValidation(checkCustomerRel = true, queryParam = "domainID", resourceType = "domainId")})
	public Hashtable<String,List<Hashtable>> getDomainCredentials(@Context ContainerRequestContext containerRequestContext,@QueryParam("domainName") String domainName,@QueryParam("domainID") Long domainID)
	{
		// A principal that is not a User throws ClassCastException here; note the service takes
		// the ID before the name, the reverse of this method's parameter order.
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		return osdDomainService.getDomainCredentials(domainID,domainName,user);
	}
	
	@GET
	@Path("{domainName}/computers/{computerName}/check")
	@Produces("application/domainComputerAvailability.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = "domainName", resourceType = "domainName")
	public Map validateDomainComputerName(@PathParam("domainName") String domainName,@PathParam("computerName") String computerName)
	{
		return osdDomainService.validateDomainComputerName(domainName,computerName);
	}
	
	/**
	 * POST rather than GET because the computer names travel in a map body of the domainComputers
	 * media type, the same type the computers listing produces.
	 */
	@POST
	@Path("{domainName}/computers/check")
	@Produces("application/domainComputersAvailability.v1+json")
	@Consumes("application/domainComputers.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = "domainName", resourceType = "domainName")
	public Map validateDomainComputers(@PathParam("domainName") String domainName,Map computersList)
	{
		return osdDomainService.validateDomainComputers(domainName,computersList);
	}
	
}
