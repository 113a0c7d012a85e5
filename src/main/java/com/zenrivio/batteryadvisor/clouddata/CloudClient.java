/*
 * Contract for a cloud client that runs its work and then reports completion.
 */
package com.zenrivio.batteryadvisor.clouddata;

public interface CloudClient {

    interface CompletionListener {
        void onComplete();
    }

	void execute();

    void setListener(CompletionListener listener);
}
