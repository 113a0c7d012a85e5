package com.zenrivio.batteryadvisor.cdw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.batteryoptimizer.ga.AnalyticsEvent;
import com.zenrivio.batteryoptimizer.ga.GATracker;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.diagnostic.DiagnosticReporter;
import com.zenrivio.network.CommonHttpClient;
import com.zenrivio.settings.DeviceInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

/**
 * Process-wide singleton that batches info from registered sources and posts it on a daily-style
 * timer.
 */
public class InstrumentationManager {

	private static InstrumentationManager instance = null;
	private Context context = null;
	private ArrayList< InstrumentationSource > sources = null;	
	
	private InstrumentationSystemInfo systemInfo = null;
	
	private String deviceId = null;
	
	/**
	 * Overwritten by setUrl() when configured through InstrumentationComponent.
	 */
	private String instrumentUrl = "http://instrumentation-queue.example";	
    private static String TAG = "INSTR_MGR";	
	
	private Timer timer;
    private TimerTask sendTask ;

    // send task time interval, in milliseconds
    private long intervalMillis = 86400000;
    // first send time of a day
    private long sendTimeOfDay = 0;
    // randomized offset added to sendTimeOfDay, in milliseconds
    private long randomOffset = 0;

	private InstrumentationManager(Context context) {
		this.context = context.getApplicationContext();
		sources = new ArrayList< InstrumentationSource >();	
	}
	
	/** singleton
	 */
	public static InstrumentationManager getInstance(Context context) {
		
		// Returns null rather than throwing when no context is given; callers must handle it.
		if (context == null) {
			return null;
		}
		
		// Unsynchronized lazy creation, so first calls must come from a single thread.
		if (instance == null) {
			instance = new InstrumentationManager(context);
		}
		
		return instance;
	}
	
	/**
	 * Each call makes a new Timer and registers another receiver without removing earlier ones.
	 */
	public void start() {
		// create a new timer for the periodic send task
        timer = new Timer();
        scheduleNextSend();
        // listen to the change of system time and time zone
        TimeChangeReceiver receiver = new TimeChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        context.registerReceiver(receiver, filter);
	}

    /** reschedule the next send task with the new interval or time of day. */
    private void scheduleNextSend() {
        // The old task is cancelled so only one periodic send is scheduled at a time.
        if (sendTask != null) {
            try {
                sendTask.cancel();
            } catch (Exception e) {
                DebugLog.debugThrowable(TAG, "Error", e);
            }
            sendTask = null;
        }
        // Before start() there is no timer, so setters only record values.
        if (timer != null){
            sendTask = new TimerTask() {
                @Override
                public void run() {
                    sendIfReady();
                    sendHeartbeat();
                }
            };
            // delay time before first send.
            long delayTime = 0;
            // Zero time of day means send soon; otherwise wait until that UTC time of day.
            if (sendTimeOfDay != 0) {
                Date now = new Date();
                long timeToday = now.getTime();
                // Time of day is taken in UTC, matching how the start time was reduced.
                timeToday = System.currentTimeMillis() % (24l * 3600 * 1000);
                delayTime = sendTimeOfDay - timeToday;
            }
            if (delayTime < 0) {
                // A time already passed today moves to tomorrow, e.g. target 3600000, now 7200000
                // gives 82800000.
                delayTime = delayTime + 24l * 3600 * 1000;
            }
            // A floor of two minutes keeps the first send from firing at once after startup or a
            // clock change.
            if (delayTime <= 120l * 1000){
                delayTime = 120l * 1000;
            }
            DebugLog.debug(TAG, "Next send in " + delayTime/(3600l*1000) + " Hours " + ((delayTime % (3600l*1000))/(60l*1000))+ " Minutes " + ((delayTime % (60l*1000))/(1000)) + " Seconds" );
            try {
                // Fixed-delay repeat: later sends drift by how long each run takes.
                timer.schedule(sendTask, delayTime, intervalMillis);
            } catch (Exception e) {
                DebugLog.debugThrowable(TAG, "Error", e);
            }
        }
    }
    
