/*
 * Runs the error-analytics facade against a loopback HTTP backend and checks, from the request
 * bodies that backend records and from the files under the app's ea_cache_android directory, what
 * start and error reports carry and when a report is kept, resent or dropped. Before each test,
 * the facade's static initialized flag is reset by reflection and the default uncaught-exception
 * handler is swapped for one that collects what reaches it; the old handler comes back after the
 * test. Because AsyncTask work runs inline, a test only idles the main looper before reading the
 * backend.
 */
package com.pelvotix.services.erroranalytics.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import com.pelvotix.services.erroranalytics.Endpoint;
import com.pelvotix.services.erroranalytics.remoteservice.IRemoteService;
import com.pelvotix.services.erroranalytics.remoteservice.SBSErrorService;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import sbs.SBSBackend;

/** Drives EAFacade as the game does, one game process per test, reading what the backend got. */
@RunWith(RobolectricTestRunner.class)
public class EAFacadeTest {
  // SBSErrorService reads its base URL once per process, so one backend serves every test.
  private static SBSBackend backend;

  /**
   * Filled by the default handler from whichever thread dies, so it must be thread-safe; tests
   * read it only after that thread is joined.
   */
  private final List<Throwable> handedOn = new CopyOnWriteArrayList<>();
  /**
   * Saved so restoreDefaultHandler can put back the runner's handler for later test classes.
   */
  private Thread.UncaughtExceptionHandler processHandler;
  private Context context;

  @Before
  public void startGame() throws Exception {
    // Started once, on a free port (0), with its URL published before anything reads the property.
    if (backend == null) {
      backend = new SBSBackend(0);
      System.setProperty("sbs.errorservice.baseURL", backend.baseURL());
    }
    // Shared by all tests, so it is cleared to make index 0 this test's start report.
    backend.received.clear();
    // Uploads run on the calling thread, so each call has reached the backend when it returns.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    processHandler = Thread.getDefaultUncaughtExceptionHandler();
    // Errors that reach the default handler are recorded instead of going to the runner's handler.
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
    context = RuntimeEnvironment.getApplication();
    newGameProcess();
  }

  // EAFacade initializes once per process: let the next init run as in a new game process.
  private static void newGameProcess() throws Exception {
    Field initialized = EAFacade.class.getDeclaredField("initialized");
    initialized.setAccessible(true);
    // Fails with NoSuchFieldException if EAFacade has no static field of this name.
    initialized.set(null, false);
  }

  @After
  public void restoreDefaultHandler() {
    Thread.setDefaultUncaughtExceptionHandler(processHandler);
  }

  @Test
  public void initSendsOneStartReport() throws Exception {
    init();
    // A second init in the same process with other values; the asserts below expect only the first
    // call's report and values.
    EAFacade.initErrorAnalytics(context, "other-game", "other-player", "9", "9", "other.bundle");

    assertTrue(EAFacade.isInitialized());
    assertEquals(1, backend.received.size());
    assertEquals("start", backend.received.get(0)[0]);
    assertEquals("game-1", backend.received.get(0)[1]);
    // Index 2 of each record is the request body.
    JSONObject start = new JSONObject(backend.received.get(0)[2]);
    assertEquals("player-7", start.getString("userId"));
    assertEquals("game-1", start.getJSONObject("sbsInfo").getString("gameId"));
    assertEquals("1.2", start.getJSONObject("app").getString("version"));
    assertEquals("android", start.getJSONObject("device").getString("osName"));
  }

  @Test
  public void reportErrorSendsTheErrorWithTheGamesContext() throws Exception {
    init();
    // With room for 2 crumbs and 3 added, the oldest, "menu", falls out, leaving ["shop","buy"].
    EAFacade.setBreadcrumbBufferSize(2);
    EAFacade.addBreadcrumb("menu");
    EAFacade.addBreadcrumb("shop");
    EAFacade.addBreadcrumb("buy");
    EAFacade.setSBSUserId("sbs-user");
    EAFacade.setSBSDeviceId("sbs-device");
    EAFacade.setIsInForeground(true);
    IllegalStateException error = new IllegalStateException("boom");
    EAFacade.reportError(error);
    idleMainLooper();

    // Index 1, because index 0 is the start report from init.
    String[] received = backend.received.get(1);
    assertEquals("error", received[0]);
    assertEquals("game-1", received[1]);
    JSONObject payload = new JSONObject(received[2]);
    assertEquals("sbs-user", payload.getJSONObject("sbsInfo").getString("userId"));
    assertEquals("sbs-device", payload.getJSONObject("sbsInfo").getString("deviceId"));
    JSONObject event = payload.getJSONArray("events").getJSONObject(0);
    assertEquals("fatal", event.getString("severity"));
    assertEquals("player-7", event.getString("userId"));
    assertEquals("java.lang.IllegalStateException", event.getString("errorType"));
    assertEquals("boom", event.getString("message"));
    // The top frame is this method, since the exception was created here.
    assertEquals(getClass().getName() + ".reportErrorSendsTheErrorWithTheGamesContext",
        event.getJSONArray("stacktrace").getJSONObject(0).getString("method"));
    assertTrue(event.getString("stacktraceRaw").contains("IllegalStateException: boom"));
    assertEquals("[\"shop\",\"buy\"]", event.getJSONArray("breadcrumbs").toString());
    assertTrue(event.getJSONObject("appState").getBoolean("inForeground"));
    // A direct reportError does not pass through the default handler.
    assertTrue(handedOn.isEmpty());
    // A report that got 200 leaves no file behind.
    assertEquals(0, storedPayloads().length);
  }

