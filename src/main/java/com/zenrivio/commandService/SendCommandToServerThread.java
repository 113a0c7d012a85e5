package com.zenrivio.commandService;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.zenrivio.command.Command;
import com.zenrivio.command.CommandParser;
import com.zenrivio.debug.Analyzer;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.network.NetworkError;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commandqueue.CommandQueue;
import com.ixsarix.commandqueue.ResultListener;

public class SendCommandToServerThread extends Thread
{
    Context context;
    ServerInterface serverInterface;
    NetworkManager networkManager = null;
    ResultListener serviceListener;
    public SendCommandToServerThread( ServerInterface serverInterface, Context context,  ResultListener service)
    {
        this.serverInterface = serverInterface;
        this.context = context.getApplicationContext();
        this.networkManager = new NetworkManager(this.context, this.serverInterface.getStateChecker());
        this.serviceListener = service;
    }
    @Override
    public void run()
    {
        long beginTag = Analyzer.beginTrace("SendCommandToServerThread");
        PowerManager.WakeLock wakelock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"BaseService");
        DebugLog.debug("SendCommandToServerThread", "Acquire SendCommandToServerThread wakelock");
        wakelock.acquire();
        this.serverInterface.setSendThread(this);
        if (!serverInterface.isFileCommand()){
            sendTextCommands();        	
        } 
      else {
    	    sendFileCommands();
      }
      serviceListener.onResult("SendCommandToServerThread", "sending cmd to server");
      if (wakelock != null && wakelock.isHeld())
      {
          wakelock.release();
          DebugLog.debug("SendCommandToServerThread", "Release SendCommandToServerThread wakelock");
      }
      Analyzer.endTrace("SendCommandToServerThread", beginTag);
    }
    
    protected void sendTextCommands(){
        String sCmds = "";
        for(Command command : serverInterface.commands){        	
            try{
                sCmds = CommandParser.joinWithPipe(sCmds, command.toString());
            }
            catch (Exception e){
                DebugLog.debugThrowable("SendCommandToServerThread", "Exception", e);
            }
        }
        String response = null;
        NetworkError reqStatus = NetworkError.NO_ERROR;
        DebugLog.debug("SendCommandToServerThread", "Sending non-file command to server");
        try{
            if(!NetworkManager.isNetworkConnected(context)){
            	throw new Exception("Network not detected");
            }	
            String sURL = ServerInterface.buildRequestUrl(context, sCmds, serverInterface.encrypted);
            if(!serverInterface.saveToFile){               	
	            response = networkManager.fetchString(sURL);
            }
            else{	                
	            response = networkManager.downloadToTempFile(sURL);
	        }
        }
        catch (Exception e){
            DebugLog.errorThrowable("SendCommandToServerThread", "Exception", e);
            reqStatus = NetworkError.NOT_AVAILABLE;
            try{
           		if (serverInterface.smsFallback && ConfigManager.getInstance(context).isCommandEnabled())
					{
            			reqStatus = NetworkError.NO_ERROR;
            			for(Command command : serverInterface.commands){         				
         				for(String key : command.toStrings()){
							serverInterface.sendNotification(ServerInterface.buildRequestPayload(context, key, serverInterface.encrypted));
         				}
					}  
         	}
            }        
            catch (Exception e1){
            	DebugLog.errorThrowable("SendCommandToServerThread", "Exception in sending SMS", e1);
            }        
      }
      queueFailedCommands(reqStatus);        
      if (response == null){
      	response = "";
      }
      serverInterface.handleServerResponse(response, reqStatus);
    }
           
    protected void queueFailedCommands(NetworkError reqStatus){
    	if (reqStatus != NetworkError.NO_ERROR){
     		try{
     			for(Command command : serverInterface.commands){	
     				if(command.isSent()){
	     				if(DebugLog.isLoggable("SendCommandToServerThread", Log.DEBUG)){
	     					DebugLog.debug("SendCommandToServerThread", "Adding command to queue, cmd = " + command.toString());	     					
	     				}
	     				CommandQueue.getInstance(context).enqueue(command.toString());
     				}
	     		}
     		}
            catch (Exception e1){
            	DebugLog.errorThrowable("SendCommandToServerThread", "Exception e =  ", e1); 
            }
     	}
    }
    
    private void sendFileCommands(){
        Command command = null;
        String sCmds = "";
        for(Command commandTemp : serverInterface.commands){
            command = commandTemp;
            sCmds = CommandParser.joinWithPipe(sCmds, command.toString());
            break;
        }
        String response = null;
        NetworkError reqStatus = NetworkError.NO_ERROR;
        DebugLog.debug("SendCommandToServerThread", "Sending file(s) to server");
        if(command !=null){
            try{ 
            	if(!NetworkManager.isNetworkConnected(context)){
            		throw new Exception("Network not detected");            		
            	}
                response = networkManager.postMultipart(ServerInterface.buildRequestUrl(context, sCmds,serverInterface.encrypted), command.getBuffer());
            }
            catch (Exception e){
            	DebugLog.errorThrowable("SendCommandToServerThread", "Exception", e);
            	reqStatus = NetworkError.NOT_AVAILABLE;
            }
        }
        if (response == null){
            response = "";
        }
        serverInterface.handleServerResponse(response, reqStatus);
    }
}
