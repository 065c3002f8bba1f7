/*
 * Runs NBRemoteApi against a MockWebServer. setUp points the JVM's HTTP proxy at the mock, so
 * requests for the NextBus host land there, and gives each test a fresh cache folder. The call
 * helper queues one XML answer, runs one API call and then checks the exact request line sent.
 * Each test therefore pins both the query string and the parsed fields. forceCache and
 * builtFromContext call agencyList and routeList to fill the cache through real requests.
 */
package com.dorlavex.core.nextbus.webservice;

import static org.junit.Assert.*;

import android.content.ContextWrapper;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class NBRemoteApiTest {
  static final String PREDICTIONS = "<predictions agencyTitle='A' routeTitle='R' routeTag='1' stopTitle='S' stopTag='100'><direction title='O'>"
      + "<prediction epochTime='1765900000000' seconds='240' minutes='4' isDeparture='false'"
      + " dirTag='o' vehicle='7' block='b' tripTag='t'/></direction><message text='Detour' priority='Low'/></predictions>";
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  @Rule public final MockWebServer server = new MockWebServer();
  NBRemoteApi api;

  @Before public void setUp() throws Exception {
    // Through the proxy, the request line carries the absolute NextBus URL that call asserts.
    System.setProperty("http.proxyHost", server.getHostName());
    System.setProperty("http.proxyPort", "" + server.getPort());
    api = new NBRemoteApi(tmp.newFolder());
  }

  <T> T call(String command, String body, Callable<T> call) throws Exception {
    // Wraps the fragment in <body>, the root element every response class binds.
    server.enqueue(new MockResponse().setBody("<body>" + body + "</body>"));
    T response = call.call();
    // Comparing the whole request line checks the command and the order and encoding of every
    // parameter, such as stops=1|100 sent with the pipe unescaped.
    assertEquals("GET http://webservices.nextbus.com/service/publicXMLFeed?command=" + command + " HTTP/1.1",
        server.takeRequest().getRequestLine());
    return response;
  }

  @Test public void agencyList() throws Exception {
    var r = call("agencyList", "<agency tag='a' title='A' shortTitle='Demo' regionTitle='E'/>"
        + "<agency tag='b' title='B' regionTitle='W'/>", () -> api.getAgencyList(false)).agencies;
    assertEquals("Demo", r.get(0).shortTitle);
    assertEquals("W", r.get(1).regionTitle);
  }

  @Test public void routeList() throws Exception {
    assertEquals("Park", call("routeList&a=demo", "<route tag='1' title='Main'/><route tag='2' title='Park'/>",
        () -> api.getRouteList("demo", false)).routes.get(1).title);
  }

  @Test public void routeConfig() throws Exception {
    var r = call("routeConfig&a=demo&r=1", "<route tag='1' title='M' color='f00' oppositeColor='fff' latMin='1'"
        + " latMax='2' lonMin='3' lonMax='4'><stop tag='100' title='A' lat='1' lon='2' stopId='5100'/><direction tag='o' title='O'"
        + " name='Out' useForUI='true'><stop tag='100'/><stop tag='101'/></direction><path><point lat='45.6' lon='-73.5'/></path></route>",
        () -> api.getRouteConfig("demo", "1")).route;
    assertEquals("5100", r.stops.get(0).stopId);
    assertEquals("101", r.directions.get(0).stops.get(1).tag);
    assertEquals(45.6, r.paths.get(0).points.get(0).lat, 0);
  }

  @Test public void predictionsForRouteAtStopTag() throws Exception {
    // Passing true for short titles appends useShortTitles=true after the stop.
    var p = call("predictions&a=demo&r=1&s=100&useShortTitles=true", PREDICTIONS,
        () -> api.getCommandPredictionForRouteAtStop("demo", true, "1", "100")).predictions.get(0);
    assertEquals(1765900000000L, p.directions.get(0).predictions.get(0).epochTime);
    assertEquals("Detour", p.messages.get(0).text);
  }

  @SuppressWarnings("deprecation")
  @Test public void predictionsForRouteAtStopId() throws Exception {
    assertEquals(4, call("predictions&a=demo&r=1&stopId=5100", PREDICTIONS, () -> api.getCommandPredictionForRouteAtStop("demo", "1", "5100", false))
        .predictions.get(0).directions.get(0).predictions.get(0).minutes);
  }

  @Test public void predictionsAtStopIdForEveryRoute() throws Exception {
    // The added predictions element has no direction, only dirTitleBecauseNoPredictions, so
    // directions stays null.
    var p = call("predictions&a=demo&stopId=5100", PREDICTIONS + "<predictions agencyTitle='A' routeTitle='R'"
        + " routeTag='2' stopTitle='S' stopTag='100' dirTitleBecauseNoPredictions='To Park'/>",
        () -> api.getCommandPredictionAtStopId("demo", "5100", false)).predictions.get(1);
    assertEquals("To Park", p.dirTitleBecauseNoPredictions);
    assertNull(p.directions);
  }

  @Test public void predictionsForMultiStops() throws Exception {
    // Each PipedRouteStopTag becomes its own stops=route|stop pair, sent in list order.
    assertEquals(2, call("predictionsForMultiStops&a=demo&stops=1|100&stops=N|5205", PREDICTIONS + PREDICTIONS,
        () -> api.getCommandPredictionsForMultiStops("demo", List.of(new NBRemoteApi.PipedRouteStopTag("1", "100"),
            new NBRemoteApi.PipedRouteStopTag("N", "5205")))).predictions.size());
  }

  @Test public void schedule() throws Exception {
    var r = call("schedule&a=demo&r=1", "<route tag='1' title='M' scheduleClass='2026' serviceClass='wkd' direction='Out'>"
        + "<header><stop tag='100'>Main</stop></header><tr blockID='b1'><stop tag='100' epochTime='22800000'>06:20:00</stop></tr></route>",
        () -> api.getCommandSchedule("demo", "1")).routes.get(0);
    assertEquals("Main", r.header.stops.get(0).text);
    assertEquals(22800000L, r.trs.get(0).stops.get(0).epochTime);
  }

  @Test public void messagesForTwoRoutes() throws Exception {
    // Each tag in the list becomes its own r parameter. The answer also holds route 2 with no
    // message and the agency-wide "all" route.
    var r = call("messages&a=demo&r=1&r=2", "<route tag='1'><message id='1' creator='o' sendToBuses='true' priority='Low'"
        + " startBoundary='1' startBoundaryStr='s' endBoundary='2' endBoundaryStr='e'><routeConfiguredForMessage tag='1'>"
        + "<stop tag='100' title='Main'/></routeConfiguredForMessage><text>Moved</text></message></route><route tag='2'/><route tag='all'/>",
        () -> api.getCommandMessages("demo", List.of("1", "2"))).routes;
    assertEquals("Main", r.get(0).messages.get(0).routesConfiguredForMessage.get(0).stops.get(0).title);
    assertEquals("all", r.get(2).tag);
  }

  @Test public void vehicleLocations() throws Exception {
    var r = call("vehicleLocations&a=demo&r=1&t=1765800000000", "<vehicle id='7' routeTag='1' dirTag='o' lat='1'"
        + " lon='2' secsSinceReport='12' predictable='true' heading='90' speedKmHr='30'/><lastTime time='1765900000000'/>",
        () -> api.getCommandVehicleLocations("demo", "1", "1765800000000"));
    assertEquals(12, r.vehicles.get(0).secsSinceReport);
    assertEquals(1765900000000L, r.lastTime.time);
    // A t that is not a number, "abc", goes out as t=10000, as the expected request line shows;
    // the answer holds only lastTime.
    call("vehicleLocations&a=demo&r=1&t=10000", "<lastTime time='1'/>", () -> api.getCommandVehicleLocations("demo", "1", "abc"));
  }

  @Test public void unsuccessfulAnswerThrows() {
    // A 500 status makes the API throw with the message "failed to connect to server"; call is not
    // used, so no request line is checked.
    server.enqueue(new MockResponse().setResponseCode(500));
    assertEquals("failed to connect to server", assertThrows(Exception.class, () -> api.getRouteConfig("demo", "1")).getMessage());
  }

  @Test public void forceCache() throws Exception {
    // Forcing the cache while it is empty makes both calls throw without sending anything, as the
    // zero request count confirms.
    assertThrows(Exception.class, () -> api.getAgencyList(true));
    assertThrows(Exception.class, () -> api.getRouteList("demo", true));
    assertEquals(0, server.getRequestCount());
    // These tests each send one real request and fill the cache, so the forced calls below are
    // served from it and the count stays at 2.
    agencyList();
    routeList();
    assertEquals("W", api.getAgencyList(true).agencies.get(1).regionTitle);
    assertEquals("Park", api.getRouteList("demo", true).routes.get(1).title);
    assertEquals(2, server.getRequestCount());
    // Counts this process's open file descriptors through /proc/self/fd, which needs Linux; 20
    // cached reads that kept their files open would go past the slack of 10.
    int open = new File("/proc/self/fd").list().length;
    for (int i = 0; i < 20; i++) api.getRouteList("demo", true);
    assertTrue(new File("/proc/self/fd").list().length < open + 10); // each cached answer is closed
  }

  @Test public void builtFromContext() throws Exception {
    File cacheDir = tmp.newFolder();
    // A ContextWrapper over null that overrides only getCacheDir is enough for the Context
    // constructor here.
    api = new NBRemoteApi(new ContextWrapper(null) {
      @Override public File getCacheDir() {
        return cacheDir;
      }
    });
    routeList();
    // The constructor keeps its cache in a nbRemoteApiCache folder under the context's cache dir;
    // the journal shows it was written.
    assertTrue(new File(cacheDir, "nbRemoteApiCache/journal").exists());
  }
}