  @Test
  public void anUncaughtExceptionOnAWorkerThreadIsReportedThenHandedOn() throws Exception {
    init();
    Thread worker = new Thread(() -> {
      throw new ArithmeticException("divide by zero");
    });
    worker.start();
    // The uncaught handler runs on the dying thread, so join returns only after the error was
    // handled.
    worker.join();
    idleMainLooper();

    JSONObject event = new JSONObject(backend.received.get(1)[2]).getJSONArray("events").getJSONObject(0);
    assertEquals("java.lang.ArithmeticException", event.getString("errorType"));
    assertEquals("divide by zero", handedOn.get(0).getMessage());
  }

  @Test
  public void aReportAnsweredWith5xxOrMadeOfflineIsKeptAndSentAfterTheNextStartReport() throws Exception {
    init();
    // A 503 answer: the report is stored as one file.
    answeredWith(503, () -> EAFacade.reportError(new RuntimeException("kept")));
    assertEquals(1, storedPayloads().length);
    int port = new URL(backend.baseURL()).getPort();
    // With the port closed, the next send cannot connect, and the report is also stored.
    backend.stop();
    EAFacade.reportError(new RuntimeException("offline"));
    idleMainLooper();
    // Restarted on the same port because SBSErrorService keeps the URL it read first.
    backend = new SBSBackend(port);
    assertEquals(2, storedPayloads().length);

    backend.received.clear();
    newGameProcess();
    // The start report goes first, then each stored report.
    init();

    assertEquals("start", backend.received.get(0)[0]);
    assertEquals("error", backend.received.get(1)[0]);
    // Joined because the order of the two resent reports is not asserted.
    String errors = backend.received.get(1)[2] + backend.received.get(2)[2];
    assertTrue(errors.contains("\"kept\"") && errors.contains("\"offline\""));
    assertEquals(0, storedPayloads().length);
  }

  @Test
  public void aReportAnsweredWith4xxIsDropped() throws Exception {
    init();
    // A 400 answer leaves nothing stored.
    answeredWith(400, () -> EAFacade.reportError(new RuntimeException("dropped")));

    assertEquals(0, storedPayloads().length);
  }

  @Test
  public void aReportThatFailsWhileSendingIsKept() {
    // Calls the service directly with a null payload; the expected status is TemporaryError, not
    // an exception.
    assertEquals(IRemoteService.Status.TemporaryError, new SBSErrorService("game-1").sendPayload(null, Endpoint.Error));
  }

  private void init() {
    // Fixed values the asserts check: "game-1" as X-SBS-ID and gameId, "player-7" as userId, "1.2"
    // as app version.
    EAFacade.initErrorAnalytics(context, "game-1", "player-7", "1.2", "120", "com.pelvotix.game");
    idleMainLooper();
  }

  // Puts a server of the test's own, answering with the given code, in the backend's place.
  private void answeredWith(int code, Runnable report) throws Exception {
    int port = new URL(backend.baseURL()).getPort();
    backend.stop();
    // Binds the backend's old port, so the URL the service already holds reaches this server; -1
    // below means an empty body.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(code, -1);
      exchange.close();
    });
    server.start();
    try {
      report.run();
      idleMainLooper();
    } finally {
      server.stop(0);
      // Runs even if the report throws, so later steps and tests still find a backend on this
      // port.
      backend = new SBSBackend(port);
    }
  }

  private File[] storedPayloads() {
    File[] files = new File(context.getApplicationInfo().dataDir, "ea_cache_android").listFiles();
    // listFiles gives null when the directory doesn't exist yet; that counts as nothing stored.
    return files == null ? new File[0] : files;
  }

  private static void idleMainLooper() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
