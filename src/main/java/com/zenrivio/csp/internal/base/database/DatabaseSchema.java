package com.zenrivio.csp.internal.base.database;

/**
 * Holds the schemas of the csp database.
 */
public class DatabaseSchema {

    /**
     * Array of create statements.
     */
    public static String createStatements[] = {

            "CREATE TABLE tb_environment(env);",

            "CREATE TABLE tb_cspinstrumentation(apiname TEXT, timetaken INT);",

            "CREATE TABLE tb_keystore(app_id TEXT UNIQUE, app_key, shared_key, vendor_id, hash_iterations, secure_padding_length, security_type, security_version);",

            "CREATE TABLE tb_servicediscovery(appid TEXT, routing_params TEXT, sdjson TEXT, ttl TEXT);",

            "CREATE TABLE tb_appid(app_id TEXT UNIQUE,state TEXT, ppMeteringData TEXT);",

            "CREATE TABLE tb_appData(appid TEXT UNIQUE,data TEXT, lastUpdateTime TEXT);",

            "CREATE TABLE tb_deviceinfo(deviceid TEXT, tempid TEXT, ttl TEXT, lastEnrollmentTime TEXT,enrollstatus TEXT);",

            "CREATE TABLE tb_devicenonceinfo(tempid1 TEXT, tempid2 TEXT);",

            "CREATE TABLE tb_devicecallback(appid TEXT,dllpath TEXT);",

            "CREATE TABLE tb_events(appId TEXT, eventType TEXT, sourceId TEXT default \"NULL\" , data TEXT);",

            "CREATE TABLE tb_eventupload(appid TEXT, eventType TEXT, lastUploadTime TEXT);",

            "CREATE TABLE tb_tasks(name TEXT, lastExecution TEXT);",

            "CREATE TABLE tb_policy(appId TEXT, config TEXT, lastRetrievalTime TEXT, params TEXT);",

            "CREATE TABLE tb_channelkeys(appid TEXT, channelsjson TEXT, ttl text);",

            "CREATE TABLE tb_appregistration(appid TEXT, eventid TEXT, channelname TEXT, intent_filter TEXT, methodname TEXT);",

            "CREATE TABLE tb_cdcstore(app_id_svc_name TEXT UNIQUE, svc_data TEXT, action TEXT, init_params TEXT, ttl TEXT, refresh_interval TEXT, protected TEXT);",

            "CREATE TABLE tb_networkinfo(networkid TEXT UNIQUE,gatewaymac TEXT,routermac TEXT,ssid TEXT,type TEXT, lastEnrollmentTime TEXT);",

            "CREATE TABLE tb_cdcapps(appid TEXT ,type TEXT ,params Text,lastRegisteredTime TEXT);",

            "CREATE TABLE tb_cdcnetworkmap(device_mac TEXT,gateway_mac TEXT,ipaddress TEXT,lastseentime TEXT);",

            "CREATE TABLE tb_cdcdevices(mac_address TEXT UNIQUE,mac_type TEXT,bluetooth_name TEXT,category TEXT,device_type TEXT,host_name TEXT,manufacturer TEXT,model TEXT,os TEXT,islocal TEXT,raw_bluetoothcod TEXT,raw_dhcpparameteroptions TEXT,raw_dhcpvendorname TEXT,extendedjson TEXT);",

            "CREATE TABLE tb_cdcproperties(name TEXT UNIQUE,value TEXT,lastupdated TEXT);",

            "CREATE TABLE tb_cdcdiscoverycache(nwid TEXT UNIQUE,deviceid TEXT,json TEXT,ttl TEXT,lastupdatedtime TEXT);",

            "CREATE TABLE tb_cspeventcontext(appid TEXT,eventid TEXT,category TEXT,registrationdata TEXT,passthrudata TEXT);",

            "CREATE TABLE tb_cspeventcache(appid TEXT,eventid TEXT,category TEXT,eventdata TEXT,version TEXT);",

            "CREATE TABLE tb_genericcachestore(app_id_svc_name TEXT UNIQUE, svc_type TEXT, init_params TEXT, svc_data TEXT, ttl TEXT, data_expiry_interval TEXT);",

            "CREATE TABLE tb_messages(cmdunqid TEXT UNIQUE,message TEXT,validitytime TEXT,ackstatus TEXT,sendstatus TEXT);",

            "CREATE TABLE tb_analytics(app_id TEXT, data TEXT);",

            "CREATE TABLE tb_partnervalues(app_id TEXT, name TEXT, value TEXT);",

            "INSERT INTO tb_keystore(app_id,app_key,shared_key,vendor_id,hash_iterations,secure_padding_length,security_type,security_version) "
            + "VALUES('APP_ID_PLACEHOLDER_1', 'APP_KEY_PLACEHOLDER',"
                    + "'SHARED_KEY_PLACEHOLDER','VENDOR_ID_PLACEHOLDER','1000','6','1','V1') ;",

            "INSERT INTO tb_keystore(app_id,app_key,shared_key,vendor_id,hash_iterations,secure_padding_length,security_type,security_version) "
                    + "VALUES('APP_ID_PLACEHOLDER_2', 'APP_KEY_PLACEHOLDER',"
                    + "'SHARED_KEY_PLACEHOLDER','VENDOR_ID_PLACEHOLDER','1000','6','1','V1');"
    };

    /* Query to fetch set of defined tables in the default DB file */
    public static String tableListQuery =

    "SELECT name FROM sqlite_master WHERE type='table'"

    + "AND name != 'android_metadata' "

    + "AND name != 'sqlite_sequence';";
}
