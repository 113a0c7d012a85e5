package com.zenrivio.command;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.encryption.AESEncryption;
import com.zenrivio.exceptions.SMSCommandException;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.resources.core.R;
import com.zenrivio.utils.NumberEncoder;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import java.util.StringTokenizer;

public class CommandParser {
	public static Command[] parseCommands(Context context, String strCommands, String strSenderAddress, boolean isSMSCommand) throws SMSCommandException {
		// If the command is from SMS, it is formatted as below:
		// <build_tag> + <encrypted_message>, which decrypts to <sequence_number> + <message>
		// If the command is from HTTP, it is formatted as below:
		// <build_tag> + <sequence_number> + <message>
		Command[] result = null;
		
		try {
				// check whether there was any build_tag present.
				if(DebugLog.isLoggable("CommandParser", Log.DEBUG)) {
    				DebugLog.debug("CommandParser", "strCommands: " + strCommands);
    				DebugLog.debug("CommandParser", "strSenderAddr: " + strSenderAddress);
				}
				if(!isBuildTagPresent(context, strCommands)) {
					if(isSMSCommand) {
						throw new SMSCommandException(4);
					}
					DebugLog.debug("CommandParser", "server over http response " );
					return parseCommandStrings(context, strCommands, strSenderAddress);
				}
				else
				{
					DebugLog.debug("CommandParser", "parseComands ");
				}
				
				// Get key.
				ConfigManager cm = ConfigManager.getInstance(context);
				StateManager sm = StateManager.getInstance(context);
				String encMessage = strCommands.substring(cm.getConfigValue(ConfigManager.Configuration.BUILD_TAG).getValue().length());
				String strDecryptedString = null;
				String strEncryptedMessage = null;
				int nCurrentServerSeqNumber = 0;
				int nLastServerSeqNum = 0;
				if(DebugLog.isLoggable("CommandParser", Log.DEBUG)) {
					DebugLog.debug("CommandParser", "isSMSCommand: " + isSMSCommand);
				}
				if(isSMSCommand) {
					// Decrypt Message.
					strDecryptedString = AESEncryption.decrypt(encMessage, 
							cm.getConfigValue(ConfigManager.Configuration.ENC_KEY).getValue());
							
					if(DebugLog.isLoggable("CommandParser", Log.DEBUG)) {
						DebugLog.debug("CommandParser", "Decrypted string is "+strDecryptedString);
					}
					strEncryptedMessage = encMessage;
					encMessage = strDecryptedString;
				}
	
	    		try{			
		    		nLastServerSeqNum = (int)cm.getLastServerSeqNum();
		    		// Parse the decrypted text.
		    		
		    		String seqNumStr = encMessage.substring(0, 3);
		    		nCurrentServerSeqNumber = NumberEncoder.parseNumber(seqNumStr);
		    		encMessage = encMessage.substring(Integer.parseInt(cm.getConfigValue(ConfigManager.Configuration.SERVER_SEQ_NUM_LEN).getValue()));
		    		
		    		// Discard malformed, multi-line or out-of-range SMS commands.
		    		if(isSMSCommand && (!isValidCommand(encMessage) || containsNewline(encMessage) ||		    				
		            nCurrentServerSeqNumber<=nLastServerSeqNum ||
			 		nCurrentServerSeqNumber > nLastServerSeqNum + context.getResources().getInteger(R.integer.command_sequence_number_threshold))) {
		    			DebugLog.debug("CommandParser", "SMS command contains delim '|', just discards it");
		    			return new Command[] {null};
		    		}
					
					if(DebugLog.isLoggable("CommandParser", Log.DEBUG)) {
						DebugLog.debug("CommandParser", "cmd sequence num: " + seqNumStr);
						DebugLog.debug("CommandParser", "nLastServerSeqNum: " + nLastServerSeqNum);					
					}
		    		result = parseCommandStrings(context, encMessage, strSenderAddress);
		    		// Done with async key exchange.
		    		if (isSMSCommand) {
		    			sm.setAsyncKeyExchangeDone();
		    		}
	    		} catch (StringIndexOutOfBoundsException exception) {
					if(DebugLog.isLoggable("CommandParser", Log.ERROR)) {
						DebugLog.errorThrowable("CommandParser", "Exception thrown when parsing "+encMessage, exception);
					}
					DebugLog.debug("CommandParser", "Checking whether DC command received or its something else");
					if (encMessage.equalsIgnoreCase("dc")) {
						// This is a DC command, parse and return the same
						DebugLog.debug("CommandParser", "its dc");
						result = parseCommandStrings(context, encMessage, strSenderAddress);
						if (DebugLog.isLoggable("CommandParser", Log.DEBUG)) {
							DebugLog.debug("CommandParser", "Checking command output "+result[0].getToken());
						}
						return result;
					}
	    		} catch (Exception exception) {
					if(DebugLog.isLoggable("CommandParser", Log.ERROR)) {
						DebugLog.errorThrowable("CommandParser", "Exception thrown when parsing "+encMessage, exception);
					}
					// Before the key exchange is done, the message may be encrypted with the base key.
					if(!sm.isAsyncKeyExchangeDone() && strEncryptedMessage != null) {
						// Use base key
						DebugLog.debug("CommandParser", "Using base key");
						strDecryptedString = AESEncryption.decrypt(strEncryptedMessage, 
								cm.getConfigValue(ConfigManager.Configuration.ENC_BASE_KEY).getValue());
						nLastServerSeqNum = (int)cm.getLastServerSeqNum();
						String seqNum = strDecryptedString.substring(0,3);
				        nCurrentServerSeqNumber =  NumberEncoder.parseNumber(seqNum);
				        strDecryptedString = strDecryptedString.substring(Integer.parseInt(cm.getConfigValue(ConfigManager.Configuration.SERVER_SEQ_NUM_LEN).getValue()));
				        // Discard malformed, multi-line or out-of-range SMS commands.
				        if(!isValidCommand(strDecryptedString) || containsNewline(strDecryptedString) ||
				        	nCurrentServerSeqNumber<=nLastServerSeqNum ||
				        	nCurrentServerSeqNumber > nLastServerSeqNum + context.getResources().getInteger(R.integer.command_sequence_number_threshold)) {
				        	DebugLog.debug("CommandParser", "SMS command is malformed or out of range, just discards it");
				        	return new Command[] {null};
				        }
				        // Now parse this message
						result = parseCommandStrings(context, strDecryptedString, strSenderAddress);
					}
				}
			
				if(nLastServerSeqNum!=0 &&
				   nCurrentServerSeqNumber<=nLastServerSeqNum) {
					if(DebugLog.isLoggable("CommandParser", Log.DEBUG)) {
						DebugLog.debug("CommandParser", "Current server seq number "+nCurrentServerSeqNumber + ": Last server seq number " + nLastServerSeqNum);					 
					}
					return new Command[] {null};
				}
				// Discard SMS messages with several or unknown commands.
				if(isSMSCommand && (result.length>1 || result[0] == null)) {
					DebugLog.debug("CommandParser", "SMS commands contains invalid command, discard these commands.");
					return new Command[] {null};				
				}
				cm.setServerSeqNum(nCurrentServerSeqNumber);
				return result;
		} catch (Exception exception) {
			if (exception instanceof SMSCommandException) {
				throw (SMSCommandException)exception;
			}
			
    		DebugLog.errorThrowable("CommandParser", "parseCommands()", exception);
		}
	
		throw new SMSCommandException(4);
	}
	
