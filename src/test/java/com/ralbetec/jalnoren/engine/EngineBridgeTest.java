/*
 * Robolectric tests of the Unity bridge. EngineMessageManager.sendMessage(key, value) hands
 * "gameStatus" codes to every registered GameStatusHandler, "openProtocol" to the protocol handler
 * and other keys to the custom handler. Commands for the engine end up in UnityPlayer.sentMessages
 * as CommonAction JSON. Handlers, the started flag and sentMessages are shared static state. setUp
 * marks the engine started and clears the messages; tearDown removes every handler kept in
 * handlers and resets the protocol and custom handlers.
 */
package com.ralbetec.jalnoren.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralbetec.jalnoren.engine.constants.GameStatus;
import com.ralbetec.jalnoren.engine.template.GameStatusHandler;
import com.ralbetec.jalnoren.engine.template.GameStatusHandler4App;
import com.ralbetec.jalnoren.engine.template.SimpleGameStatusHandler;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EngineBridgeTest {
    /**
     * Handler calls in the order they happen, each named after its callback.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * Every handler a test registers goes here so tearDown can remove it. A handler registered
     * without the helpers must be added by hand, as the recorder is.
     */
    private final List<GameStatusHandler> handlers = new ArrayList<>();

    @Before
    public void setUp() {
        // The engine counts as started from here on (a late registrant gets engineStart at once).
        EngineMessageManager.sendMessage("gameStatus", GameStatus.EngineStart);
        // Cleared after EngineStart so each test sees only the messages it causes.
        UnityPlayer.sentMessages.clear();
    }

    @After
    public void tearDown() {
        for (GameStatusHandler h : handlers) {
            EngineMessageManager.removeGameStatusHandler(h);
        }
        // Null resets the handler so the next test starts without one; the custom handler is reset
        // the same way.
        EngineMessageManager.setProtocolHandler(null);
        EngineMessageManager.setCustomMessageHandler(null);
    }

    /** What reached the Unity stand-in through U3D_NCI, as the JSON actions. */
    private static List<String> sent() {
        List<String> out = new ArrayList<>();
        for (String[] m : UnityPlayer.sentMessages) {
            // Every outbound message goes to the same object and method; only the payload m[2]
            // varies.
            assertEquals("NativePluginEventHandler", m[0]);
            assertEquals("U3D_NCI", m[1]);
            out.add(m[2]);
        }
        return out;
    }

    private static String action(String action, String params) {
        // For example, action("LoadGame", "cfg") gives
        // {"actionType":"CommonAction","action":"LoadGame","params":"cfg"}, and null params leaves
        // the params key out. sent() is compared with it text for text.
        return "{\"actionType\":\"CommonAction\",\"action\":\"" + action + "\""
                + (params == null ? "" : ",\"params\":\"" + params + "\"") + "}";
    }

    private GameStatusHandler4App appHandler(String name) {
        // Only the four game callbacks are overridden. engineStart stays GameStatusHandler4App's
        // own, which the first test sees send LoadGame.
        GameStatusHandler4App h = new GameStatusHandler4App() {
            public void gameLoaded() { seen.add(name + ".gameLoaded"); }
            public void gameStart() { seen.add(name + ".gameStart"); }
            public void gameExit() { seen.add(name + ".gameExit"); }
            public void gameCompleted() { seen.add(name + ".gameCompleted"); }
        };
        handlers.add(h);
        return h;
    }

    private SimpleGameStatusHandler simpleHandler() {
        // Only the two hooks are overridden; the LoadGame, StartGame and ExitGame commands come
        // from SimpleGameStatusHandler itself.
        SimpleGameStatusHandler h = new SimpleGameStatusHandler() {
            protected void onGameStart() { seen.add("onGameStart"); }
            protected void onGameExit() { seen.add("onGameExit"); }
        };
        handlers.add(h);
        return h;
    }

    @Test
    public void statusMessagesReachEveryHandler() {
        GameStatusHandler recorder = new GameStatusHandler() {
            public void engineStart() { seen.add("engineStart"); }
            public void gameLoaded() { seen.add("gameLoaded"); }
            public void gameStart() { seen.add("gameStart"); }
            public void gameExit() { seen.add("gameExit"); }
            public void gameCompleted() { seen.add("gameCompleted"); }
            public void gameDestroy() { seen.add("gameDestroy"); }
        };
        handlers.add(recorder);
        // Handlers are called in registration order, so each recorder entry comes before the
        // matching app entry.
        EngineMessageManager.addGameStatusHandler(recorder);
        EngineMessageManager.addGameStatusHandler(appHandler("app"));
        // The engine already counts as started, so registering delivered engineStart to both
        // handlers at once. Clearing here drops those calls, and the next line drops the LoadGame
        // that the app handler sent.
        seen.clear();
        UnityPlayer.sentMessages.clear();
        // The codes trace as 0 engineStart, 1 gameLoaded, 2 gameStart, 3 gameExit, 10
        // gameCompleted and 11 gameDestroy; 100 calls nothing. Every call returns "".
        for (String s : new String[]{"0", "1", "2", "3", "10", "11", "100"}) {
            assertEquals("", EngineMessageManager.sendMessage("gameStatus", s));
        }
        assertEquals(List.of("engineStart", "gameLoaded", "app.gameLoaded", "gameStart", "app.gameStart",
                "gameExit", "app.gameExit", "gameCompleted", "app.gameCompleted", "gameDestroy"), seen);
        // The app handler's engineStart loads the game (no splash pending).
        assertEquals(List.of(action("LoadGame", null)), sent());
    }

    @Test
    public void protocolAndCustomMessages() {
        // The protocol handler's answer becomes sendMessage's result, so "p" comes back as
        // "answer:p".
        EngineMessageManager.setProtocolHandler(data -> "answer:" + data);
        EngineMessageManager.setCustomMessageHandler((key, msg) -> {
            seen.add(key + "=" + msg);
            // This return value is dropped: sendMessage still gives "" for the custom key.
            return "ignored";
        });
        assertEquals("answer:p", EngineMessageManager.sendMessage("openProtocol", "p"));
        assertEquals("", EngineMessageManager.sendMessage("share", "m"));
        // An empty or null key reaches neither handler, so only share=m is recorded.
        assertEquals("", EngineMessageManager.sendMessage("", "lost"));
        assertEquals("", EngineMessageManager.sendMessage(null, "lost"));
        assertEquals(List.of("share=m"), seen);
    }

    @Test
    public void simpleHandlerLoadsStartsAndExitsGame() {
        SimpleGameStatusHandler h = simpleHandler();
        // The engine is already started, so register loads "cfg" at once; it is the first message
        // sent.
        h.register("cfg");
        assertEquals("cfg", EngineHelper.getGameConfig());
        EngineMessageManager.sendMessage("gameStatus", GameStatus.GameLoaded);
        EngineMessageManager.sendMessage("gameStatus", GameStatus.GameStart);
        EngineMessageManager.sendMessage("gameStatus", GameStatus.GameExit);
        h.reload("cfg2");
        h.unRegister();
        // After unRegister, neither reload("cfg3") nor the GameLoaded that follows sends anything,
        // so the list ends at LoadGame with cfg2.
        h.reload("cfg3");
        EngineMessageManager.sendMessage("gameStatus", GameStatus.GameLoaded);
        assertEquals(List.of(action("LoadGame", "cfg"), action("StartGame", null), action("ExitGame", null),
                action("LoadGame", "cfg2")), sent());
        assertEquals(List.of("onGameStart", "onGameExit"), seen);
    }

    @Test
    public void splashSkipsLoadingAndEndsOnce() {
        String endSplash = "{\"actionType\":\"END_SPLASH\"}";
        SimpleGameStatusHandler simple = simpleHandler();
        simple.register("cfg");
        UnityPlayer.sentMessages.clear();
        // With only the simple handler registered, startSplash ends the splash at once and leaves
        // nothing pending.
        EngineHelper.startSplash();
        assertEquals(List.of(endSplash), sent());
        assertFalse(EngineHelper.needEndSplash());
        simple.unRegister();

        // GameStatusHandler4App dispatches GameLoaded instead of loading; END_SPLASH goes once.
        EngineMessageManager.addGameStatusHandler(appHandler("app"));
        UnityPlayer.sentMessages.clear();
        seen.clear();
        // With the app handler, startSplash calls its gameLoaded and sends nothing yet, so
        // END_SPLASH stays pending.
        EngineHelper.startSplash();
        assertEquals(List.of("app.gameLoaded"), seen);
        assertEquals(List.of(), sent());
        // The two startGame calls and the check together give one END_SPLASH ahead of one
        // StartGame; the repeat and the check add nothing.
        EngineCallbackManager.startGame();
        EngineCallbackManager.startGame();
        EngineHelper.checkEndSplash();
        assertEquals(List.of(endSplash, action("StartGame", null)), sent());
    }

    @Test
    public void nativeStatusMapsOnlyOneAndTwo() {
        EngineMessageManager.addGameStatusHandler(appHandler("app"));
        seen.clear();
        for (int status : new int[]{1, 2, 0, 3, 10}) {
            // Native int codes differ from the string ones: 1 gives gameStart and 2 gives
            // gameExit, while 0, 3 and 10 call nothing.
            EngineHelper.gameStatus(status);
        }
        assertEquals(List.of("app.gameStart", "app.gameExit"), seen);
    }
}
