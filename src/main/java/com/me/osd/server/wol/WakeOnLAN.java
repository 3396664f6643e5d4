package com.me.osd.server.wol;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.multicast.MulticastConstants;
import com.me.osd.server.util.OSDConfSanitizer;
import com.me.osd.server.util.OSDMETrackUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WakeOnLAN extends ApiFactoryProvider {
    
    private static WakeOnLAN wakeOnLAN = null;
    private Logger osdWolLogger = Logger.getLogger("OSDWolLogger");
    long socketCloseTime;
    private final String ipAddress = "(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})";          // ipv4
    private final String slashFormat = ipAddress + "/(\\d{1,3})"; // 0/32    
    private final Pattern cidrPattern = Pattern.compile(slashFormat);

    /**
     *  Returns the shared instance of this class, creating it on first use
     * 
     */
    public static synchronized WakeOnLAN getInstance() {
        // Creation happens inside the synchronized method, so concurrent first calls get the same
        // instance.
        if (wakeOnLAN == null) {
            wakeOnLAN = new WakeOnLAN();
        }
        return wakeOnLAN;
    }
    
    /**
     *  Constructor for WakeOnLAN class
     *  Does not start any Wake On LAN process
     */
    public WakeOnLAN() {
        
    }

    /**
     *  Constructor for WakeOnLAN class
     *  Creates object and starts the process of sending Wake On LAN magic packets
     * 
     * @param wakeOnLANDetails Details from where Wake On LAN is invoked
     */
    public WakeOnLAN(WakeOnLANDetails wakeOnLANDetails) {
        try {
             Hashtable<String, String> ipSubnetHash = wakeOnLANDetails.ipSubnetHash;
            HashMap<String, String> macIPHash = wakeOnLANDetails.macIPHash;
             int targetCount = macIPHash.size();
             // The delay must be set before initiateWakeOnLAN, because sendMagicPacket reads it
             // for every packet.
             socketCloseTime = wakeOnLANDetails.socketCloseTimeInMilliSecs;
             initiateWakeOnLAN(ipSubnetHash,  macIPHash);
             //ME Tracking Call - Invoked
             OSDMETrackUtil.getInstance().invokeWOLEnabledTargetMETrackListener(targetCount);
        }
        catch(Exception e){
            osdWolLogger.log(Level.WARNING,"Exception occurred in Wake On LAN : ",e);
        }
    }

    /**
     *  Initializes Wake On LAN
     *  Generates Magic packets and Broadcasts
     * 
     * @param ipSubnetHash Hash containing IP to Subnet mapping.
     *                     This is used to fetch Broadcast address of network and it requires
     *                     subnet mask and CIDR addresses.
     * @param macIPHash Hash containing Mac address to IP mapping.
     * @throws Exception 
     */
    private void initiateWakeOnLAN(Hashtable<String, String> ipSubnetHash,HashMap<String, String> macIPHash) throws Exception{
        try {
            osdWolLogger.log(Level.INFO, "initiateWakeOnLAN - ipSubnetHash : {0} and macIPHash : {1}", new Object[]{ipSubnetHash, macIPHash});
            HashMap<String, ArrayList<Properties>> networkDetailsHash = new HashMap<String, ArrayList<Properties>>();
            // The keys are copied so the loop can skip the "" and "--" placeholders without
            // changing the caller's table.
            HashSet<String> ipList = new HashSet(ipSubnetHash.keySet()); //copy the contents of keyset
            ipList.remove("");
            ipList.remove("--");
            for (String ipAddress : ipList) {
                String subnetMasks = ipSubnetHash.get(ipAddress);
                if (subnetMasks.isEmpty()) {
                    continue;
                }
                try {
                    ArrayList<Properties> networkDetails = new ArrayList<Properties>();
                    networkDetails.add(getNetworkMachineSubnetDetails(ipAddress, subnetMasks));
                    networkDetailsHash.put(ipAddress, networkDetails);
                }
                catch (Exception e){
                    ipSubnetHash.remove(ipAddress);
                    osdWolLogger.log(Level.WARNING,"Exception occurred in initiateWakeOnLAN : ",e);
                }
            }
            // The local host's entries are added after the per-IP ones and use its own address as
            // the key, so a target with the same IP has its entry replaced.
            getLocalMachineSubnetDetails(networkDetailsHash);
            initiateBroadcast(networkDetailsHash, macIPHash, ipSubnetHash);
        }
        catch (Exception e){
            osdWolLogger.log(Level.WARNING,"Exception occurred in initiateWakeOnLAN : ",e);
            throw e;
        }
    }

    /**
     *  fetches details like network address, net mask address, other subnet details
     * 
     * @param networkMachineIP IP address of the network machine
     * @param subnetMaskIP Subnet mask applicable for the network machine
     * @return fetched properties containing network details
     * @throws Exception 
     */
    private Properties getNetworkMachineSubnetDetails(String networkMachineIP, String subnetMaskIP) throws Exception {
        try {
            osdWolLogger.log(Level.INFO, "getNetworkMachineSubnetDetails - networkMachineIP : {0} and subnetMaskIP : {1}", new Object[]{networkMachineIP, subnetMaskIP});
            InetAddress subnetMaskAddress = Inet4Address.getByName(subnetMaskIP);
            int nwPrefixLength = convertNetMaskToCIDR(subnetMaskAddress);
            String cidrAddress = networkMachineIP + "/" + nwPrefixLength;
            Properties networkDetails = getNetworkDetails(cidrAddress);
            if (networkDetails == null) {
                throw new IllegalArgumentException("Invalid IP address provided...");
            }
            return networkDetails;
        } 
        catch (Exception e) {
            throw e;
        }
    }

    /**
     *  fetches Network detail of local machine using interface address
     *  fetches details like network address, net mask address, other subnet details
     * 
     * @param networkDetailsHash Hashmap to store details for final broadcast
     * @throws Exception 
     */
    private void getLocalMachineSubnetDetails(HashMap<String, ArrayList<Properties>> networkDetailsHash) throws Exception {
        try {
            osdWolLogger.log(Level.INFO, "getLocalMachineSubnetDetails - networkDetailsHash : {0} ", new Object[]{networkDetailsHash});
            ArrayList<Properties> localMachineNetworkProperties = new ArrayList<Properties>();
            InetAddress localHost = Inet4Address.getLocalHost();
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(localHost);

            // Only IPv4 interface addresses match cidrPattern, so IPv6 entries are skipped and the
            // list for the local host may end up empty.
            for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                String cidrAddress = getCIDRAddress(address);
                Matcher matcher = cidrPattern.matcher(cidrAddress);
                if (cidrAddress != null && matcher.matches()) {
                    Properties networkProperties = getNetworkDetails(cidrAddress);
                    localMachineNetworkProperties.add(networkProperties);
                }
            }
            // The key is the host address of getLocalHost, and this entry supplies the local mask
            // read by dcAgentDetails.
            networkDetailsHash.put(localHost.getHostAddress(), localMachineNetworkProperties);
        } catch (Exception e) {
            osdWolLogger.log(Level.WARNING, "Exception occurred while fetching Network Details for localhost : ", e);
            throw e;
        }
    }

    /**
     *  builds the CIDR address of an interface address from its IP and network prefix length
     * 
     * @param address interface address containing machine details
     * @return CIDR address like 127.0.0.1/32
     * @throws Exception 
     */
    private String getCIDRAddress(InterfaceAddress address) throws Exception {
        try {
            // toString gives "hostname/address"; only the slash is removed, so this yields a bare
            // address only when the host name part is empty.
            String ipAddress = address.getAddress().toString().replace("/", "");
            int nwPrefixLength = address.getNetworkPrefixLength();
            return ipAddress + "/" + nwPrefixLength;
        } 
        catch (Exception e) {
            osdWolLogger.log(Level.WARNING,"Exception occurred in getCIDRAddress : ",e);
            throw e;
        }
    }

    /**
     *  Converts subnet mask to CIDR prefix length based on number of Netmask bits
     * 
     * @param netMaskAddress Subnet mask address
     * @return network prefix length like 24 for 255.255.255.0
     * @throws Exception 
     */
    private int convertNetMaskToCIDR(InetAddress netMaskAddress) throws Exception {
        try {
            // getAddress returns 4 bytes for an IPv4 mask, so the result lies between 0 and 32.
            byte[] netMaskBytes = netMaskAddress.getAddress();
            int cidr = 0;
            boolean zero = false;
            for (byte b : netMaskBytes) {
                int mask = 0x80;
                for (int i = 0; i < 8; i++) {
                    int result = b & mask;
                    if (result == 0) {
                        zero = true;
                    } 
                    else if (zero) {
                        throw new IllegalArgumentException("Invalid Subnet Mask provided...");
                    } 
                    else {
                        cidr++;
                    }
                    mask >>>= 1;
                }
            }
            return cidr;
        } 
        catch (Exception e) {
            osdWolLogger.log(Level.WARNING, "Exception occurred in convertNetMaskToCIDR for subnet mask {0} : {1}", new Object[]{netMaskAddress.getHostAddress(),e});
            throw e;
        }
    }

    /**
     *  fetches all details like net mask, network address, broadcast address, 
     *  low address, high address from CIDR address
     * 
     * @param cidrAddress CIDR address like 10.35.51.0/25 (CIDR format)
     * @return properties containing the fetched details
     */
    private Properties getNetworkDetails(String cidrAddress){
        Properties networkProperties = new Properties();
        try {
            WOLSubnetUtils subnetUtils = new WOLSubnetUtils(cidrAddress);
            networkProperties.put("NET_MASK", subnetUtils.getInfo().getNetmask());
            networkProperties.put("ADDRESS", subnetUtils.getInfo().getAddress());
            networkProperties.put("BROADCAST_ADDRESS", subnetUtils.getInfo().getBroadcastAddress());
            networkProperties.put("NETWORK_ADDRESS", subnetUtils.getInfo().getNetworkAddress());
            networkProperties.put("LOW_ADDRESS", subnetUtils.getInfo().getLowAddress());
            networkProperties.put("HIGH_ADDRESS", subnetUtils.getInfo().getHighAddress());
            return networkProperties;
        } 
        catch (Exception e) {
            osdWolLogger.log(Level.WARNING, "Exception occurred in getNetworkDetails for subnet mask {0} : {1}", new Object[]{cidrAddress, e});
            // Returns null rather than throwing; getNetworkMachineSubnetDetails turns that into an
            // exception, so the target's subnet details are left out.
            return null;
        }
    }

    /**
     *  returns a Set of subnet details that are available in a collection of network details
     * 
     * @param networkDetailsHash containing details of subnet like network address, net mask address etc.
     * @param subnetDetailKey key of the value to be fetched from the collection
     * @return set of subnet details
     * @throws Exception 
     */
    private HashSet<String> getSubnetDetails(HashMap<String, ArrayList<Properties>> networkDetailsHash, String subnetDetailKey) throws Exception {
        try {
            HashSet<String> subnetDetailsList = new HashSet<String>();
            // Values are copied into a list so they can be walked by index; keys play no part, so
            // equal details from different IPs show up once.
            ArrayList<ArrayList<Properties>> allSubnetDetails = new ArrayList(networkDetailsHash.values());
            for (int i = 0; i < allSubnetDetails.size(); i++) {
                ArrayList<Properties> subnetDetails = allSubnetDetails.get(i);
                for (Properties subnetProperties : subnetDetails) {
                    // toString runs before the null check, so a missing key throws here instead of
                    // being skipped.
                    String subnetDetail = subnetProperties.get(subnetDetailKey).toString();
                    if (subnetDetail != null && !subnetDetail.isEmpty()) {
                        subnetDetailsList.add(subnetDetail);
                    }
                }
            }
            return subnetDetailsList;
        } 
        catch (Exception e) {
            osdWolLogger.log(Level.WARNING, "Exception occurred in getSubnetDetails for {0} : {1}", new Object[]{subnetDetailKey,e});
            throw e;
        }
    }

    /**
     *  Starts broadcasting in local machine or using dc agent
     *  Decides whether broadcasting is to be done in dc agent or locally
     * 
     * @param networkDetailsHash Hashmap containing details for broadcasting to fetch the broadcast
     * Id's of network
     * @param macIPHash Hash containing mac address to ip mapping.
     * @param ipSubnetHash Hash containing ip to subnet mapping
     * @throws Exception 
     */
    private void initiateBroadcast(HashMap<String, ArrayList<Properties>> networkDetailsHash,HashMap<String, String> macIPHash, Hashtable<String, String> ipSubnetHash) throws Exception{
        try{
            osdWolLogger.log(Level.INFO, "Initiating Broadcast for mac address : {0} and networkDetailsHash : {1}", new Object[]{macIPHash, networkDetailsHash});
            InetAddress localbroadcastId = getBroadcastIdFromLocalMachine();
            boolean broadcastAcrossAllSubnet;
            // Outside the DC setup every MAC is broadcast on the local subnet and the subnet split
            // is skipped.
            if(!CustomerInfoUtil.isDC()){
                ArrayList<String> localMac = new ArrayList<String>();
                for (String macKey : macIPHash.keySet()) {
                    localMac.add(macKey);
                }
                generateMagicPacketAndBroadcast(localbroadcastId,localMac);
                return;
            }
            HashMap<String,HashMap>macAddressesList = getLocalAndDifferentSubnetMacAddresses(networkDetailsHash,macIPHash,localbroadcastId.toString(), ipSubnetHash);
            ArrayList<String> localMacAddresses = new ArrayList<String>(macAddressesList.get("LOCAL_MAC_ADDRESS_LIST").keySet());
            HashMap<String,ArrayList<Properties>> diffSubnetIpList= macAddressesList.get("DIFFERENT_SUBNET_IP_LIST");
            // The flag is read before the local broadcast, so a failed lookup only turns off the
            // extra agent call and never stops the local packets.
            broadcastAcrossAllSubnet = broadcastAcrossAllMacAddress();
            generateMagicPacketAndBroadcast(localbroadcastId,localMacAddresses);
            if(CustomerInfoUtil.isDC() && diffSubnetIpList.size()>0){
                HashMap<String,String> dcAgentResponse =  ApiFactoryProvider.getWakeOnLANAPI().triggerWOLFromDCAgent(diffSubnetIpList);
                osdWolLogger.log(Level.INFO, "Response from DC agents for different subnetDetails "+dcAgentResponse.toString());
                
            }
            // When the flag is set, the MACs already woken locally are also handed to the agents,
            // so each of those targets may get packets from both paths.
            if(broadcastAcrossAllSubnet){
                HashSet<String>onlyMacAddresses = new HashSet<String>(localMacAddresses);
                HashMap<String,String> dcAgentResponse =  ApiFactoryProvider.getWakeOnLANAPI().triggerWOLFromDCAgent(onlyMacAddresses);
                osdWolLogger.log(Level.INFO, "Response from DC agents for Only MAC Address provided targets "+dcAgentResponse.toString());
            }
        }
        catch(Exception e){
            osdWolLogger.log(Level.WARNING,"Exception occurred in initiateBroadcast : ",e);
            throw e;
        }
    }

    /**
     *  returns two hashmap containing seperate list of mac addresses with same subnet 
     *  and mac addresses with different subnet
     * 
     * @param networkDetailsHash network details keyed by ip address
     * @param macIPHash mac address to ip mapping
     * @param serverBroadcastAddress broadcast address of the local machine
     * @param ipSubnetHash ip to subnet mapping
     * @return Hashmap containing seperate list of mac addresses
     */
    private HashMap<String, HashMap> getLocalAndDifferentSubnetMacAddresses(HashMap<String, ArrayList<Properties>> networkDetailsHash,
            HashMap<String, String> macIPHash, String serverBroadcastAddress,Hashtable<String, String> ipSubnetHash){
        HashMap<String,String>localMacAddressList = new HashMap<String,String>();
        HashMap<String, ArrayList<Properties>>diffSubnetIpList =  new HashMap<String,ArrayList<Properties>>();
        
        HashMap<String, HashMap>macAddress = new HashMap<String, HashMap>(); 
        
        HashSet<String>macList = new HashSet<String>(macIPHash.keySet());
        // InetAddress.toString gives "hostname/address" or "/address"; dropping the slash leaves
        // the bare address only when the host name part is empty.
        serverBroadcastAddress = serverBroadcastAddress.replace("/", ""); 
        for (String macAdd : macList) {
            String ip = macIPHash.get(macAdd);
            // A MAC whose IP is not a key of ipSubnetHash goes into neither list, so no packet is
            // sent for it on this path.
            if(ipSubnetHash.containsKey(ip)){
                String subnet = ipSubnetHash.get(ip);
                // A MAC counts as being on another subnet only when its IP has a non-empty mask
                // and its subnet broadcast address differs from the server's; every other MAC
                // whose IP is in ipSubnetHash is woken from this machine.
                if (!ip.equals("--") && !ip.equals("")  && !subnet.isEmpty() && !serverBroadcastAddress.equals(networkDetailsHash.get(ip).get(0).getProperty("BROADCAST_ADDRESS"))) {
                    diffSubnetIpList.put(macAdd, networkDetailsHash.get(ip));
                } else {
                    localMacAddressList.put(macAdd, ip);
                }
            }
        }
        macAddress.put("LOCAL_MAC_ADDRESS_LIST", localMacAddressList);
        macAddress.put("DIFFERENT_SUBNET_IP_LIST", diffSubnetIpList);
        return macAddress;
    }

    /**
     *  returns InetAddress of boradcast id from local machine
     * 
     * @return InetAddress containing brodcast address
     */
    private InetAddress getBroadcastIdFromLocalMachine() {
        try {
            // A WOL_BROADCAST_IP set in the OSD settings file is used in place of the local interface's broadcast address.
            String configuredBroadcast = new OSDConfSanitizer(MulticastConstants.OSD_SETTINGS_CONF_FILE_PATH).getValue("WOL_BROADCAST_IP", "").trim();
            if (!configuredBroadcast.isEmpty()) {
                return InetAddress.getByName(configuredBroadcast);
            }
            InetAddress localHost = Inet4Address.getLocalHost();
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(localHost);
            // The first interface address with a broadcast address wins; IPv6 addresses have none
            // and are passed over.
            for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                InetAddress broadcast = address.getBroadcast();
                if (broadcast != null) {
                    return broadcast;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null is returned when lookup fails or no IPv4 broadcast exists; packets built with a
        // null address then fail when sent.
        return null;
    }

    /**
     *  generates magic packet and broadcast in given id
     * 
     * @param broadcastId Broadcast address of network where broadcasting is to be done
     * @param macAdds list containing mac addresses to be woken up by magic packet
     * @throws Exception 
     */
    private void generateMagicPacketAndBroadcast(InetAddress broadcastId, List<String> macAdds) throws Exception {
        byte[] macBytes;
        byte[] bytes;
        for (Object macAdd : macAdds) {
            osdWolLogger.log(Level.INFO, "Generating Magic packets for mac address : {0} ", new Object[]{macAdd});
            macBytes = getBytesForMAC((String) macAdd);
            // Magic packet layout: 6 bytes of 0xFF, then the 6-byte MAC repeated 16 times, so 6 +
            // 16 * 6 = 102 bytes for every valid MAC.
            bytes = new byte[6 + 16 * macBytes.length];
            for (int i = 0; i < 6; i++) {
                bytes[i] = (byte) 0xff;
            }
            // The step equals the MAC length, so the 16 copies sit back to back from offset 6 and
            // fill the array exactly to its end.
            for (int i = 6; i < bytes.length; i += macBytes.length) {
                System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
            }
            sendMagicPacket(bytes, broadcastId);
        }
    }

    /**
     *  Send magic packet across the whole subnet
     * 
     * @param magicBytes Magic packet in bytes
     * @param broadcastId Broadcast address of network where magic packet is to be broadcasted
     * @throws Exception 
     */
    private void sendMagicPacket(byte[] magicBytes, InetAddress broadcastId) throws Exception {
        // UDP port 9 is the discard port, commonly used for Wake-on-LAN.
        DatagramPacket packet = new DatagramPacket(magicBytes, magicBytes.length, broadcastId, 9);
        DatagramSocket socket;
        // Nearly all LAN hardware supports a "magic packet" for waking up sleeping or hibernating devices by detecting a specific packet containing the MAC address.
        for (int i = 0; i < 2; i++) { // sent twice in case a datagram is not transmitted
            socket = new DatagramSocket();
            socket.send(packet);
            // The delay blocks the calling thread, so each MAC costs at least twice
            // socketCloseTime.
            Thread.sleep(socketCloseTime);
            socket.close();
        }
    }

    /**
     * converts the Mac address provided into bytes
     * @param macAddress Mac address to be converted 
     * @return mac address in bytes
     * @throws Exception 
     */
    private byte[] getBytesForMAC(String macAddress) throws Exception {
        byte[] bytes = new byte[6];
        // Accepts colon or dash separators, as in 00-1A-2B-3C-4D-5E, and requires exactly six
        // groups.
        String[] hex = macAddress.split("(\\:|\\-)");
        if (hex.length != 6) {
            throw new IllegalArgumentException("Invalid MAC address.");
        }
        try {
            for (int i = 0; i < 6; i++) {
                // Values are parsed in base 16; anything over FF is cut down to its low byte by
                // the cast.
                bytes[i] = (byte) Integer.parseInt(hex[i], 16);
            }
        } 
        catch (NumberFormatException e) {
            osdWolLogger.log(Level.WARNING, "Exception occurred in generating MAC Bytes for MAC {0} : {1}", new Object[]{macAddress,e});
            throw new IllegalArgumentException("Invalid hex digit in MAC address.");
        }
        return bytes;
    }
    
    public boolean broadcastAcrossAllMacAddress(){
        boolean isMultiBroadcast = false;
        try {
            Criteria paramCrit = new Criteria(Column.getColumn("OSDParams", "PARAM_NAME"), "BROADCAST_ACROSS_ALL_SUBNET", QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("OSDParams", paramCrit);
            if (!dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows("OSDParams");
                 // When several rows match, the value of the last one is used.
                 while (iterator.hasNext()) {
                     Row row = iterator.next();          
                     // Boolean.parseBoolean gives true only for "true" in any case; any other text
                     // means false.
                     isMultiBroadcast = Boolean.parseBoolean(row.get("PARAM_VALUE").toString());
                 }
            }
        }
        catch (Exception e) {
            osdWolLogger.log(Level.SEVERE, "Exception in fetching broadcast details:",e);
        }
        return isMultiBroadcast;
    }

    public HashMap<String, ArrayList<HashMap<String,String>>> dcAgentDetails() throws Exception {
        HashMap<String, String> ipSubnetHash;
         if (CustomerInfoUtil.isDC()) {
          ipSubnetHash= ApiFactoryProvider.getWakeOnLANAPI().getDCAgentDetails();
         } else {
             ipSubnetHash = new HashMap<String, String>();
         }
          String localhost = InetAddress.getLocalHost().getHostAddress();
          HashMap<String, ArrayList<Properties>> localNetworkDetailsHash = new HashMap<String, ArrayList<Properties>>();
          getLocalMachineSubnetDetails(localNetworkDetailsHash);
          String localSubnetMask = getSubnetDetails(localNetworkDetailsHash, "NET_MASK").toString().replaceAll("\\[", "").replaceAll("]", "").trim();
          // The local host is added with the agent entries, so its subnet range is reported too.
          ipSubnetHash.put(localhost, localSubnetMask);
          HashMap<String, ArrayList<HashMap<String,String>>> subnetDetails = new HashMap<String, ArrayList<HashMap<String,String>>>();
         try {
                for (Map.Entry<String, String> entry : ipSubnetHash.entrySet()) {
                    String subnetMask = entry.getValue();
                    String ip = entry.getKey();
                    Properties networkDetails = getNetworkMachineSubnetDetails(ip,subnetMask);
                    HashMap<String, String> agentDetails = new HashMap<String, String>();
                    agentDetails.put("LOW_ADDRESS", networkDetails.getProperty("LOW_ADDRESS"));
                    agentDetails.put("HIGH_ADDRESS", networkDetails.getProperty("HIGH_ADDRESS"));
                    agentDetails.put("NET_MASK", subnetMask);
                    ArrayList<HashMap<String, String>> dcAgentValues = new ArrayList<HashMap<String, String>>();
                    // Results are grouped by subnet mask, so agents with the same mask on
                    // different networks share one list.
                    if(!subnetDetails.containsKey(subnetMask)){
                        dcAgentValues.add(agentDetails);
                    }else{
                        dcAgentValues = subnetDetails.get(subnetMask);
                        dcAgentValues.add(agentDetails);
                    }
                    subnetDetails.put(subnetMask, dcAgentValues);
                 }
             
         }catch (Exception e) {
            osdWolLogger.log(Level.INFO, "Exception in adding network details for live resource ",e);
        }
          return subnetDetails;
    }
}
