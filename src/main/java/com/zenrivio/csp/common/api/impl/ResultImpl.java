/*
 * Shared result holder: keeps a callback, a success flag and an error id, and can fire the
 * callback the moment it is attached once notification is enabled.
 */
package com.zenrivio.csp.common.api.impl;

import com.zenrivio.csp.common.listener.Completable;
import com.zenrivio.csp.common.listener.IdProvider;
import com.zenrivio.csp.common.listener.ResultCallback;
import com.zenrivio.csp.common.listener.ResultHolder;

/**
 * This is a common class that implements the ResultHolder functionality for reuse across the project.
 *
 */
public class ResultImpl implements ResultHolder{
    protected ResultCallback result;
    protected Completable status;
    protected IdProvider idProvider;
    /**
     * Set true by ClientApi after the outcome is filled in, so a callback attached afterwards is
     * not missed.
     */
    protected boolean notifyOnSet;


    @Override
    public void setResult(ResultCallback result) {
        this.result = result;
        // With notification on, the callback runs synchronously on the calling thread and receives
        // this holder.
        if(shouldNotify()) {
            getResult().onResult(this);
        }
    }

    @Override
    public ResultCallback getResult() {
        return result;
    }

    @Override
    public boolean hasResult() {
        return result!=null;
    }

    public Completable getStatus() {
         // A holder whose success was never set reports not done; a new wrapper is created on each
         // such call.
         return status == null? new BooleanStatus(false) : status;
    }

    public void setSuccess(boolean status) {
        this.status = new BooleanStatus(status);
    }

    public IdProvider getIdProvider() {
        return idProvider;
    }

    public void setIdProvider(IdProvider idProvider) {
        this.idProvider = idProvider;
    }

    private class BooleanStatus implements Completable {
        private boolean value;

        BooleanStatus(boolean status) {
            this.value = status;
        }

        @Override
        public boolean isDone() {
            return value;
        }
    }

    public  boolean shouldNotify() {
        return notifyOnSet;
    }

    public void setNotify(boolean value) {
        this.notifyOnSet  = value;
    }
}
