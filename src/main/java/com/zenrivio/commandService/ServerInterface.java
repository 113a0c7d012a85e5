package com.zenrivio.commandService;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.command.Command;
import com.zenrivio.command.CommandListener;
import com.zenrivio.command.CommandParser;
import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.encryption.AESEncryption;
import com.zenrivio.exceptions.SMSCommandException;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.network.NetworkError;
import com.zenrivio.utils.NumberEncoder;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commandqueue.FlagHolder;
import com.ixsarix.sms.SmsSender;
import com.ixsarix.utils.QuaveVexIntents;

import java.net.URLEncoder;
import java.util.ArrayList;

public class ServerInterface
{	
	protected boolean parseCommands;
	protected boolean forceCommands;
    protected ConfigManager configManager;
    protected CommandListener listener;
    protected String serverId;
    protected SendCommandToServerThread sendThread;
    protected Context context;
    protected Intent intent;
    protected boolean fileCommand;
    protected FlagHolder stateChecker;
    public ArrayList<Command> commands;
    public boolean encrypted;
    public boolean saveToFile;
    boolean smsFallback;
    
    public FlagHolder getStateChecker()
	{
		return stateChecker;
	}

	public boolean isFileCommand()
	{
		return fileCommand;
	}

	/**
	 * Constructs the Payload (by prepending the SeqNum and
	 * encrypting the payload when encrypted, then prepending the
	 * build tag and encryption key id) before sending to the server.
	 */
    public static String buildRequestPayload(Context context, String sText, boolean encrypted) throws Exception
	{    	    	
    	ConfigManager configManager = ConfigManager.getInstance(context);
    	String sPayload = sText;
    	String sEncryptedPayload = "";
    	
    	if (encrypted)
		{
    		String sSeqNum = NumberEncoder.encodeNumber(configManager.nextClientSeqNum(), 3);
    		sPayload = sSeqNum + sText;
		}
    	
    	if (encrypted)
		{
    		sEncryptedPayload = AESEncryption.encrypt(sPayload, configManager.getConfigValue(ConfigManager.Configuration.ENC_KEY).getValue());
		}
    	else
		{
    		sEncryptedPayload = sPayload;
		}
        sPayload = configManager.getConfigValue(ConfigManager.Configuration.BUILD_TAG).getValue() + configManager.getConfigValue(ConfigManager.Configuration.ENC_KEY_ID).getValue() + sEncryptedPayload;
		return sPayload;
	}

	public static String buildRequestUrl(Context context, String command, boolean encrypted) throws Exception
	{
		StringBuffer sb = new StringBuffer(100);
		ConfigManager configManager = ConfigManager.getInstance(context);
		if (encrypted)
		{
			sb.append(configManager.getConfigValue(ConfigManager.Configuration.SERVER_URL).getValue());
		}
		else
		{
			sb.append(configManager.getConfigValue(ConfigManager.Configuration.SERVER_PT_URL).getValue());
		}
		sb.append(URLEncoder.encode(buildRequestPayload(context, command, encrypted)));
		return sb.toString();
	}

	public void setSendThread(SendCommandToServerThread sendThread)
	{
		this.sendThread = sendThread;
	}

