package com.zenrivio.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.zenrivio.encryption.AESEncryption;
import com.zenrivio.exceptions.SMSCommandException;
import com.zenrivio.framework.FrameworkManager;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The command parser's rules: the build tag, the server's sequence numbers and their threshold, and
 * the form of an SMS command. The app registers no CommandFactory, so the test hands one to the
 * command manager that framework.xml declares; it knows the command "lk".
 */
@RunWith(RobolectricTestRunner.class)
// Its own sandbox, so ConfigManager's singleton is made with this test's preferences.
@Config(instrumentedPackages = "com.zenrivio.wsstorage")
public class CommandParserTest {
    private static final String KEY = "000102030405060708090a0b0c0d0e0f";
    private static Command lock;
    private final Application app = RuntimeEnvironment.getApplication();
    private ConfigManager config;

    @Before
    public void aBuildWithItsTagAndKey() {
        config = ConfigManager.getInstance(app);
        config.setConfig(ConfigManager.Configuration.BUILD_TAG, "WS");
        config.setConfig(ConfigManager.Configuration.ENC_KEY, KEY);
        config.setServerSeqNum(0);
        FrameworkManager.getInstance(app).waitUntilInitialized();
        if (lock == null) {
            lock = new Command() {
                @Override
                public void execute() {
                }
            };
            ((DefaultCommandManager) CommandManager.getInstance(app)).addChild(
                    (CommandFactory) token -> "lk".equals(token) ? lock : null);
        }
    }

    private Command[] sms(String sequence, String message) throws Exception {
        return CommandParser.parseCommands(app, "WS" + AESEncryption.encrypt(sequence + message, KEY), "5550100", true);
    }

    @Test
    public void anSmsCommandCountsOnlyWithinTheSequenceWindow() throws Exception {
        // "AAC" is 2 in base 64: ahead of the last number 0, within the threshold.
        assertArrayEquals(new Command[] {lock}, sms("AAC", "lk"));
        assertEquals(2, config.getLastServerSeqNum());
        assertSame(Command.Direction.INCOMING_FROM_SERVER, lock.direction);
        // The same number again, or one beyond the threshold (100) from the last, is discarded.
        assertArrayEquals(new Command[] {null}, sms("AAC", "lk"));
        assertArrayEquals(new Command[] {null}, sms("ABn", "lk")); // 103
        assertEquals(2, config.getLastServerSeqNum());
        assertArrayEquals(new Command[] {lock}, sms("ABm", "lk")); // 102
        assertEquals(102, config.getLastServerSeqNum());
    }

    @Test
    public void anSmsCommandMustBeOneKnownWellFormedCommandWithTheBuildTag() throws Exception {
        assertArrayEquals(new Command[] {null}, sms("AAC", "lk -p"));        // an argument without a value
        assertArrayEquals(new Command[] {null}, sms("AAC", "lk -p 1\nlk")); // two lines
        assertArrayEquals(new Command[] {null}, sms("AAC", "wipe"));        // no factory knows it
        assertEquals(0, config.getLastServerSeqNum());
        try {
            CommandParser.parseCommands(app, AESEncryption.encrypt("AAClk", KEY), "5550100", true);
            fail("an SMS without the build tag is refused");
        } catch (SMSCommandException expected) {
        }
    }

    @Test
    public void theServersHttpReplyIsReadWithoutTheSequenceWindow() throws Exception {
        config.setServerSeqNum(2);
        // Far ahead of the last number is accepted over HTTP; an older number is not.
        assertArrayEquals(new Command[] {lock}, CommandParser.parseCommands(app, "WSB//lk", "", false));
        assertEquals(4095 + 64 * 64, config.getLastServerSeqNum());
        assertArrayEquals(new Command[] {null}, CommandParser.parseCommands(app, "WSAAClk", "", false));
        // Without the build tag each line is parsed as it stands.
        assertArrayEquals(new Command[] {lock, null}, CommandParser.parseCommands(app, "lk\nwipe", "", false));
    }

    @Test
    public void theFieldsOfACommandAreKeyValuePairsAfterHyphens() {
        assertTrue(CommandParser.isValidCommand("lk -p 1234 -m on"));
        assertTrue(CommandParser.isValidCommand("lk"));
        assertFalse(CommandParser.isValidCommand("lk2 -p 1"));
        assertFalse(CommandParser.isValidCommand("lk -p_x 1"));
        assertFalse(CommandParser.isValidCommand("lk -p"));
        assertFalse(CommandParser.isValidCommand(""));
        assertEquals("a|b", CommandParser.joinWithPipe(CommandParser.joinWithPipe("", "a"), "b"));
        assertNull(CommandParser.parseCommand(app, "wipe -p 1", ""));
    }
}
