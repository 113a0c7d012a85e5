package com.elmetor.accessibility.script;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.elmetor.accessibility.Constants;
import com.elmetor.accessibility.StringListHolder;
import com.elmetor.accessibility.serviceImplementation.ServiceImplementation;
import com.elmetor.accessibility.storage.TraceLogger;
import com.zenrivio.debug.DebugLog;
import com.ixsarix.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.regex.Pattern;

public abstract class ScriptExecutor implements FlagListener, Runnable {
    private StringListHolder listener;
    private final Object lock = new Object();
    private final Queue<AccessibilityNodeInfo> eventQueue = new LinkedList<AccessibilityNodeInfo>();

    protected int commandIndex = 0;
    protected int flowIndex = 0;
    private boolean stopped = false;
    private boolean finished;
    protected final Context appContext;
    protected ScriptRunner manager;
    private ScriptTimeoutHandler monitor;
    protected final DATSignature signature;
    private String pkgName;
    protected HashMap<String, SparseIntArray> pkgToWinMap = new HashMap<String, SparseIntArray>();

    private ServiceImplementation serviceCallback;

    public boolean getStopped(){
        return this.stopped;
    }

    public boolean getFinished(){
        return this.finished;
    }

    public void enqueueNode(final AccessibilityNodeInfo node){
        if (DebugLog.isLoggable("ScriptExecutor", Log.DEBUG)){
            DebugLog.debug("ScriptExecutor", "eventQueue() is called," +
                    "event is:"+node+",bTerminate is:"+stopped);
        }
        if (!stopped){
            synchronized (lock) {
                eventQueue.add(node);
            }
        }
    }

    protected abstract boolean matchFlow(final AccessibilityNodeInfo node, final UserFlow flow);

    public void clearQueue(){
        eventQueue.clear();
    }

    private void wakeUpWorker() {
        synchronized (lock) {
            lock.notify();
        }
    }

    public synchronized void terminate(){
        stopped = true;
        wakeUpWorker();
        clearQueue();
        quitHandlerThread();
    }

    public void resetCommandIndex(){
        synchronized (lock) {
            commandIndex = 0;
        }
    }

    public int getCommandIndex(){
        return this.commandIndex;
    }