    private String getDeviceId() {
    	if(deviceId == null) {
            deviceId = DeviceInfo.getString(context, "device_id");
    	}
    	return deviceId;
    }
    
    private String getMachineId() {
    	// Placeholder used when no device id is available.
    	String mid = "{00000000-0000-0000-0000-0000000000000}";
    	String deviceId = getDeviceId();
    	
    	if(deviceId != null && deviceId.length() != 0) {
    		// Name-based UUID makes the machine id stable for the same device id.
    		UUID uuid = UUID.nameUUIDFromBytes(deviceId.getBytes());
    		if(uuid != null) {
    			mid = uuid.toString();
    		}
    	}
    	DebugLog.debug(TAG, "MID = " + mid);
    	return mid;
    }
	
	public void setUrl(String url) {
		this.instrumentUrl = url;
	}
	
	public void setIntervalMillis(long intervalMillis) {
		this.intervalMillis = intervalMillis;
	}
	
	public void setSendTimeOfDay(long timeOfDay) {
		this.sendTimeOfDay = timeOfDay;
		// The offset is added to the value just set; calling setRandomOffset afterwards adds a
		// second offset on top.
		applyRandomOffset();
        scheduleNextSend();
	}

	public void setRandomOffset(long offset) {
		this.randomOffset = offset;
		applyRandomOffset();
        scheduleNextSend();
	}
	
	private void applyRandomOffset(){
		if (this.randomOffset != 0){
			//random
			long total = new Random(System.currentTimeMillis()).nextLong();
		    if (total < 0) {
		  	   // Long.MIN_VALUE stays negative after negation, which would make the remainder
		  	   // below negative.
		  	   total = 0 - total;
		    }
            long rand = total % this.randomOffset;
            // Wrapped modulo a day, e.g. 86000000 plus 1000000 becomes 600000.
            this.sendTimeOfDay = (this.sendTimeOfDay + rand) % (24l * 3600 * 1000);
		}
	}
	
	public void addSource(InstrumentationSource source) {
		if (sources != null) {
			// A source added twice is kept once, comparing by equals().
			if (!sources.contains(source)) {
				sources.add(source);
			}
		}
	}
	
	public void sendIfReady() {
		// One source wanting to send causes all sources to be included in the batch.
		if (shouldSend()) {
			String xml = buildXml();
			postXml(xml);
		}
	}
	
