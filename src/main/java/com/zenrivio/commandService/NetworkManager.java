package com.zenrivio.commandService;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.network.CommonHttpClient;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commandqueue.FlagHolder;
import com.ixsarix.utils.StringFormatUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.ByteArrayBuffer;

public class NetworkManager {
	
	Context context;
	FlagHolder stateChecker;
	
	int timeoutSecs ;
	ConfigManager configManager;
	private HttpClient httpClient;
	private HttpRequestBase httpRequest;
	private static int defaultTimeout =  20 * 1000; // 20 seconds
	private HttpURLConnection urlConnection;
		
	public NetworkManager(Context context, FlagHolder stateChecker)
	{
		this.httpClient = null;
		this.httpRequest = null;
		this.urlConnection = null;
		this.context = context.getApplicationContext();
		configManager = ConfigManager.getInstance(this.context);	
		this.stateChecker = stateChecker;
		if(this.stateChecker == null){
			// Fall back to a fresh flag holder when none is given
			this.stateChecker = new FlagHolder();
		}
		timeoutSecs = configManager.getIntConfig(ConfigManager.Configuration.NET_REQUEST_TIMEOUT_SECS);
	}
	
	/**
	 * Accepts a URL string and returns the input stream from the given URL.
	 * Returns null if the state checker is active, or the server does not
	 * answer with HTTP 200.
	 */
	public InputStream openStream(String urlString) throws ConnectException, IOException
	{
		InputStream inputStream = null;
		if (!stateChecker.getActive())
		{
			if(DebugLog.isLoggable("NetworkManager", Log.DEBUG))
			{
				DebugLog.debug("NetworkManager", "Complete url = " + urlString);
			}
			httpClient = new CommonHttpClient(context);
			httpRequest = new HttpGet(urlString);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(timeoutSecs * 1000));
			if (!stateChecker.getActive() && httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK)
			{
				HttpEntity entity = httpResponse.getEntity();
				inputStream = entity.getContent();		
			}
		}
		return inputStream;
	}
	
	/**
	 * Fetches the response body from the given URL as a string
	 * and then closes the IO streams.
	 */
	public String fetchString(String urlString) throws IOException
	{
		String res = "";
		InputStream in = openStream(urlString);
		if (in != null)
		{
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try
			{
				int nByte;
				while ((nByte = in.read()) != -1 && !stateChecker.getActive())
				{
					buf.write(nByte);
				}
				res = StringFormatUtils.bytesToString(buf.toByteArray());
			}
			finally
			{
				in.close();
				buf.close();
				if (httpClient != null)
				{
					httpClient.getConnectionManager().shutdown();
				}
			}
		}
		return res;
	}

	public String downloadToTempFile(String uriString) throws IOException
	{

		String sFileName = "";
		InputStream in = openStream(uriString);
		FileOutputStream fileOutputStream = null;
		
		if (in != null)
		{
			try
			{
				sFileName = "Temp" + ConfigManager.getInstance(context).nextFileCount();
				fileOutputStream = context.openFileOutput(sFileName,Context.MODE_PRIVATE);
				int nByte;
				while ((nByte = in.read()) != -1 && !stateChecker.getActive())
				{
					fileOutputStream.write(nByte);
				}
			}
			finally
			{
				in.close();
				if (fileOutputStream != null)
				{
					fileOutputStream.flush();
					fileOutputStream.close();
				}
				if (httpClient != null)
				{
					httpClient.getConnectionManager().shutdown();
				}

			}
		}
		return sFileName;
		
	}
	 
	String buildMultipartHeader(String sBoundry, String fileKey, String fileName, String fileEncoding)
	{
		StringBuffer buf = new StringBuffer();
		buf.append("--").append(sBoundry).append("\r\n");
		buf.append("Content-Disposition: form-data; name=\"").append(fileKey).append("\"; filename=\"").append(fileName).append("\"").append("\r\n");
		buf.append("Content-Type: ").append(fileEncoding).append("\r\n\r\n");
				
		return buf.toString();
	}

	private InputStream uploadMultipart(ByteArrayBuffer buf, String urlString) throws IOException
	{
		InputStream reponse = null;
		ByteArrayOutputStream outputStream = null;

		try
		{
			if (!stateChecker.getActive())
			{
				String boundary = "----------V2ymHFg03ehbqgZCaKO6jy";
				String fileKey = "upload_field";
				String fileName = "Data";

				String encodingType = "text/xml";
				String header = buildMultipartHeader(boundary,fileKey,fileName,encodingType);
				String footer = "\r\n--" + boundary + "--\r\n";
				
				if (!stateChecker.getActive())
				{
					outputStream = new ByteArrayOutputStream();
					outputStream.write(header.getBytes());
					outputStream.write(buf.toByteArray());
					outputStream.write(footer.getBytes());

					final byte[] outputBytes = outputStream.toByteArray();
					URL url = null;
					try
					{
						url = new URL(urlString);
					}
					catch (MalformedURLException e)
					{
						DebugLog.errorThrowable("NetworkManager", "", e); 
					}
					
					if (url != null)
					{
						
						urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setDoOutput(true);
						urlConnection.setDoInput(true);
						urlConnection.setReadTimeout(timeoutSecs * 1000);
						urlConnection.setConnectTimeout(timeoutSecs * 1000);
						urlConnection
								.setRequestProperty("Connection", "Keep-Alive");
						urlConnection.setRequestProperty("Content-Type",
								"multipart/form-data;boundary=" + boundary);

						DataOutputStream request = new DataOutputStream(
								urlConnection.getOutputStream());
						if (!stateChecker.getActive())
						{
							request.write(outputBytes);
							request.flush();
							request.close();
							reponse = new DataInputStream(urlConnection.getInputStream());
						}
					}
				}
			}
		}
		finally
		{			
			try
			{
				if (outputStream != null)
				{
					outputStream.close();
				}

			}
			catch (Exception e)
			{
				DebugLog.errorThrowable("NetworkManager", "", e); 
			}
		}
		return reponse;
	}
	
    /**
	 * Uploads the buffer as a multipart form to the given URL and
	 * returns the response from the server.
	 */
	public String postMultipart(String urlString, ByteArrayBuffer buf) throws IOException
	{
		String response = "";
		InputStream in = uploadMultipart(buf, urlString);
		if (in != null)
		{
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			int nByte;
			try
			{
				while((nByte = in.read()) != -1 && !stateChecker.getActive())
				{
					byteArrayOutputStream.write(nByte);
				}
				response = StringFormatUtils.bytesToString(byteArrayOutputStream.toByteArray());
			}
			finally
			{
				in.close();
				byteArrayOutputStream.close();
				if (httpClient != null)
				{
					httpClient.getConnectionManager().shutdown();
				}
			}
		}
		return response;
	}
    	
    /**
	 * Returns false if the state of the network is not
	 * CONNECTED, true otherwise.
	 */
	public static boolean isNetworkConnected(Context context)
	{
		
		if(context == null){
			DebugLog.debug("NetworkManager", "Context is null");
			return false;
		}
		ConnectivityManager connectivityManager = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		
		if (connectivityManager != null )
		{
		NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
		NetworkInfo.State state = (networkinfo == null) ? NetworkInfo.State.DISCONNECTED : networkinfo.getState();
		 
		if (DebugLog.isLoggable("NetworkManager", Log.DEBUG))
		{
			if(networkinfo != null){	
			DebugLog.debug("NetworkManager", "Network state = "+ networkinfo.getState());
			}
			DebugLog.debug("NetworkManager", "isConnected, return value = "
							+ (!(state == null || state != NetworkInfo.State.CONNECTED)));

		}
		return !(state == null || state != NetworkInfo.State.CONNECTED);
		}
		return false;
	}
}
