// Stand-in for the host server: hands out the framework APIs of this stand-in and creates (once) the classes that host-settings.properties names as api.<KEY>.
package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.api.EvaluatorAPI;
import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.cache.CacheAccessAPI;
import com.me.devicemanagement.framework.server.certificate.CertificateManagerAPI;
import com.me.devicemanagement.framework.server.crypto.CryptoAPI;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;
import com.me.devicemanagement.framework.server.storage.StorageAPI;
import com.me.devicemanagement.framework.server.util.HostSettings;
import com.me.devicemanagement.framework.server.util.UtilAccessAPI;
import com.me.devicemanagement.framework.server.wol.WakeOnLANAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApiFactoryProvider {

    private static final Logger LOGGER = Logger.getLogger(ApiFactoryProvider.class.getName());
    private static final Map<String, Object> IMPL_INSTANCES = new HashMap<>();

    private static final FileAccessAPI FILE_ACCESS_API = new FileAccessAPI();
    private static final CacheAccessAPI CACHE_ACCESS_API = new CacheAccessAPI();
    private static final CryptoAPI CRYPTO_API = new CryptoAPI();
    private static final AuthUtilAccessAPI AUTH_UTIL_ACCESS_API = new AuthUtilAccessAPI();
    private static final UtilAccessAPI UTIL_ACCESS_API = new UtilAccessAPI();
    private static final StorageAPI STORAGE_API = new StorageAPI();
    private static final WakeOnLANAPI WAKE_ON_LAN_API = new WakeOnLANAPI();
    private static final EvaluatorAPI EVALUATOR_API = new EvaluatorAPI();
    private static final CertificateManagerAPI CERTIFICATE_MANAGER_API = new CertificateManagerAPI();

    /**
     * The instance of the class named by api.&lt;key&gt; in the settings, created on first use and
     * kept; null (logged, not kept) when no class is named or it cannot be created.
     */
    public static synchronized Object getImplClassInstance(String key) {
        Object instance = IMPL_INSTANCES.get(key);
        if (instance != null) {
            return instance;
        }
        String className = HostSettings.get("api." + key);
        if (className == null || className.isEmpty()) {
            LOGGER.log(Level.WARNING, "No class is set for api.{0}", key);
            return null;
        }
        try {
            instance = Class.forName(className).getDeclaredConstructor().newInstance();
            IMPL_INSTANCES.put(key, instance);
            return instance;
        } catch (Throwable e) {
            LOGGER.log(Level.WARNING, "Could not create " + className + " for api." + key, e);
            return null;
        }
    }

    public static FileAccessAPI getFileAccessAPI() {
        return FILE_ACCESS_API;
    }

    public static CacheAccessAPI getCacheAccessAPI() {
        return CACHE_ACCESS_API;
    }

    public static CryptoAPI getCryptoAPI() {
        return CRYPTO_API;
    }

    public static AuthUtilAccessAPI getAuthUtilAccessAPI() {
        return AUTH_UTIL_ACCESS_API;
    }

    public static UtilAccessAPI getUtilAccessAPI() {
        return UTIL_ACCESS_API;
    }

    public static SchedulerAPI getSchedulerAPI() {
        return SchedulerAPI.getInstance();
    }

    public static StorageAPI getStorageAPI() {
        return STORAGE_API;
    }

    public static WakeOnLANAPI getWakeOnLANAPI() {
        return WAKE_ON_LAN_API;
    }

    public static EvaluatorAPI getEvaluatorAPI() {
        return EVALUATOR_API;
    }

    public static CertificateManagerAPI getCertificateManagerAPI() {
        return CERTIFICATE_MANAGER_API;
    }
}
