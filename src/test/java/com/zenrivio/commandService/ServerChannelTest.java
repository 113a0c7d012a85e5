package com.zenrivio.commandService;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.ixsarix.commandqueue.FlagHolder;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandListener;
import com.zenrivio.standin.Call;
import com.zenrivio.standin.StandInRunner;
import com.zenrivio.standin.StandInServer;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A queued request goes to the command server, whose answer (no command) reaches its listener. */
@RunWith(StandInRunner.class)
// Its own sandbox, so ConfigManager's singleton is made with this test's preferences. (A sandbox
// that a RobolectricTestRunner test has made already would hold its own copy of the stand-in.)
@Config(instrumentedPackages = "com.zenrivio.commandService")
public class ServerChannelTest {

    @Test
    public void theServiceSendsTheQueuedRequestAndHandsOnTheAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConfigManager config = ConfigManager.getInstance(app);
        // The setting that points the channel at the stand-in server.
        config.setConfig(ConfigManager.Configuration.SERVER_PT_URL, "http://commands.example/cmd?m=");
        config.setConfig(ConfigManager.Configuration.BUILD_TAG, "WS");
        config.setConfig(ConfigManager.Configuration.ENC_KEY_ID, "7");
        List<String> answers = new CopyOnWriteArrayList<>();
        ServerInterface request = new ServerInterface();
        request.context = app;
        request.stateChecker = new FlagHolder();
        request.commands = new ArrayList<>();
        request.listener = new CommandListener() {
            @Override
            public void onCommandAt(Command[] commands, int error) {
                answers.add("error " + error);
            }

            @Override
            public void onCommandText(Command[] commands, String text) {
                answers.add("text [" + text + "]");
            }
        };
        BaseWSService.serverRequestQueue.add(request);
        int before = StandInServer.calls("commands.example", "/cmd").size();

        Intent send = QuaveVexIntents.SEND_CMDS_TO_SERVER.createIntent(app);
        assertEquals(ServerCommandService.class.getName(),
                app.getPackageManager().resolveService(send, 0).serviceInfo.name);
        Robolectric.buildService(ServerCommandService.class, send).create().startCommand(0, 1);
        for (int i = 0; i < 100 && answers.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of("text []"), answers);
        List<Call> calls = StandInServer.calls("commands.example", "/cmd");
        assertEquals(before + 1, calls.size());
        assertEquals("WS7", calls.get(calls.size() - 1).param("m"));
    }
}