	private void postXml(String xml) {
		DebugLog.debug(TAG, "mInstrumentationUrl:" + instrumentUrl);
		DebugLog.debug(TAG, "Send XML:" + xml);

		CommonHttpClient client = null;
		try {
			client = new CommonHttpClient(context);
			// Body encoded with the "UNICODE" charset name, not UTF-8.
			StringEntity entity = new StringEntity(xml.toString(), "UNICODE");

			HttpPost request = new HttpPost();
			request.setURI(new URI(instrumentUrl));
			request.setEntity(entity);
			request.addHeader("Accept", "application/xml");
			request.addHeader(HTTP.CONTENT_TYPE, "application/xml");
			try {
				DiagnosticReporter diagnosticReporter = DiagnosticReporter.getInstance(context);
				long contentLen = request.getEntity().getContentLength();
				diagnosticReporter.dumpNetwork(contentLen);
				diagnosticReporter.dumpNetworkByType(3, contentLen);
			} catch (Exception e) {
				// diagnostics failures do not stop the upload
			}
			
			HttpResponse response = client.execute(request);
			DebugLog.debug(TAG, "http result =" + response.getStatusLine().getStatusCode());
			// Only HTTP 200 counts as delivered; other statuses and exceptions leave sources
			// unnotified.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				DebugLog.debug(TAG, "Send Instruemntataion info successfully");
				notifySent();
			}
		} catch (Exception e) {
			DebugLog.debugThrowable(TAG, "Error", e);
		} finally{
            if (client != null){
                // Released even on failure so the connection is not leaked.
                client.release();
            }
        }
	}
	
	private void notifySent() {
		if (sources != null) {
			for (InstrumentationSource source : sources) {
				source.onSent();
			}
		}
	}
	
	private String buildXml() {
		String xml = "<instrumentation ";
		
		xml += InstrumentationInfo.attribute("mid", getMachineId());
		xml += InstrumentationInfo.attribute("hardware_id", getDeviceId());
		xml += InstrumentationInfo.attribute("ModelIdentifier", android.os.Build.MODEL);
		xml += InstrumentationInfo.attribute("instru_source", "mobile");
		
		xml += ">\r\n";
		
		xml += buildSystemInfoXml();
		
		xml += buildAppsXml();
		
		xml += "</instrumentation>\r\n";
		
		return xml;
	}
	
	private String buildSystemInfoXml() {
    	String systemInfoXml = "";
    	// System info is captured once and then reused, so later network or country changes are
    	// not reflected.
    	if (systemInfo == null) {
            systemInfo = new InstrumentationSystemInfo(context);
    	}
    	
    	if (systemInfo != null) {
    		systemInfoXml = systemInfo.toXml(true);
    	}
    	return systemInfoXml;
	}

	private String buildAppsXml() {
		String appsXml = "<apps>\r\n";
		if (sources != null) {
			for(InstrumentationSource source : sources) {
				Collection<InstrumentationInfo> infos = source.getInstrumentationInfos();
				// A source must not return null here; that would throw and skip the whole send.
				for(InstrumentationInfo info : infos){
					appsXml += info.toXml(false);
				}
			}
		}
		appsXml += "</apps>\r\n";
		
		return appsXml;
	}

	private boolean shouldSend() {
		if (sources != null) {
			for(InstrumentationSource info : sources) {
				if (info.shouldSend()) {
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Convert From 2 letter country code to 2 letter cdw country code
     */
    public static synchronized String getCountryCode(String country_2_ltr) {
        // Lazy fill; initCountryCodes() is synchronized and checks again, so concurrent first
        // calls build the map once.
        if (countryCodeMap == null) {
            initCountryCodes();
        }
        if (countryCodeMap != null) {
            // Upper-casing lets lower-case locale codes match; an unmapped code returns null.
            country_2_ltr = country_2_ltr.toUpperCase();
            String ret = countryCodeMap.get(country_2_ltr);
            return ret;
        }
        return null;
    }

    /** Sends the heartbeat event to Google Analytics. */
    public void sendHeartbeat() {
        if (context != null) {
            // Run from the timer thread after each send attempt, whether or not anything was
            // posted.
            Context appContext = context.getApplicationContext();
            AnalyticsEvent openEvent = new AnalyticsEvent();
            openEvent.setEvent(appContext.getString(R.string.ga_unique_id_heartbeat_app_on_device));
            openEvent.setCategory(appContext.getString(R.string.ga_category_heartbeat));
            openEvent.setAction(appContext.getString(R.string.ga_action_app_still_on_device));
            openEvent.setInteractive(false);
            GATracker.track(appContext, openEvent);
        }
    }

    /** Receiver that detects the change of system time and time zone */
    private class TimeChangeReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context contx, Intent intent) {
            // Fires on clock or time zone change so the next send follows the new wall time.
            scheduleNextSend();
       }
    }

    private static HashMap<String, String> countryCodeMap = null;

    /**
     * Maps ISO two-letter codes to a different two-letter scheme, so many values differ from their
     * keys.
     */
    public static synchronized void initCountryCodes() {
        if (countryCodeMap == null) {
            countryCodeMap = new HashMap<String, String>();
            countryCodeMap.put("AW", "AA"); // Aruba
            countryCodeMap.put("AG", "AC"); // Antigua and Barbuda
            countryCodeMap.put("AE", "AE"); // United Arab Emirates
            countryCodeMap.put("AF", "AF"); // Afghanistan
            countryCodeMap.put("DZ", "AG"); // Algeria
            countryCodeMap.put("AZ", "AJ"); // Azerbaijan
            countryCodeMap.put("AL", "AL"); // Albania
            countryCodeMap.put("AM", "AM"); // Armenia
            countryCodeMap.put("AD", "AN"); // Andorra
            countryCodeMap.put("AO", "AO"); // Angola
            countryCodeMap.put("AS", "AQ"); // American Samoa
            countryCodeMap.put("AR", "AR"); // Argentina
            countryCodeMap.put("AU", "AS"); // Australia
            countryCodeMap.put("AT", "AU"); // Austria
            countryCodeMap.put("AI", "AV"); // Anguilla
            countryCodeMap.put("AQ", "AY"); // Antarctica
            countryCodeMap.put("BH", "BA"); // Bahrain
            countryCodeMap.put("BB", "BB"); // Barbados
            countryCodeMap.put("BW", "BC"); // Botswana
            countryCodeMap.put("BM", "BD"); // Bermuda
            countryCodeMap.put("BE", "BE"); // Belgium
            countryCodeMap.put("BS", "BF"); // Bahamas
            countryCodeMap.put("BD", "BG"); // Bangladesh
            countryCodeMap.put("BZ", "BH"); // Belize
            countryCodeMap.put("BA", "BK"); // Bosnia and Herzegovina
            countryCodeMap.put("BO", "BL"); // Bolivia
            countryCodeMap.put("MM", "BM"); // Myanmar
            countryCodeMap.put("BJ", "BN"); // Benin
            countryCodeMap.put("BY", "BO"); // Belarus
            countryCodeMap.put("SB", "BP"); // Solomon Islands
            countryCodeMap.put("BR", "BR"); // Brazil
            countryCodeMap.put("BT", "BT"); // Bhutan
            countryCodeMap.put("BG", "BU"); // Bulgaria
            countryCodeMap.put("BV", "BV"); // Bouvet Island
            countryCodeMap.put("BN", "BX"); // Brunei Darussalam
            countryCodeMap.put("BI", "BY"); // Burundi
            countryCodeMap.put("CA", "CA"); // Canada
            countryCodeMap.put("KH", "CB"); // Cambodia
            countryCodeMap.put("TD", "CD"); // Chad
            countryCodeMap.put("LK", "CE"); // Sri Lanka
            countryCodeMap.put("CG", "CF"); // Congo (Brazzaville) [Republic of the Congo]
            countryCodeMap.put("CD", "CG"); // Congo, Democratic Republic of the [Formerly Zaire]
            countryCodeMap.put("CN", "CH"); // China
            countryCodeMap.put("CL", "CI"); // Chile
            countryCodeMap.put("KY", "CJ"); // Cayman Islands
            countryCodeMap.put("CC", "CK"); // Cocos (Keeling) Islands
            countryCodeMap.put("CM", "CM"); // Cameroon
            countryCodeMap.put("KM", "CN"); // Comoros
            countryCodeMap.put("CO", "CO"); // Colombia
            countryCodeMap.put("MP", "CQ"); // Northern Mariana Islands
            countryCodeMap.put("CR", "CS"); // Costa Rica
            countryCodeMap.put("CF", "CT"); // Central African Republic
            countryCodeMap.put("CU", "CU"); // Cuba
            countryCodeMap.put("CV", "CV"); // Cape Verde
            countryCodeMap.put("CK", "CW"); // Cook Islands
            countryCodeMap.put("CY", "CY"); // Cyprus
            countryCodeMap.put("DK", "DA"); // Denmark
            countryCodeMap.put("DJ", "DJ"); // Djibouti
            countryCodeMap.put("DM", "DO"); // Dominica
            countryCodeMap.put("UM", "DQ"); // United States Minor Outlying Islands
            countryCodeMap.put("DO", "DR"); // Dominican Republic
            countryCodeMap.put("EC", "EC"); // Ecuador
            countryCodeMap.put("EG", "EG"); // Egypt
            countryCodeMap.put("IE", "EI"); // Ireland [Eire]
            countryCodeMap.put("GQ", "EK"); // Equatorial Guinea
            countryCodeMap.put("EE", "EN"); // Estonia
            countryCodeMap.put("ER", "ER"); // Eritrea
            countryCodeMap.put("SV", "ES"); // El Salvador
            countryCodeMap.put("ET", "ET"); // Ethiopia
            countryCodeMap.put("CZ", "EZ"); // Czech Republic
            countryCodeMap.put("GF", "FG"); // French Guiana
            countryCodeMap.put("FI", "FI"); // Finland
            countryCodeMap.put("FJ", "FJ"); // Fiji
            countryCodeMap.put("FK", "FK"); // Falkland Islands
            countryCodeMap.put("FM", "FM"); // Micronesia, Federated States of
            countryCodeMap.put("FO", "FO"); // Faroe Islands
            countryCodeMap.put("PF", "FP"); // French Polynesia
            // Repeated "UM" keys overwrite each other, so only the last, "WQ", survives.
            countryCodeMap.put("UM", "FQ"); // United States Minor Outlying Islands
            countryCodeMap.put("FR", "FR"); // France
            countryCodeMap.put("TF", "FS"); // French Southern Territories
            countryCodeMap.put("GM", "GA"); // Gambia, The
            countryCodeMap.put("GA", "GB"); // Gabon
            countryCodeMap.put("GE", "GG"); // Georgia
            countryCodeMap.put("GH", "GH"); // Ghana
            countryCodeMap.put("GI", "GI"); // Gibraltar
            countryCodeMap.put("GD", "GJ"); // Grenada
            countryCodeMap.put("GL", "GL"); // Greenland
            countryCodeMap.put("DE", "GM"); // Germany
            countryCodeMap.put("GP", "GP"); // Guadeloupe
            countryCodeMap.put("GU", "GQ"); // Guam
            countryCodeMap.put("GR", "GR"); // Greece
            countryCodeMap.put("GT", "GT"); // Guatemala
            countryCodeMap.put("GN", "GV"); // Guinea
            countryCodeMap.put("GY", "GY"); // Guyana
            countryCodeMap.put("HT", "HA"); // Haiti
            countryCodeMap.put("HM", "HM"); // Heard Island and McDonald Islands
            countryCodeMap.put("HN", "HO"); // Honduras
            countryCodeMap.put("UM", "HQ"); // United States Minor Outlying Islands
            countryCodeMap.put("HR", "HR"); // Croatia [Hrvatska]
            countryCodeMap.put("HU", "HU"); // Hungary
            countryCodeMap.put("IS", "IC"); // Iceland
            countryCodeMap.put("ID", "ID"); // Indonesia
            countryCodeMap.put("IN", "IN"); // India
            countryCodeMap.put("IO", "IO"); // British Indian Ocean Territory
            countryCodeMap.put("IR", "IR"); // Iran, Islamic Republic of
            countryCodeMap.put("IL", "IS"); // Israel
            countryCodeMap.put("IT", "IT"); // Italy
            countryCodeMap.put("CI", "IV"); // Cote d'Ivoire [Ivory Coast]
            countryCodeMap.put("IQ", "IZ"); // Iraq
            countryCodeMap.put("JP", "JA"); // Japan
            countryCodeMap.put("JM", "JM"); // Jamaica
            // "SJ" is put again later; the later value "SV" wins.
            countryCodeMap.put("SJ", "JN"); // Svalbard and Jan Mayen
            countryCodeMap.put("JO", "JO"); // Jordan
            countryCodeMap.put("UM", "JQ"); // United States Minor Outlying Islands
            countryCodeMap.put("KE", "KE"); // Kenya
            countryCodeMap.put("KG", "KG"); // Kyrgyzstan
            countryCodeMap.put("KP", "KN"); // Korea, Democratic People's Republic of [North]
            countryCodeMap.put("KI", "KR"); // Kiribati
            countryCodeMap.put("KR", "KS"); // Korea, Republic of [South]
            countryCodeMap.put("CX", "KT"); // Christmas Island
            countryCodeMap.put("KW", "KU"); // Kuwait
            countryCodeMap.put("KZ", "KZ"); // Kazakhstan
            countryCodeMap.put("LA", "LA"); // Lao People's Democratic Republic [Laos]
            countryCodeMap.put("LB", "LE"); // Lebanon
            countryCodeMap.put("LV", "LG"); // Latvia
            countryCodeMap.put("LT", "LH"); // Lithuania
            countryCodeMap.put("LR", "LI"); // Liberia
            countryCodeMap.put("SK", "LO"); // Slovakia [Slovak Republic]
            countryCodeMap.put("LI", "LS"); // Liechtenstein
            countryCodeMap.put("LS", "LT"); // Lesotho
            countryCodeMap.put("LU", "LU"); // Luxembourg
            countryCodeMap.put("LY", "LY"); // Libyan Arab Jamahiriya
            countryCodeMap.put("MG", "MA"); // Madagascar
            countryCodeMap.put("MQ", "MB"); // Martinique
            countryCodeMap.put("MD", "MD"); // Moldova, Republic of
            countryCodeMap.put("YT", "MF"); // Mayotte
            countryCodeMap.put("MN", "MG"); // Mongolia
            countryCodeMap.put("MS", "MH"); // Montserrat
            countryCodeMap.put("MW", "MI"); // Malawi
            countryCodeMap.put("MK", "MK"); // Macedonia, Former Yugoslav Republic of
            countryCodeMap.put("ML", "ML"); // Mali
            countryCodeMap.put("MC", "MN"); // Monaco
            countryCodeMap.put("MA", "MO"); // Morocco
            countryCodeMap.put("MU", "MP"); // Mauritius
            countryCodeMap.put("UM", "MQ"); // United States Minor Outlying Islands
            countryCodeMap.put("MR", "MR"); // Mauritania
            countryCodeMap.put("MT", "MT"); // Malta
            countryCodeMap.put("OM", "MU"); // Oman
            countryCodeMap.put("MV", "MV"); // Maldives
            countryCodeMap.put("MX", "MX"); // Mexico
            countryCodeMap.put("MY", "MY"); // Malaysia
            countryCodeMap.put("MZ", "MZ"); // Mozambique
            countryCodeMap.put("NC", "NC"); // New Caledonia
            countryCodeMap.put("NU", "NE"); // Niue
            countryCodeMap.put("NF", "NF"); // Norfolk Island
            countryCodeMap.put("NE", "NG"); // Niger
            countryCodeMap.put("VU", "NH"); // Vanuatu
            countryCodeMap.put("NG", "NI"); // Nigeria
            countryCodeMap.put("NL", "NL"); // Netherlands
            countryCodeMap.put("NO", "NO"); // Norway
            countryCodeMap.put("NP", "NP"); // Nepal
            countryCodeMap.put("NR", "NR"); // Nauru
            countryCodeMap.put("SR", "NS"); // Suriname
            countryCodeMap.put("AN", "NT"); // Netherlands Antilles
            countryCodeMap.put("NI", "NU"); // Nicaragua
            countryCodeMap.put("NZ", "NZ"); // New Zealand
            countryCodeMap.put("PY", "PA"); // Paraguay
            countryCodeMap.put("PN", "PC"); // Pitcairn Islands
            countryCodeMap.put("PE", "PE"); // Peru
            countryCodeMap.put("PK", "PK"); // Pakistan
            countryCodeMap.put("PL", "PL"); // Poland
            countryCodeMap.put("PA", "PM"); // Panama
            countryCodeMap.put("PT", "PO"); // Portugal
            countryCodeMap.put("PG", "PP"); // Papua New Guinea
            countryCodeMap.put("PW", "PS"); // Palau
            countryCodeMap.put("GW", "PU"); // Guinea-Bissau
            countryCodeMap.put("QA", "QA"); // Qatar
            countryCodeMap.put("RE", "RE"); // Reunion
            countryCodeMap.put("MH", "RM"); // Marshall Islands
            countryCodeMap.put("RO", "RO"); // Romania
            countryCodeMap.put("PH", "RP"); // Philippines
            countryCodeMap.put("PR", "RQ"); // Puerto Rico
            countryCodeMap.put("RU", "RS"); // Russian Federation
            countryCodeMap.put("RW", "RW"); // Rwanda
            countryCodeMap.put("SA", "SA"); // Saudi Arabia
            countryCodeMap.put("PM", "SB"); // Saint Pierre and Miquelon
            countryCodeMap.put("KN", "SC"); // Saint Kitts and Nevis
            countryCodeMap.put("SC", "SE"); // Seychelles
            countryCodeMap.put("ZA", "SF"); // South Africa
            countryCodeMap.put("SN", "SG"); // Senegal
            countryCodeMap.put("SH", "SH"); // Saint Helena
            countryCodeMap.put("SI", "SI"); // Slovenia
            countryCodeMap.put("SL", "SL"); // Sierra Leone
            countryCodeMap.put("SM", "SM"); // San Marino
            countryCodeMap.put("SG", "SN"); // Singapore
            countryCodeMap.put("SO", "SO"); // Somalia
            countryCodeMap.put("ES", "SP"); // Spain
            countryCodeMap.put("LC", "ST"); // Saint Lucia
            countryCodeMap.put("SD", "SU"); // Sudan
            countryCodeMap.put("SJ", "SV"); // Svalbard and Jan Mayen
            countryCodeMap.put("SE", "SW"); // Sweden
            countryCodeMap.put("GS", "SX"); // South Georgia and South Sandwich Islands
            countryCodeMap.put("SY", "SY"); // Syrian Arab Republic [Syria]
            countryCodeMap.put("CH", "SZ"); // Switzerland
            countryCodeMap.put("TT", "TD"); // Trinidad and Tobago
            countryCodeMap.put("TH", "TH"); // Thailand
            countryCodeMap.put("TJ", "TI"); // Tajikistan
            countryCodeMap.put("TC", "TK"); // Turks and Caicos Islands
            countryCodeMap.put("TK", "TL"); // Tokelau
            countryCodeMap.put("TO", "TN"); // Tonga
            countryCodeMap.put("TG", "TO"); // Togo
            countryCodeMap.put("ST", "TP"); // Sao Tome and Principe
            countryCodeMap.put("TN", "TS"); // Tunisia
            countryCodeMap.put("TR", "TU"); // Turkey
            countryCodeMap.put("TV", "TV"); // Tuvalu
            countryCodeMap.put("TW", "TW"); // Taiwan, Province of China
            countryCodeMap.put("TM", "TX"); // Turkmenistan
            countryCodeMap.put("TZ", "TZ"); // Tanzania, United Republic of
            countryCodeMap.put("UG", "UG"); // Uganda
            countryCodeMap.put("GB", "UK"); // United Kingdom
            countryCodeMap.put("UA", "UP"); // Ukraine
            countryCodeMap.put("US", "US"); // United States
            countryCodeMap.put("BF", "UV"); // Burkina Faso
            countryCodeMap.put("UY", "UY"); // Uruguay
            countryCodeMap.put("UZ", "UZ"); // Uzbekistan
            countryCodeMap.put("VC", "VC"); // Saint Vincent and the Grenadines
            countryCodeMap.put("VE", "VE"); // Venezuela
            countryCodeMap.put("VG", "VI"); // Virgin Islands, British
            countryCodeMap.put("VN", "VM"); // Viet Nam
            countryCodeMap.put("VI", "VQ"); // Virgin Islands, U.S.
            countryCodeMap.put("NA", "WA"); // Namibia
            countryCodeMap.put("WF", "WF"); // Wallis and Futuna
            countryCodeMap.put("EH", "WI"); // Western Sahara
            countryCodeMap.put("UM", "WQ"); // United States Minor Outlying Islands
            countryCodeMap.put("WS", "WS"); // Samoa
            countryCodeMap.put("SZ", "WZ"); // Swaziland
            countryCodeMap.put("YE", "YM"); // Yemen
            countryCodeMap.put("ZM", "ZA"); // Zambia
            countryCodeMap.put("ZW", "ZI"); // Zimbabwe
        }
    }
}
