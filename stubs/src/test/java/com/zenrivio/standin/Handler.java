package com.zenrivio.standin;

import java.io.IOException;

/**
 * Part of the stand-in server (StandInServer): answers the requests routed to it, through
 * Call.reply. A handler that does not reply leaves the request to the data files. One instance
 * a class per JVM, made with its no-argument constructor when routed from a routes file.
 */
public interface Handler {

    void handle(Call call) throws IOException;
}