	public static Command[] parseCommandStrings(Context context, String strCommands, String strSenderAddress) {
		StringTokenizer token = new StringTokenizer(strCommands,"\n");

		Command[] commands = new Command[token.countTokens()];
		
		int i = 0;

		while(token.hasMoreElements()) {
			String strCommand = token.nextToken();
			
			// Check whether there was any build_tag present and
			// Remove the build_tag, followed by the sequence number.
			if (isBuildTagPresent(context, strCommand)) {
				try {
					ConfigManager cm = ConfigManager.getInstance(context);
					strCommand = strCommand.substring(cm.getConfigValue(ConfigManager.Configuration.BUILD_TAG).getValue().length());
					if(DebugLog.isLoggable("CommandParser", Log.DEBUG)) {
						DebugLog.debug("CommandParser", "build Tag "+cm.getConfigValue(ConfigManager.Configuration.BUILD_TAG)+"subString result"+strCommand);
						DebugLog.debug("CommandParser", "server sequency number "+cm.getConfigValue(ConfigManager.Configuration.SERVER_SEQ_NUM_LEN).getValue());
					}
					strCommand = strCommand.substring(Integer.parseInt(cm.getConfigValue(ConfigManager.Configuration.SERVER_SEQ_NUM_LEN).getValue()));
				} catch (UseConfigSpecificMethod ex) {
					DebugLog.errorThrowable("CommandParser", "parseCommandString :: UseConfigSpecificMethod!", ex);
				}
			}
			
			Command command = parseCommand(context, strCommand, strSenderAddress);

			commands[i++] = command;
		}

		return commands;
	}
	
