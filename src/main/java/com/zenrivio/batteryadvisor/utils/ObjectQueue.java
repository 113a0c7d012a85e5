/*
 * A first-in, first-out queue of arbitrary objects; each method locks the backing list, so threads
 * can enqueue and dequeue at the same time.
 */
package com.zenrivio.batteryadvisor.utils;

import java.util.Iterator;
import java.util.LinkedList;

public class ObjectQueue {
    private LinkedList<Object> items = new LinkedList<Object>();
    public ObjectQueue ()
    {
    }

    public void enqueue(Object item)
    {
        synchronized(items)
        {
            items.add(item);
        }
        return;
    }


    /**
     * Removes the oldest item; on an empty queue LinkedList.removeFirst throws
     * NoSuchElementException, so check isEmpty or size first.
     */
    public Object dequeue()
    {
        synchronized(items)
        {
           return items.removeFirst();

        }

    }

    public boolean isEmpty()
    {
        synchronized(items)
        {
           return items.isEmpty();
        }

    }

    public int size()
    {
        synchronized(items)
        {
            return items.size();
        }

    }



    /**
     * Removes the elements one at a time through the iterator while holding the same lock.
     */
    public void clear()
    {

        synchronized(items)
        {
            //safely traverse through the array and remove all elements
            Iterator<Object> it = items.iterator();
            while (it.hasNext())
            {
                it.next();
                it.remove();

            }
        }
    }
}