	public void handleServerResponse(String body, NetworkError error)
	{
		Command[] cmd = null;

		if (DebugLog.isLoggable("ServerInterface", Log.DEBUG))
		{
			DebugLog.debug("ServerInterface",
					"Reply from the server - " + body + " : Error - " + error);
		}
		if (stateChecker.getActive())
		{
			notifyListener(cmd, body, error);
		}
		else if (saveToFile)
		{
			notifyListener(cmd, body, error);
		}
		else
		{
			int nIndex1, nIndex2;
			nIndex1 = body.indexOf("<body>");
			nIndex2 = body.indexOf("</body>");
			if (DebugLog.isLoggable("ServerInterface", Log.DEBUG))
			{
				DebugLog.debug("ServerInterface",
						"nIndex1 = " + nIndex1 + " nIndex2 = " + nIndex2);
			}
			if (nIndex1 != -1 && nIndex2 != -1)
			{
				String sTemp = body.substring(nIndex1
						+ "<body>".length(), nIndex2);
				// Only bodies at least 2 characters long are parsed
				if (sTemp.length() < 2)
				{
					notifyListener(cmd, "", error);
				}
				else
				{
					if (parseCommands)
					{
						try
						{
							cmd = CommandParser.parseCommands(context, sTemp, "",
									false);
						}
						catch (SMSCommandException e)
						{
							DebugLog.errorThrowable("ServerInterface",
									"handleServerResponse()", e);
						}
						if (DebugLog.isLoggable("ServerInterface",
								Log.DEBUG))
						{
							DebugLog.debug("ServerInterface",
									"Cmd = " + cmd);
						}
						if (CommandParser.isBuildTagPresent(context, sTemp))
						{
							try
							{
								int nPrefixLen = configManager
										.getConfigValue(ConfigManager.Configuration.BUILD_TAG)
										.getValue().length()
										+ Integer.parseInt(configManager
												.getConfigValue(ConfigManager.Configuration.SERVER_SEQ_NUM_LEN)
												.getValue());
								sTemp = sTemp.substring(nPrefixLen);
							}
							catch (UseConfigSpecificMethod e)
							{
								DebugLog.errorThrowable("ServerInterface", "", e);
							}
							catch (Exception e)
							{
								DebugLog.errorThrowable("ServerInterface",
										" ", e);
							}
						}
						if (cmd != null && (forceCommands
								|| (cmd[0] != null && cmd[0].toString()
										.startsWith("dc"))))
						{
							if (cmd[0] == null)
							{
								DebugLog.debug("ServerInterface",
										"cmds[0] is null.");
							}
							else
							{
								if (DebugLog.isLoggable("ServerInterface",
										Log.DEBUG))
								{
									DebugLog.debug("ServerInterface",
											"cmds " + cmd[0].toString() + " " + forceCommands);
								}
							}
							executeCommands(cmd);
						}
					}
					if (intent != null)
					{
						intent.putExtra(QuaveVexIntents.NETWORK_ERROR.toString(),
								error.toString());
						context.startActivity(intent.putExtra(
								QuaveVexIntents.SERVER_RESP_EXTRA.toString(), sTemp));
					}
					notifyListener(cmd, sTemp, error);
				}
			}
			else
			{
				notifyListener(cmd, body, error);
			}
		}
	}

	private void executeCommands(Command[] cmd)
	{
		final int length = cmd.length;
		for (int i = 0; i < length; i++)
		{
			final Command command = cmd[i];
			DebugLog.debug("ServerInterface",
					"executeCommand ");
			if (command != null)
			{
				
				BackgroundExecutors.submit(new Runnable()
				{

					@Override
					public void run()
					{
					    if(DebugLog.isLoggable("Thread_detect", Log.DEBUG))
			            {
			                DebugLog.debug("Thread_detect", "MMSServerInterface name="+Thread.currentThread().getName() + ";id=" + Thread.currentThread().getId() );
			            }
						if (DebugLog.isLoggable("ServerInterface",
								Log.DEBUG))
						{
							DebugLog.debug("ServerInterface",
									"executeCommand inside thread " + command.toString());
						}
						command.execute();

					}

				});
			}
			else
			{
				DebugLog.debug("ServerInterface",
						"executeCommand null");
			}
		}
	}

	private void notifyListener(Command[] cmd, String body, NetworkError error)
	{
		if (listener != null)
		{

			if (DebugLog.isLoggable("ServerInterface",
					Log.DEBUG))
			{
				DebugLog.debug("ServerInterface",
						"Informing listener, cmd = " + cmd);
			}

			if (error == NetworkError.NO_ERROR)
			{
				listener.onCommandText(cmd, body);
			}
			else
			{
				listener.onCommandAt(cmd, error.ordinal());
			}
		}
	}

    public void sendNotification(String sText)
	{
		if (serverId != null && configManager.isCommandEnabled())
		{
			SmsSender.sendSms(sText, serverId, context, true);
		}
	}
    
}