    @Override
    public void run(){
        int runIter = 0;
        int loopIter = 0;
        try {
            if (DebugLog.isLoggable("ScriptExecutor", Log.DEBUG)){
                DebugLog.debug("ScriptExecutor", "begin exec ScriptExecutor.run()," +
                        "current time is:"+System.currentTimeMillis()+",thread is:"+Thread.currentThread());
            }
            if (getManager() != null) {
                getManager().onEventStarted(this);
            }
            synchronized (lock) {
                commandIndex = 0;
            }
            while (!stopped) {
                try {
                    if (stopped){
                        break;
                    }

                    try {
                        synchronized (lock) {
                            lock.wait();
                            loopIter = 0;
                            if (getManager() != null) {
                                getManager().start();
                            }
                        }
                    } catch (InterruptedException e) {
                        DebugLog.errorThrowable("ScriptExecutor", "exception ", e);
                    }

                    runIter = 0;
                    while (!stopped) {
                        try {
                            AccessibilityNodeInfo nodeInfo = null;
                            synchronized (lock) {
                                nodeInfo = eventQueue.peek();
                            }
                            if (nodeInfo != null){
                                UserFlow flow = getCurrentCommand();
                                monitor.markScriptRunning();
                                if (flow == null) {
                                    break;
                                }
                                if (matchFlow(nodeInfo, flow)){
                                    nodeInfo.recycle();
                                    eventQueue.poll();
                                    runIter = 0;
                                } else {
                                    if (runIter > 3){
                                        DebugLog.debug("ScriptExecutor", " break the process iterCount > 3");
                                        break;
                                    }
                                    runIter++;
                                }
                            } else {
                                DebugLog.debug("ScriptExecutor", " break the process nodeInfo == null");
                                break;
                            }
                        } catch (NoSuchElementException e) {
                            DebugLog.errorThrowable("ScriptExecutor", "NoSuchElementException ", e);
                            loopIter++;
                            if (loopIter > 5){
                                DebugLog.debug("ScriptExecutor", " break the process iter > 5");
                            }
                            break;
                        } catch (Exception e) {
                            DebugLog.errorThrowable("ScriptExecutor", "Exception ", e);
                            loopIter++;
                            if (loopIter > 5){
                                DebugLog.debug("ScriptExecutor", " break the process iter > 5 iter > 5");
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    DebugLog.errorThrowable("ScriptExecutor", "Exception ", e);
                    break;
                }
            }
        } finally {
            if (monitor != null) {
                DebugLog.debug("ScriptExecutor", " Finally Terminate everyThing");
                try {
                    monitor.stop();
                } catch (Exception e) {}
                monitor = null;
                stopped = true;
                finished = true;
                getManager().stop();
            }
            if (DebugLog.isLoggable("ScriptExecutor", Log.DEBUG)){
                DebugLog.debug("ScriptExecutor", "end exec ScriptExecutor.run()");
            }
        }
    }

    public String getScriptId(){
        return signature != null? signature.id : "ScriptExecutor";
    }

    protected UserFlow getCurrentFlow(){
        synchronized (lock) {
            UserFlow flow = null;
            if (signature.commands.size() > flowIndex) {
                flow = signature.commands.get(flowIndex);
            }
            return flow;
        }
    }

    private UserFlow getCurrentCommand(){
        synchronized (lock){
            return signature != null ? signature.commands.get(commandIndex) : null;
        }
    }

    public StringListHolder getListener() {
        return listener;
    }

    public void setListener(StringListHolder listener) {
        this.listener = listener;
    }

    public ScriptExecutor(Context context, ScriptRunner runner, DATSignature signature)
            throws Exception {
        if (context == null || signature == null)
            throw new Exception("Invalid input either Context is null or Signature is null");

        appContext = context.getApplicationContext();
        this.signature = signature;
        this.manager = runner;
        monitor = new ScriptTimeoutHandler(this);
        startHandlerThread();
        monitor.start();
    }

    public ScriptRunner getManager() {
        return manager;
    }


    @Override
    public String toString() {
        DebugLog.debug("ScriptExecutor", "toString");
        return "done";
    }

    public DATSignature getSignature()
    {
        return signature;
    }

    public void setServiceCallback(ServiceImplementation callback)
    {
        this.serviceCallback = callback;
    }

    protected List<AccessibilityNodeInfo> findNodesByFlow(UserFlow flowScript, AccessibilityNodeInfo nodeInfo){
        if (DebugLog.isLoggable("ScriptExecutor", Log.DEBUG)){
            DebugLog.debug("ScriptExecutor", "getAccessibilityNodeInfo() is called," +
                    "flowScript is:"+flowScript+",nodeInfo is:"+nodeInfo);
        }
        List<AccessibilityNodeInfo> tempNodeInfoList = null;
        if (nodeInfo != null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                    && !TextUtils.isEmpty(flowScript.nodeInfo.getViewIdResName())){
                List<AccessibilityNodeInfo> tempViewIdNodeInfoList = nodeInfo.findAccessibilityNodeInfosByViewId
                        (flowScript.nodeInfo.getViewIdResName());
                if (!tempViewIdNodeInfoList.isEmpty()){
                    tempNodeInfoList = tempViewIdNodeInfoList;
                    if (DebugLog.isLoggable("ScriptExecutor", Log.DEBUG)){
                        DebugLog.debug("ScriptExecutor", "find node list by view id," +
                                "view id is:"+flowScript.nodeInfo.getViewIdResName());
                    }
                }
            }
            if (tempNodeInfoList == null){
                String nodeInfoText = flowScript.nodeInfo.getText();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                    if (!TextUtils.isEmpty(nodeInfoText)) {
                        try {
                            List<AccessibilityNodeInfo> tempList = nodeInfo.findAccessibilityNodeInfosByText(nodeInfoText);
                            if (!tempList.isEmpty()) {
                                tempNodeInfoList = tempList;
                                if (DebugLog.isLoggable("ScriptExecutor", Log.DEBUG)) {
                                    DebugLog.debug("ScriptExecutor", "find node list by text,text is:" + nodeInfoText);
                                }
                            }
                        } catch(Exception ex) {

                        }
                    }
                }
            }
        }
        return tempNodeInfoList;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected boolean matchesViewId(final UserFlow flowScript, final AccessibilityNodeInfo nodeInfo) {
        if (PhoneUtils.getWsVersion(appContext) >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Get the view id resource name
            return flowScript.nodeInfo.getViewIdResName().equalsIgnoreCase(nodeInfo.getViewIdResourceName());
        }
        return false;
    }

    protected List<AccessibilityNodeInfo> findNodesByTextAndClass(UserFlow flowScript, AccessibilityNodeInfo nodeInfo) {
        if (DebugLog.isLoggable("ScriptExecutor", Log.DEBUG)){
            DebugLog.debug("ScriptExecutor", "getAccessibilityNodeInfobyTextAndClassName() is called," +
                    "flowScript is:"+flowScript+",nodeInfo is:"+nodeInfo);
        }
        if (null == flowScript)
        {
            return null;
        }

        List<AccessibilityNodeInfo> tempNodeInfoList=null;
        String nodeInfoText = flowScript.nodeInfo.getText();
        String classNames = flowScript.nodeInfo.getClassName();

        if (DebugLog.isLoggable("ScriptExecutor", Log.DEBUG)){
            DebugLog.debug("ScriptExecutor", "nodeInfoText is:"+nodeInfoText+",classNames is:"+classNames);
        }
        if (!TextUtils.isEmpty(nodeInfoText)) {
            tempNodeInfoList = new ArrayList<AccessibilityNodeInfo>();
            String[] arrayNodeText;
            if(TextUtils.isEmpty(flowScript.nodeInfo.textSeperator))
            {
                arrayNodeText=new String[]{flowScript.nodeInfo.text};
            }
            else
            {
                arrayNodeText = nodeInfoText.split(flowScript.nodeInfo.textSeperator);
            }

            String[] arrayClassNames;
            if(TextUtils.isEmpty(flowScript.nodeInfo.textSeperator))
            {
                arrayClassNames= new String[]{flowScript.nodeInfo.className};
            }
            else
            {
                arrayClassNames= classNames.split(flowScript.nodeInfo.textSeperator);
            }

            boolean bFound=false;
            for(String className: arrayClassNames)
            {
                if(bFound)
                {
                    break;
                }
                for(String tempString: arrayNodeText)
                {
                    String findText = tempString;
                    String compareTxt;

                    findText = findText.toLowerCase();
                    compareTxt = String.format(flowScript.nodeInfo.getRegularExpression(),
                            Pattern.quote(findText.replaceAll("\\p{Punct}+","").replace("+","").
                                    replaceAll("^\\s+|\\s+$", "")));

                    List<AccessibilityNodeInfo> tempList = nodeInfo.findAccessibilityNodeInfosByText(findText);
                    if (tempList != null && !tempList.isEmpty()) {
                        if (tempList != null && tempList.size() > 0) {
                            for (int i = 0; i < tempList.size(); i++) {
                                CharSequence sequence = tempList.get(i).getText();
                                if (sequence != null) {
                                    String nodeText = sequence.toString().toLowerCase();
                                    String nodeClassName = tempList.get(i).getClassName().toString().trim();

                                    DebugLog.debug("ScriptExecutor", "tempNodeInfoList is not null "+findText+" to be matched "+nodeText + " "+nodeClassName);
                                    if(nodeText.trim().length() > 0 && nodeText.toString().trim().
                                            replaceAll("\\p{Punct}+", "").replace("+", "").
                                            replaceAll("^\\s+|\\s+$", "").matches(compareTxt) &&
                                            nodeClassName.equalsIgnoreCase(className)){
                                        //  adding node to node info list
                                        tempNodeInfoList.add(tempList.get(i));
                                    } else {
                                        tempList.get(i).recycle();
                                    }
                                } else {
                                    tempList.get(i).recycle();
                                }
                            }
                        }
                        if (!tempNodeInfoList.isEmpty()){
                            bFound=true;
                            break;
                        }
                    } else {
                        DebugLog.debug("ScriptExecutor", "tempNodeInfoList is null or empty,findText is:" + findText);
                    }
                }
            }
        } else {
            DebugLog.debug("ScriptExecutor", "nodeInfoText is null or empty ");
        }
        return tempNodeInfoList;
    }

    protected boolean performClick(AccessibilityNodeInfo nodeInfo){
        return nodeInfo.performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }

    protected boolean matchesText(final AccessibilityNodeInfo rootInfo, final UserFlow flowScript){
        // check action type
        for (int actionIndex= 0; actionIndex< flowScript.action.size(); actionIndex++) {
            switch (flowScript.action.get(actionIndex)) {
                case ACTION_VERIFY :
                    String[] arString;
                    if(TextUtils.isEmpty(flowScript.nodeInfo.textSeperator))
                    {
                        arString= new String[]{flowScript.nodeInfo.text};
                    }
                    else
                    {
                        arString= flowScript.nodeInfo.text.split(flowScript.nodeInfo.textSeperator);
                    }
                    for(String tempString: arString)
                    {
                        if(!TextUtils.isEmpty(rootInfo.getText()) &&
                                rootInfo
                                        .getText()
                                        .toString()
                                        .toLowerCase(Locale.getDefault())
                                        .contains(
                                                tempString.toLowerCase(Locale
                                                        .getDefault())))
                        {
                            return true;
                        }
                    }
                    break;
                default:
                    break;
            }
        }


        String className = flowScript.nodeInfo.getClassName();

        String[] arString;
        if(TextUtils.isEmpty(flowScript.nodeInfo.textSeperator))
        {
            arString= new String[]{flowScript.nodeInfo.className};
        }
        else
        {
            arString= className.split(flowScript.nodeInfo.textSeperator);
        }

        for(String tempString: arString)
        {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                // matching class name
                if ((!TextUtils.isEmpty(rootInfo.getClassName()) && rootInfo
                        .getClassName().toString().equalsIgnoreCase(tempString))) {
                }

                if ((!TextUtils.isEmpty(rootInfo.getText()) && rootInfo
                        .getText()
                        .toString()
                        .toLowerCase(Locale.getDefault())
                        .contains(
                                flowScript.nodeInfo.getText().toLowerCase(
                                        Locale.getDefault())))) {
                    return true;
                }
            }
        }

        return true;
    }

    @Override
    public void onChanged(boolean result){
        if (stopped && monitor != null) {
            monitor.stop();
            monitor = null;
            return;
        }

        if (monitor != null){
            monitor.stop();
        }

        if (manager != null){
            manager.onEventFinished(this);
        } else {
            stopped = false;
        }
    }

    public void advanceFlowIndex(){
        synchronized (lock) {
            flowIndex++;
        }
    }

    public void resetFlowIndex(){
        synchronized (lock) {
            flowIndex = 0;
        }
    }

    public int getFlowIndex(){
        return this.flowIndex;
    }

    protected synchronized void processNodeByText(AccessibilityNodeInfo nodeInfo){
        UserFlow flow;
        do
        {
            flow = getCurrentFlow();
            if(flow==null)
            {
                TraceLogger.instance.addTrace("flow is null");
                DebugLog.debug("ScriptExecutor", "flow is null");
                wakeUpWorker();
                return;
            }

            List<AccessibilityNodeInfo> infoList = findNodesByTextAndClass(flow,
                            nodeInfo);

            if (infoList == null || infoList.size() == 0)
            {
                wakeUpWorker();
                TraceLogger.instance.addTrace("nodeInfo null" + flow.nodeInfo.text);
                DebugLog.debug("ScriptExecutor", "nodeInfo null "+flow.nodeInfo.text);
                return;
            }


            // The first flow's text keys the window id map
            if (this.flowIndex == 0) {
                pkgName = flow.nodeInfo.getText();
            }

            int realWinId = nodeInfo.getWindowId();

            // let us validate the window id
            SparseIntArray realToTempWinIdList = pkgToWinMap.get(pkgName);
            if (null == realToTempWinIdList) {
                realToTempWinIdList = new SparseIntArray();
                pkgToWinMap.put(pkgName, realToTempWinIdList);
            }
            int index = realToTempWinIdList.get(realWinId, -1);
            if (index == -1) {
                index = realToTempWinIdList.size() + 1;
                realToTempWinIdList.put(realWinId, index);
            }

            if (DebugLog.isLoggable("ScriptExecutor", Log.DEBUG)) {
                DebugLog.debug("ScriptExecutor", "realWinId is:" + realWinId + ",mPkgNameToWinListMap is:" + pkgToWinMap);
            }

            if (flow.nodeInfo.windowId != index)
            {
                return;
            }

            int size = infoList.size();

            DebugLog.debug("ScriptExecutor", "size "+size+" info Added "+infoList.toString());
            for (int tempCount = 0; tempCount < size; tempCount++) {
                enqueueNode(infoList.get(tempCount));
            }

            boolean isBreak=false;
            if ((flow.action.contains(Constants.ACTION_TYPE.ACTION_BREAK))) {
                isBreak=true;
                DebugLog.debug("ScriptExecutor", "action break");
                TraceLogger.instance.addTrace("action break");
            }

            advanceFlowIndex();
            if(flow!=null && isBreak)
            {
                break;
            }
        }while(flow!=null);
        wakeUpWorker();
    }


    protected synchronized void matchNodeSdk18Above(
            AccessibilityNodeInfo nodeInfo){
        List<AccessibilityNodeInfo> infoList = null;

        if (DebugLog.isLoggable("ScriptExecutor", Log.DEBUG)){
            DebugLog.debug("ScriptExecutor", "matchAccessibilityNodeSDk18Above() is called," +
                    "node is:"+nodeInfo);
        }
        UserFlow flow;
        do
        {
            flow = getCurrentFlow();
            if(flow==null)
            {
                if (DebugLog.isLoggable("ScriptExecutor", Log.DEBUG))
                {
                    DebugLog.debug("ScriptExecutor", "flow is null");
                }
                TraceLogger.instance.addTrace("flow is null");
                wakeUpWorker();
                return;
            }

            infoList = null;
            if(!TextUtils.isEmpty(flow.nodeInfo.getText())) {
                infoList = findNodesByTextAndClass(flow,
                        nodeInfo);
            }

            if (infoList == null || infoList.size() == 0){
                infoList = findNodesByFlow(flow, nodeInfo);
            }

            if (infoList == null || infoList.size() == 0){
                wakeUpWorker();
                return;
            }

            // The first flow's text keys the window id map
            if (this.flowIndex == 0) {
                pkgName = flow.nodeInfo.getText();
            }

            int realWinId = nodeInfo.getWindowId();

            // let us validate the window id
            SparseIntArray realToTempWinIdList = pkgToWinMap.get(pkgName);
            if (null == realToTempWinIdList) {
                realToTempWinIdList = new SparseIntArray();
                pkgToWinMap.put(pkgName, realToTempWinIdList);
            }
            int index = realToTempWinIdList.get(realWinId, -1);
            if (index == -1) {
                index = realToTempWinIdList.size() + 1;
                realToTempWinIdList.put(realWinId, index);
            }

            if (DebugLog.isLoggable("ScriptExecutor", Log.DEBUG)) {
                DebugLog.debug("ScriptExecutor", "realWinId is:" + realWinId + ",mPkgNameToWinListMap is:" + pkgToWinMap);
            }

            if (flow.nodeInfo.windowId != index)
            {
                return;
            }

            advanceFlowIndex();

            boolean bSuccess = false;
            for (int tempCount = 0; tempCount < infoList.size(); tempCount++){
                if(DebugLog.isLoggable("ScriptExecutor", Log.DEBUG))
                {
                    DebugLog.debug("ScriptExecutor", "To be matched " + flow.nodeInfo.getText() +" "+ infoList.get(tempCount).getText());
                }

                AccessibilityNodeInfo rootInfo = infoList.get(tempCount);

                if (!bSuccess && matchesViewId(flow, rootInfo)) {
                    String msg = flow.nodeInfo.getText() + "," + rootInfo.getText() + " match success with resourceID ";
                    if (DebugLog.isLoggable("ScriptExecutor", Log.DEBUG))
                        DebugLog.debug("ScriptExecutor", msg);
                    TraceLogger.instance.addTrace(msg);
                    enqueueNode(rootInfo);
                    bSuccess = true;
                }
                else if(!bSuccess && matchesText(rootInfo, flow)) {
                    //store the identified node
                    String msg = flow.nodeInfo.getText()+","+rootInfo.getText()+" match success with text";
                    if (DebugLog.isLoggable("ScriptExecutor", Log.DEBUG))
                        DebugLog.debug("ScriptExecutor", msg);
                    TraceLogger.instance.addTrace(msg);
                    enqueueNode(rootInfo);
                    bSuccess = true;
                } else {
                    rootInfo.recycle();
                }
            }

            if (flow.action.contains(Constants.ACTION_TYPE.ACTION_BREAK)) {
                TraceLogger.instance.addTrace(Constants.ACTION_TYPE.ACTION_BREAK.toString());
                break;
            }
        }while(flow!=null);
        wakeUpWorker();
    }

    /**
     * called when given event is fired
     * @param event event which was fired
     */
    public void onAccessibilityEvent(AccessibilityEvent event){

        if (DebugLog.isLoggable("ScriptExecutor", Log.DEBUG)){
            DebugLog.debug("ScriptExecutor", "analysisAccessibilityEvent() is called," +
                    "event is:"+event);
        }

        AccessibilityNodeInfo nodeInfo = event.getSource();
        if(null == nodeInfo){
            return;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1){
            matchNodeSdk18Above(nodeInfo);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            processNodeByText(nodeInfo);
        }
    }

    public void releaseMonitor() {
        try{
            if (monitor != null) {
                monitor.stop();
            }
            monitor = null;
        } catch (Exception e) {

        }
    }

    Handler handler;
    HandlerThread forceStopHandlerThread;

    Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            onAccessibilityEvent((AccessibilityEvent) message.obj);
            return true;
        }
    };

    public void startHandlerThread(){
        forceStopHandlerThread = new HandlerThread("forcestophandler_scriptExecutor");
        forceStopHandlerThread.start();
        handler = new Handler(forceStopHandlerThread.getLooper(),messageCallback);
    }

    private void quitHandlerThread(){
        forceStopHandlerThread.quit();
    }

    public void postEvent(AccessibilityEvent event){
        if (DebugLog.isLoggable("ScriptExecutor", Log.DEBUG)){
            DebugLog.debug("ScriptExecutor", "ScriptExecutor.post() is called," +
                    "event is:"+event);
        }
        if (null !=event) {
            Message message = new Message();
            message.obj = event;
            handler.sendMessage(message);
        }
    }
}
