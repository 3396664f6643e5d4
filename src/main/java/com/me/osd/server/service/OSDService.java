package com.me.osd.server.service;

import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.common.DMModuleHandler;
import com.me.devicemanagement.framework.server.components.ComponentUpgrade;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;
import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.me.osd.server.components.BootableMediaComponentUpgrade;
import com.me.osd.server.components.ImageCreatorComponentUpgrade;
import com.me.osd.server.components.MediaDownloadToolComponentUpgrade;
import com.me.osd.server.components.OsdDsComponentUpgrade;
import com.me.osd.server.components.PxeComponentUpgrade;
import com.me.osd.server.components.PxeJarComponentUpgrade;
import com.me.osd.server.jersey.OSDJerseyControllers;
import com.me.osd.server.util.OSDUtil;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDService extends AbstractServiceImpl {

    private Logger logger = Logger.getLogger("OSDLogger");
    /**
     * Every create or start call overwrites this with a fresh reflective instance, so the handler
     * initialized in synchronousCreate is not the one later asked to initiate.
     */
    private static ServiceHandlerAPI handlerObj = null;

    /**
     * The handler class is looked up at runtime, so if it is not on the classpath Class.forName
     * throws and the calling lifecycle method propagates the exception.
     */
    private static String onPremiseHandler = "com.me.osdonpremise.server.service.OSDServiceHandler";
    private static String cloudHandler = "com.me.osdcloud.server.service.OSDServiceHandler";

    public OSDService() {
            logger.log(Level.INFO, "Entering constructor of OSDService");
    }

    @Override
    public void synchronousCreate(DataObject viewDO) throws Exception {
        // Controllers are registered before any edition or license check, so they are added for
        // every deployment type.
        JerseyControllerLoader.getInstance().addControllerClasses(JerseyControllerLoader.FWProvider.EMSAPI, new Supplier[]{OSDJerseyControllers::osdJerseyControllers});
        if (!CustomerInfoUtil.getInstance().isSAS() && !CustomerInfoUtil.getInstance().isMSP() && !LicenseProvider.getGeneralLicenseAPI().isToolsAddonEdition()) {
            logger.log(Level.INFO,"Inside create service of OSDService");
            if (DMModuleHandler.isOSDEnabled()) {
                // This branch runs only when isSAS(), isMSP() and isToolsAddonEdition() are all
                // false and OSD is enabled, and the handler is initialized before the " -i"
                // command runs.
                handlerObj = (ServiceHandlerAPI) Class.forName(onPremiseHandler).newInstance();
                handlerObj.initialize();
                OSDUtil.getInstance().tftpBatCmd(" -i");
            }
        }
    }

    @Override
    public void asynchronousStart() throws Exception {
        // Unlike create, the start paths check neither isMSP() nor OSD enablement, so any setup
        // where isSAS() is false gets the on-premise handler.
        if (!CustomerInfoUtil.getInstance().isSAS()) /*On-premise*/ {
            handlerObj = (ServiceHandlerAPI) Class.forName(onPremiseHandler).newInstance();
            handlerObj.asynchronousInitiate();
        } else /*Cloud*/{
            handlerObj = (ServiceHandlerAPI) Class.forName(cloudHandler).newInstance();
            handlerObj.asynchronousInitiate();
        }
    }

    @Override
    public void synchronousStart() throws Exception {
        if (!CustomerInfoUtil.getInstance().isSAS()) /*On-premise*/ {
            handlerObj = (ServiceHandlerAPI) Class.forName(onPremiseHandler).newInstance();
            handlerObj.synchronousInitiate();
        } else /*Cloud*/ {
            handlerObj = (ServiceHandlerAPI) Class.forName(cloudHandler).newInstance();
            handlerObj.synchronousInitiate();
        }
    }

    @Override
    public void synchronousStop() throws Exception {
        if(!CustomerInfoUtil.getInstance().isMSP()) {
            if(!CustomerInfoUtil.getInstance().isSAS()) {
                logger.log(Level.INFO, "Stopping service OSDService...");
                // This runs whenever isMSP() and isSAS() are both false, even with OSD disabled,
                // and it sits outside the try, so its exceptions escape synchronousStop.
                OSDUtil.getInstance().deleteMSTForAllCustomers();
                if (DMModuleHandler.isOSDEnabled()) {
                    try{
                        // The PXE Windows service is looked up by its display name, and the
                        // boolean result drives both the " -p" command and the stored setting.
                        boolean pxeServiceStatus = OSDUtil.getInstance().checkWindowsServiceState("ManageEngine OS Deployer PXE Server");
                        if(pxeServiceStatus){
                           OSDUtil.getInstance().tftpBatCmd(" -p");
                        }
                        // The setting is written only when the stored value disagrees with what
                        // was observed. For example, a running service (true) with a stored false
                        // sends " -p" and then sets PXE_SERVER_RUNNING_STATE to "true"; true with
                        // true writes nothing.
                        if ( OSDUtil.getInstance().isPXEServerInRunningState() != pxeServiceStatus ) {
                           OSDUtil.getInstance().changeOSDSetting("PXE_SERVER_RUNNING_STATE", String.valueOf(pxeServiceStatus));
                        }
                    }catch(Exception e){
                       logger.log(Level.WARNING, "Exception occured while updating PXE Service status...",e);
                    }
                }
            }
        }
    }

    @Override
    public void synchronousDestroy(){
        destroyOSDService();
    }
    /**
     * This method is public, so it can be called outside the lifecycle callback. It uses the same
     * isMSP()/isSAS() guards as stop and sends " -r" only when OSD is enabled.
     */
    public void destroyOSDService(){
        if(!CustomerInfoUtil.getInstance().isMSP()) {
            if(!CustomerInfoUtil.getInstance().isSAS()) {
                logger.log(Level.INFO, "Destroying service OSDService...");
                if (DMModuleHandler.isOSDEnabled()){
                    OSDUtil.getInstance().tftpBatCmd(" -r");
                }
            }
        }
    }
    
    @Override
    public void handleSystem() {
        // Component upgrade handlers are registered only when isSAS() and isDC() are both true.
        if (CustomerInfoUtil.isSAS() && CustomerInfoUtil.isDC()) {
            registerComponentListener();
        }
    }
    
    @Override
    public void handleOrg() {
        // The DataObject returned by updateServerInfo is passed straight into the JSON update, so
        // the two calls must stay in this order.
        DataObject serverInfoDO = OSDUtil.getInstance().updateServerInfo("OSDServerInfo");
        OSDUtil.getInstance().addOrUpdateServerInfoJSON(serverInfoDO);
    }
    
    private void registerComponentListener(){
        
        // Each of the six named components is registered with its own upgrade handler instance as
        // supporting multiple versions.
        ComponentUpgrade.getInstance().setMultiVersionSupportComponents("Image Creator", new ImageCreatorComponentUpgrade());
        ComponentUpgrade.getInstance().setMultiVersionSupportComponents("OSD - DS Component", new OsdDsComponentUpgrade());
        ComponentUpgrade.getInstance().setMultiVersionSupportComponents("PXE Component", new PxeComponentUpgrade());
        ComponentUpgrade.getInstance().setMultiVersionSupportComponents("PXE Jar", new PxeJarComponentUpgrade());
        ComponentUpgrade.getInstance().setMultiVersionSupportComponents("Bootable Media", new BootableMediaComponentUpgrade());
        ComponentUpgrade.getInstance().setMultiVersionSupportComponents("Media Download Tool", new MediaDownloadToolComponentUpgrade());

    }
}