	public static Command parseCommand(Context context, String commandstr, String strSenderAddress) {
		if(DebugLog.isLoggable("CommandParser", Log.DEBUG)) {
			DebugLog.debug("CommandParser", "parseOneCommandString " + commandstr);
		}
		
		int cmd_pos = commandstr.indexOf(" ");
		
		String cmd = cmd_pos != -1 ? 
						commandstr.substring(0,cmd_pos) : commandstr;

		Command command = CommandManager.getInstance(context).createCommand(cmd.toLowerCase());

		if (command == null) {
			return null;
		} else {
			applyFields(context, command, commandstr);
		}
		
		command.setDirection(Command.Direction.INCOMING_FROM_SERVER);
		
		return command;
	}

	private static void applyFields(Context context, Command command,
			String commandstr) {
		StringTokenizer st = new StringTokenizer(commandstr, "-");
		// skip the command itself
		st.nextToken();
		while (st.hasMoreElements()) {
			String token = st.nextToken();
			int value_pos = token.indexOf(" ");
			String key = token.substring(0, value_pos);
			key = key.trim();
			String value = token.substring(value_pos);
			value = value.trim();
			// "~" stands for an escaped "-"
			if(!TextUtils.isEmpty(value) &&
			   value.indexOf("~")>=0) {
				value = value.replaceAll("~","-");
			}
			command.putField(key, value);
		}
	}

	public static String joinWithPipe(String commands, String command) {
		if (commands.length() == 0) {
			return command;
		}
		return commands + "|" + command;
	}

	// Check whether the string starts with buildtag. If so return true else false
	public static boolean isBuildTagPresent(Context context, String strCommands) {
		boolean foundBuildTag = false;
		try {
			ConfigManager cm = ConfigManager.getInstance(context);
			String buildTag =  cm.getConfigValue(ConfigManager.Configuration.BUILD_TAG).getValue();
			buildTag = buildTag.toLowerCase();
			if(DebugLog.isLoggable("CommandParser", Log.DEBUG)) {
				DebugLog.debug("CommandParser", "build tag "+buildTag);			
			}
			strCommands = strCommands.toLowerCase();
					
			if(strCommands.startsWith(buildTag)) {
				foundBuildTag =  true;
				
			}
		} catch (UseConfigSpecificMethod caught) {
			DebugLog.errorThrowable("CommandParser", "",caught);
		}
		return foundBuildTag;
	}
	
	// check if the command contains any newline character
	public static boolean containsNewline(String s) {
		return (s.indexOf("\n", 0) > -1);
	}
	
	// Checks that the string is one command word followed by "-key value" arguments
	public static boolean isValidCommand(String s) {
		int cmdLen;
		// check if there is a space between command and the arguments
		// if there is no space then nothing after command is an argument
		if (s == null || s.length() <= 0) {
			return false;
		}
		if ((cmdLen = s.indexOf(" ")) == -1) {
			cmdLen = s.length();
		}
		// first token has command, rest of string has arguments
		if (!isAlphabetic(s.substring(0,cmdLen).trim())) {
			return false;
		}
		if (cmdLen == s.length()) { // No Arguments Passed
			return true;
		}
		// validate arguments
		int iArgIdx = 0;
		boolean foundArgs = false;
		String arguments = s.substring(cmdLen+1, s.length());
		StringTokenizer st = new StringTokenizer(arguments, "-");
		while (st.hasMoreElements()) {
			String token = st.nextToken();
			iArgIdx = token.indexOf(" ");
			if(iArgIdx == -1) { // without " "
				return false;
			} 
			String key = token.substring(0, iArgIdx);
			key = key.trim();
			if (!isAlphanumeric(key)) {
				return false;
			}

			String value = token.substring(iArgIdx);
			value = value.trim();
			if (value.length() == 0) {
				return false;
			}
			foundArgs = true;
		}
		return foundArgs;
	}
	
	public static boolean isAlphabetic(String s) {
		boolean isAlpha = false;
		int iStrLen = s.length();
		if (iStrLen > 0) {
			for (int  i = 0; i < iStrLen; i++) {
				char curChar = s.charAt(i);
					if (('a' <= curChar && curChar <= 'z') 
						|| ('A' <= curChar && curChar <= 'Z')) {
					continue;
				} else {
					return false;
				}
			}
			isAlpha = true;
		}
		return isAlpha;
	}
	
	public static boolean isAlphanumeric(String s) {
		boolean isAlNum = false;
		int iStrLen = s.length();
		if (iStrLen > 0) {
			for (int  i = 0; i < iStrLen; i++) {
				char curChar = s.charAt(i);
					if (('a' <= curChar && curChar <= 'z')
						|| ('A' <= curChar && curChar <= 'Z') 
						|| ('0' <= curChar && curChar <= '9')) {
					continue;
				} else {
					return false;
				}
			}
			isAlNum = true;
		}
		return isAlNum;
	}
}
