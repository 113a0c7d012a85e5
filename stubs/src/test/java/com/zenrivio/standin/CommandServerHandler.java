package com.zenrivio.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the server that commands the device (the command channel: ServerInterface's
 * SERVER_URL and SERVER_PT_URL, read by SendCommandToServerThread). That server is not rebuilt:
 * this takes the request, whatever it carries, and answers a page with an empty body, which the
 * channel reads as no command.
 */
public class CommandServerHandler implements Handler {

    @Override
    public void handle(Call call) throws IOException {
        call.reply(200, "text/html", "<html><body></body></html>".getBytes(StandardCharsets.UTF_8));
    }
}
