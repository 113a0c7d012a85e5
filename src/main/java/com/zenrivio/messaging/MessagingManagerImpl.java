/*
 * Sorts inflated children into a message list, an announcement list or the delivery strategy. On
 * initialization it passes a snapshot of the collected messages to the strategy, then runs the
 * base class's initialization. A SequenceStrategy is used unless an inflated DeliveryStrategy
 * child replaces it.
 */
package com.zenrivio.messaging;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.concurrent.UniqueItemList;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.StatefulDelegate;
import com.zenrivio.inflater.Inflatable;
import com.zenrivio.inflater.XmlInflater;

public class MessagingManagerImpl extends StatefulDelegate implements XmlInflater.InflateListener<Inflatable> {
    
    private final UniqueItemList<Message> messages = new UniqueItemList<Message>() ;
    private final UniqueItemList<Announcement> alerts = new UniqueItemList<Announcement>() ;
    private DeliveryStrategy strategy = new SequenceStrategy () ;
    
    public MessagingManagerImpl(Context context) {
        super () ;
    }
    
    public MessagingManagerImpl(Context context, AttributeSet attrs) {
        super () ;
    }

    @Override
    public void onInitialize() {
        // Dispatch happens before super.onInitialize, so messages go out first; announcements are
        // only stored by this class.
        strategy.dispatch(messages.snapshot()) ;

        super.onInitialize();
    }
    
    @Override
    public String getKey () {
        return "mfe.messaging" ;
    }
    
    @Override
    public void addChild(Inflatable item) {
        if (item instanceof Message) {
            messages.add((Message)item) ;
        } else if (item instanceof Announcement) {
            alerts.add((Announcement)item) ;
        } else if (item instanceof DeliveryStrategy) {
            // A later strategy child replaces an earlier one, so the last one inflated is the one
            // used.
            strategy = (DeliveryStrategy)item ;
        } else if (DebugLog.isLoggable("MessagingManagerImpl", Log.WARN)) {
            DebugLog.warn("MessagingManagerImpl", "addItem() doens't support " + item.getClass());
        }
     }
    
    @Override
    public void onChildrenDone() {
    }
}
